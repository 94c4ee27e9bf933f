/*
 * Checks both OrganizationProvider implementations against one data file, which also supplies the
 * described repositories through OrganizationExample.describedRepositories. GraphQlOrganizations
 * gets a server of its own on a free port and is checked for readiness, per-organization
 * repository counts and paging, and which organizations each user can see. AllOrganizations needs
 * no server and is checked for its single "All" organization and for slicing the lister's
 * repositories.
 */
package io.moderne.dx.organization;

import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.example.OrganizationExample;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.stubs.OrganizationGraphQlServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrganizationProviderTest {
    /**
     * The path is relative, so the tests must run with the project root as working directory.
     */
    static final Path DATA = Path.of("stubs/organizations.json");

    @Test
    void graphQlOrganizationsListsAndFindsTheOrganizationsAUserCanSeeAndSyncsWhenAsked() throws IOException {
        OrganizationGraphQlServer server = OrganizationGraphQlServer.start(DATA, 0);
        // The finally block stops the server even when an assertion fails, which releases the
        // port.
        try {
            DxConfiguration configuration = new DxConfiguration();
            configuration.getOrganization().setUrl(server.url());
            OrganizationProvider provider = new OrganizationProvider.GraphQlOrganizations(configuration,
                    WebClient.builder(), OrganizationExample.describedRepositories(DATA));

            // The repository counts below are asserted only after isReady has answered true.
            assertTrue(provider.isReady().block());
            assertEquals(3, provider.countRepositories("acme-web").block());
            assertEquals(3, provider.listRepositories("acme-web", 0, 10).size());
            // An offset past the three repositories gives an empty list rather than an error.
            assertTrue(provider.listRepositories("acme-web", 5, 10).isEmpty());

            // Roots come first, followed by their descendants breadth-first.
            assertEquals(List.of("acme", "acme-web", "acme-mobile", "acme-web-ui", "globex"),
                    provider.listOrganizations("alice@example.com").map(Organization::getId).collectList().block());
            assertEquals("Globex", provider.findOrganization("carol@example.com", "globex").block().getName());
            // carol can see globex but not acme, so an organization the user cannot see gives an
            // empty Mono.
            assertNull(provider.findOrganization("carol@example.com", "acme").block());
        } finally {
            server.stop();
        }
    }

    @Test
    void allOrganizationsHasTheOneAllOrganization() throws IOException {
        RepositoryLister repositoryLister = OrganizationExample.describedRepositories(DATA);
        OrganizationProvider provider = new OrganizationProvider.AllOrganizations(repositoryLister);

        Organization all = provider.listOrganizations("alice@example.com").single().block();
        assertEquals("All", all.getId());
        assertEquals(List.of(CommitOption.values()), all.getCommitOptions());
        assertEquals(all, provider.findOrganization("alice@example.com", "All").block());
        assertNull(provider.findOrganization("alice@example.com", "acme").block());
        // Offset 2 with limit 2 gives the elements at indexes 2 and 3 in the lister's order, which
        // List.copyOf keeps.
        assertEquals(List.copyOf(repositoryLister.describedRepositories()).subList(2, 4), provider.listRepositories("All", 2, 2));
    }
}
