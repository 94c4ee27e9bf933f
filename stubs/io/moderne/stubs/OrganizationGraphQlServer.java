// Stand-in for the organization GraphQL server, which can't be had here: for the tests and the example.
package io.moderne.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Serves POST /graphql on the loopback address and runs each query with graphql-java against the
 * organizations, users and repositories of a JSON data file.
 */
public class OrganizationGraphQlServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String SCHEMA = """
            type Query {
              userOrganizations(user: User!): [Organization!]!
              organizations(repository: RepositoryInput!): [Organization!]!
            }
            input User {
              email: String!
            }
            input RepositoryInput {
              origin: String!
              path: String!
              branch: String!
            }
            enum CommitOption { Direct Branch Fork PullRequest ForkAndPullRequest }
            type Organization {
              id: ID!
              name: String!
              commitOptions: [CommitOption!]
              parent: Organization
            }
            """;

    private final HttpServer server;

    private OrganizationGraphQlServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Organizations in the data file have id, name, commitOptions (optional), parent (an id,
     * optional), users (emails) and repositories ({origin, path, branch}).
     */
    @SuppressWarnings("unchecked")
    public static OrganizationGraphQlServer start(Path dataFile, int port) throws IOException {
        List<Map<String, Object>> organizations = (List<Map<String, Object>>) MAPPER
                .readValue(dataFile.toFile(), Map.class).get("organizations");
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", type -> type
                        .dataFetcher("userOrganizations", env -> organizations.stream()
                                .filter(org -> ((List<String>) org.get("users"))
                                        .contains(env.<Map<String, Object>>getArgument("user").get("email")))
                                .toList())
                        .dataFetcher("organizations", env -> organizations.stream()
                                .filter(org -> ((List<Map<String, Object>>) org.get("repositories"))
                                        .contains(env.<Map<String, Object>>getArgument("repository")))
                                .toList()))
                .type("Organization", type -> type
                        .dataFetcher("parent", env -> organizations.stream()
                                .filter(org -> org.get("id").equals(((Map<String, Object>) env.getSource()).get("parent")))
                                .findFirst()
                                .orElse(null)))
                .build();
        GraphQL graphQL = GraphQL.newGraphQL(new SchemaGenerator()
                .makeExecutableSchema(new SchemaParser().parse(SCHEMA), wiring)).build();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", exchange -> answer(exchange, graphQL));
        server.start();
        return new OrganizationGraphQlServer(server);
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, GraphQL graphQL) throws IOException {
        Map<String, Object> request = MAPPER.readValue(exchange.getRequestBody(), Map.class);
        Map<String, Object> variables = (Map<String, Object>) request.get("variables");
        Map<String, Object> result = graphQL.execute(ExecutionInput.newExecutionInput()
                .query((String) request.get("query"))
                .variables(variables == null ? Map.of() : variables)
                .build()).toSpecification();
        byte[] body = MAPPER.writeValueAsBytes(result);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
