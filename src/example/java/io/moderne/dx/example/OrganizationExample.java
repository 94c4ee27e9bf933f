/*
 * The same data file feeds both sides: OrganizationGraphQlServer answers GraphQL queries from it,
 * and describedRepositories reads its top-level repository list as the locally described
 * repositories. The server's URL goes into the configuration before the Connected service is built
 * from that configuration. print then calls every query method in turn and blocks on each reactive
 * result, so output appears in call order. The server is stopped before the explicit exit.
 */
package io.moderne.dx.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.stubs.OrganizationGraphQlServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.reactive.function.client.WebClient;

/**
 * The library's example. Starts the stand-in organization server on a free port with a data file,
 * then prints what each method of a Connected and a Disconnected service answers for one user and
 * organization.
 * Arguments: data file, user email, organization id, offset, limit.
 */
public class OrganizationExample {

    public static void main(String[] args) throws IOException {
        // Fewer than five arguments throw ArrayIndexOutOfBoundsException here or below, and a
        // non-numeric offset or limit throws NumberFormatException.
        Path dataFile = Path.of(args[0]);
        String email = args[1];
        String id = args[2];
        int offset = Integer.parseInt(args[3]);
        int limit = Integer.parseInt(args[4]);

        // Port 0 lets the operating system choose a free port, and server.url() then reports the
        // port actually bound.
        OrganizationGraphQlServer server = OrganizationGraphQlServer.start(dataFile, 0);
        DxConfiguration configuration = new DxConfiguration();
        // getOrganization returns the one instance the configuration holds, so this setter changes
        // the configuration itself.
        configuration.getOrganization().setUrl(server.url());
        RepositoryLister repositoryLister = describedRepositories(dataFile);

        print("Connected", new OrganizationService.Connected(configuration, WebClient.builder(), repositoryLister),
                email, id, offset, limit);
        // The Disconnected service takes only the lister and never contacts the server.
        print("Disconnected", new OrganizationService.Disconnected(repositoryLister), email, id, offset, limit);

        server.stop();
        // The sync scheduler's thread is no daemon, so the JVM would otherwise stay up.
        System.exit(0);
    }

    /**
     * The repositories that the data file lists at its top level, as if described locally.
     */
    public static RepositoryLister describedRepositories(Path dataFile) throws IOException {
        List<Repository> repositories = new ArrayList<>();
        // JsonNode.get gives null for a missing key, so a file without "repositories", or an entry
        // without origin, path or branch, fails with NullPointerException.
        for (JsonNode repository : new ObjectMapper().readTree(dataFile.toFile()).get("repositories")) {
            repositories.add(new Repository(repository.get("origin").asText(),
                    repository.get("path").asText(),
                    repository.get("branch").asText()));
        }
        // The file is read once, and every later call returns this same list.
        return () -> repositories;
    }

    private static void print(String mode, OrganizationService service, String email, String id, int offset, int limit) {
        System.out.println("== " + mode);
        System.out.println("refreshOrganizations: " + service.refreshOrganizations().block());
        System.out.println("findAll(" + email + "):");
        // Each organization is printed as it arrives, and blockLast waits for completion and
        // rethrows any error.
        service.findAll(email).doOnNext(org -> System.out.println("  " + describe(org))).blockLast();
        System.out.println("findByIdIncludingChildren(" + email + ", " + id + "):");
        service.findByIdIncludingChildren(email, id).doOnNext(org -> System.out.println("  " + describe(org))).blockLast();
        System.out.println("findById(" + email + ", " + id + "): "
                + service.findById(email, id).map(OrganizationExample::describe).blockOptional().orElse("(none)"));
        System.out.println("countRepositories(" + id + "): " + service.countRepositories(id).block());
        System.out.println("findRepositories(" + id + ", " + offset + ", " + limit + "):");
        // findRepositories returns a plain list synchronously rather than a publisher.
        for (Repository repository : service.findRepositories(id, offset, limit)) {
            System.out.println("  " + repository.getOrigin() + "/" + repository.getPath() + "@" + repository.getBranch());
        }
        System.out.println("defaultCommitOptions: " + service.defaultCommitOptions().collectList().block());
    }

    private static String describe(Organization organization) {
        // For example, acme-web with options [Branch] and parent acme prints as "acme-web (its
        // name) [Branch] parent acme", and a root has no parent suffix.
        return organization.getId() + " (" + organization.getName() + ") " + organization.getCommitOptions()
                + (organization.getParent() == null ? "" : " parent " + organization.getParent().getId());
    }
}
