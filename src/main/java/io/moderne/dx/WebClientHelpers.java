/*
 * Configures a WebClient.Builder's connector so that every server certificate is accepted, and the
 * class itself cannot be instantiated.
 */
package io.moderne.dx;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import javax.net.ssl.SSLException;
import java.io.UncheckedIOException;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class WebClientHelpers {

    private WebClientHelpers() {
    }

    /**
     * Makes the builder's client accept any server certificate, for servers with self-signed or
     * otherwise untrusted certificates.
     */
    public static void applySkipSsl(WebClient.Builder builder) {
        try {
            // Netty's InsecureTrustManagerFactory accepts every certificate chain without checking
            // it.
            SslContext sslContext = SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)
                    .build();
            HttpClient httpClient = HttpClient.create().secure(spec -> spec.sslContext(sslContext));
            // This replaces any connector already set on the builder, so it has to be applied
            // before build.
            builder.clientConnector(new ReactorClientHttpConnector(httpClient));
        } catch (SSLException e) {
            // Wrapping the SSLException keeps the method free of checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
