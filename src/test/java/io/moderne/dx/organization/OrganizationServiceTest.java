/*
 * One OrganizationGraphQlServer serves the whole class: it is started on a free port before all
 * tests and stopped after them. Each test builds its own Connected service through connected(),
 * with the default commit options narrowed to [Branch] so that fallback options can be told apart
 * from options the server gives. The tests cover lookups per user, repository counting and paging
 * after a refresh, failures from an unreachable or erroring server, background sync without an
 * explicit refresh, and the serverless Disconnected variant.
 */
package io.moderne.dx.organization;

import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.example.OrganizationExample;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.stubs.OrganizationGraphQlServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrganizationServiceTest {
    static final Path DATA = Path.of("stubs/organizations.json");
    /**
     * This differs from the configuration's built-in default of every CommitOption, so seeing it
     * in results proves the configured list was used.
     */
    static final List<CommitOption> DEFAULTS = List.of(CommitOption.Branch);

    static OrganizationGraphQlServer server;
    static RepositoryLister repositoryLister;

    @BeforeAll
    static void startServer() throws IOException {
        server = OrganizationGraphQlServer.start(DATA, 0);
        repositoryLister = OrganizationExample.describedRepositories(DATA);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Taking the URL and lister as parameters lets the failure test point at a stopped server or
     * pass a lister of its own.
     */
    static OrganizationService.Connected connected(String url, RepositoryLister repositoryLister) {
        DxConfiguration configuration = new DxConfiguration();
        configuration.getOrganization().setUrl(url);
        configuration.getOrganization().setDefaultCommitOptions(DEFAULTS);
        return new OrganizationService.Connected(configuration, WebClient.builder(), repositoryLister);
    }

    static List<String> ids(List<Organization> organizations) {
        return organizations.stream().map(Organization::getId).toList();
    }

    @Test
    void connectedFindsTheOrganizationsAUserCanSee() {
        OrganizationService service = connected(server.url(), repositoryLister);

        List<Organization> all = service.findAll("alice@example.com").collectList().block();
        // Each root, then its descendants breadth-first.
        assertEquals(List.of("acme", "acme-web", "acme-mobile", "acme-web-ui", "globex"), ids(all));
        // Index 1 is acme-web, following the order asserted just above.
        Organization acmeWeb = all.get(1);
        assertEquals("acme", acmeWeb.getParent().getId());
        // The parent keeps the options the server gave it, while acme-web itself gets DEFAULTS,
        // the fallback applied when the server gives none.
        assertEquals(List.of(CommitOption.Branch, CommitOption.PullRequest), acmeWeb.getParent().getCommitOptions());
        assertEquals(DEFAULTS, acmeWeb.getCommitOptions());

        // acme-web comes first, followed by its child acme-web-ui, and unrelated organizations are
        // left out.
        assertEquals(List.of("acme-web", "acme-web-ui"),
                ids(service.findByIdIncludingChildren("alice@example.com", "acme-web").collectList().block()));
        assertEquals("Acme Mobile", service.findById("alice@example.com", "acme-mobile").block().getName());
        // carol is not a user of acme, so the lookup completes empty.
        assertNull(service.findById("carol@example.com", "acme").block());
    }

    @Test
    void connectedPagesTheRepositoriesOfAnOrganizationAfterARefresh() {
        OrganizationService service = connected(server.url(), repositoryLister);

        // refreshOrganizations answers true on a successful sync, and the counts below read the
        // map that sync filled.
        assertTrue(service.refreshOrganizations().block());
        // acme/platform is held by acme and acme-web, so it counts in both.
        assertEquals(1, service.countRepositories("acme").block());
        assertEquals(3, service.countRepositories("acme-web").block());
        // The order of this list is not fixed by the assertion below, which compares a sorted
        // copy; the page checks reuse this order.
        List<Repository> repositories = service.findRepositories("acme-web", 0, 10);
        assertEquals(List.of("acme/platform@main", "acme/site@main", "acme/site@next"), repositories.stream()
                .map(repository -> repository.getPath() + "@" + repository.getBranch()).sorted().toList());
        // Offset 1 with limit 1 gives only the element at index 1.
        assertEquals(repositories.subList(1, 2), service.findRepositories("acme-web", 1, 1));
        // Offset 2 with limit 10 is clipped to the one element that remains.
        assertEquals(repositories.subList(2, 3), service.findRepositories("acme-web", 2, 10));
        // A page past the end is empty.
        assertTrue(service.findRepositories("acme-web", 5, 10).isEmpty());
        // Summing the counts over all five organizations checks that the map holds every
        // repository the expected number of times.
        int held = 0;
        for (String id : List.of("acme", "acme-web", "acme-mobile", "acme-web-ui", "globex")) {
            held += service.countRepositories(id).block();
        }
        // Seven described repositories, one held twice and acme/scratch by none.
        assertEquals(7, held);
        // The Connected service reports the configured defaults, here [Branch].
        assertEquals(DEFAULTS, service.defaultCommitOptions().collectList().block());
    }

    @Test
    void connectedFailsWhenTheServerIsUnreachableOrAnswersWithErrors() throws IOException {
        // Starting and then stopping a server gives a URL whose port nothing listens on.
        OrganizationGraphQlServer stopped = OrganizationGraphQlServer.start(DATA, 0);
        stopped.stop();
        OrganizationService unreachable = connected(stopped.url(), repositoryLister);
        // A failed refresh is reported as false rather than as an error, while findAll propagates
        // the error, which blockLast rethrows.
        assertFalse(unreachable.refreshOrganizations().block());
        assertThrows(RuntimeException.class, () -> unreachable.findAll("alice@example.com").blockLast());

        // A quote in a repository's path breaks the batched query, and a null email the User input.
        OrganizationService answersErrors = connected(server.url(),
                () -> List.of(new Repository("github.com", "acme/\"quoted\"", "main")));
        assertFalse(answersErrors.refreshOrganizations().block());
        assertThrows(RuntimeException.class, () -> answersErrors.findAll(null).blockLast());
    }

    @Test
    void connectedSyncsInTheBackgroundAfterItsFirstTick() throws InterruptedException {
        OrganizationService service = connected(server.url(), repositoryLister);

        // Right after construction no sync has filled the map yet, so the count is 0.
        assertEquals(0, service.countRepositories("acme-web").block());
        // The loop polls every 100 ms, at most 200 times, for about 20 seconds. That is far
        // shorter than the five-minute default interval, so the test passes only if a sync runs
        // soon after construction.
        for (int i = 0; i < 200 && service.countRepositories("acme-web").block() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, service.countRepositories("acme-web").block());
    }

    @Test
    void disconnectedHasTheOneAllOrganizationAndEveryDescribedRepository() {
        // The Disconnected service is built from the lister alone and never contacts a server.
        OrganizationService service = new OrganizationService.Disconnected(repositoryLister);

        List<Organization> all = service.findAll("alice@example.com").collectList().block();
        assertEquals(List.of("All"), ids(all));
        assertEquals(List.of(CommitOption.values()), all.get(0).getCommitOptions());
        assertEquals(List.of("All"), ids(service.findByIdIncludingChildren("alice@example.com", "All").collectList().block()));
        // An id other than "All" gives an empty Flux.
        assertTrue(service.findByIdIncludingChildren("alice@example.com", "acme").collectList().block().isEmpty());
        assertEquals("All", service.findById("alice@example.com", "All").block().getId());
        assertNull(service.findById("alice@example.com", "acme").block());

        List<Repository> repositories = List.copyOf(repositoryLister.describedRepositories());
        // Limit 10 covers all seven repositories, which come back in the lister's order.
        assertEquals(repositories, service.findRepositories("All", 0, 10));
        assertEquals(repositories.subList(2, 4), service.findRepositories("All", 2, 2));
        assertEquals(7, service.countRepositories("All").block());
        assertEquals(List.of(CommitOption.values()), service.defaultCommitOptions().collectList().block());
        // With no server to sync from, refresh still answers true.
        assertTrue(service.refreshOrganizations().block());
    }
}
