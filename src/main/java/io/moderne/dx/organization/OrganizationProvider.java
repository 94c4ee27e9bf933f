/*
 * Supplies organizations and the repositories under them through two implementations of one
 * interface. AllOrganizations exposes a single fixed "All" organization that offers every commit
 * option, and it pages directly over the repositories from RepositoryLister. GraphQlOrganizations
 * asks a remote GraphQL service which organizations a user belongs to, and which organizations
 * each repository falls under. A background loop started in its constructor rebuilds a shared map
 * from organization id to repositories, and listRepositories and countRepositories read that map.
 * isReady runs one sync itself and reports whether it finished without error.
 */
package io.moderne.dx.organization;

import com.jayway.jsonpath.TypeRef;
import com.netflix.graphql.dgs.client.MonoGraphQLClient;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.dx.WebClientHelpers;
import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;
import io.moderne.dx.graphqlclient.types.User;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.metrics.ReactorMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Lookups take a user email to decide which organizations that user sees; repository listing and
 * counting take an organization id and page by offset and limit.
 */
public interface OrganizationProvider {

    Flux<Organization> listOrganizations(String userEmail);

    Flux<Organization> findOrganizations(String userEmail, String organizationId);

    List<Repository> listRepositories(String organizationId, int offset, int limit);

    Mono<Organization> findOrganization(String userEmail, String organizationId);

    Mono<Integer> countRepositories(String organizationId);

    Flux<CommitOption> listCommitOptions();

    Mono<Boolean> isReady();

    class AllOrganizations implements OrganizationProvider {

        /**
         * The single organization offers these options, and listCommitOptions streams the same
         * list.
         */
        private static final List<CommitOption> allCommitOptions = List.of(
                CommitOption.Direct,
                CommitOption.Branch,
                CommitOption.Fork,
                CommitOption.PullRequest,
                CommitOption.ForkAndPullRequest
        );

        /**
         * findOrganization and findOrganizations match only when the requested id equals "All"
         * exactly, so a null or differently cased id yields an empty result.
         */
        static Organization allOrganization = Organization.newBuilder()
                .id("All")
                .name("All")
                .commitOptions(allCommitOptions)
                .build();

        private final RepositoryLister repositoryLister;

        @Override
        public Flux<Organization> listOrganizations(String userEmail) {
            return Flux.just(allOrganization);
        }

        @Override
        public Flux<Organization> findOrganizations(String userEmail, String organizationId) {
            if (allOrganization.getId().equals(organizationId)) {
                return Flux.just(allOrganization);
            }
            return Flux.empty();
        }

        @Override
        public List<Repository> listRepositories(String organizationId, int offset, int limit) {
            // Copied into a list because describedRepositories returns a Collection, which has no
            // subList; the page returned is a view over this fresh copy, not over the lister's
            // data.
            List<Repository> repositories = new ArrayList<>(repositoryLister.describedRepositories());
            // Both bounds are clamped to the size, so a page past the end is empty: with 5
            // repositories, offset 3 and limit 10 give subList(3, 5), 2 items, while offset 7
            // gives subList(5, 5), none.
            return repositories.subList(Math.min(offset, repositories.size()), Math.min(offset + limit, repositories.size()));
        }

        @Override
        public Mono<Organization> findOrganization(String userEmail, String organizationId) {
            if (allOrganization.getId().equals(organizationId)) {
                return Mono.just(allOrganization);
            }
            return Mono.empty();
        }

        @Override
        public Mono<Integer> countRepositories(String organizationId) {
            // Counts every repository the lister describes whatever organizationId is passed,
            // matching listRepositories, which also ignores the id.
            return Mono.just(repositoryLister.describedRepositories().size());
        }

        @Override
        public Flux<CommitOption> listCommitOptions() {
            // Deferred so the list is iterated afresh for each subscriber.
            return Flux.defer(() -> Flux.fromIterable(allCommitOptions));
        }

        @Override
        public Mono<Boolean> isReady() {
            // Nothing remote has to load first, so this reports ready at once.
            return Mono.just(true);
        }

        public AllOrganizations(final RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
        }
    }

    class GraphQlOrganizations implements OrganizationProvider {

        private static final Logger log = LoggerFactory.getLogger(GraphQlOrganizations.class);

        /**
         * Static, so shared by every instance; with a cap of one thread, work placed on it by the
         * sync pipeline and isReady runs one task at a time.
         */
        private static final Scheduler SYNC_SCHEDULER = Schedulers.newBoundedElastic(1, Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE, "repository-sync");

        /**
         * Read by listRepositories and countRepositories without locking and rewritten at the end
         * of each sync; until the first sync completes, every organization looks empty.
         */
        private final Map<String, Collection<Repository>> repositoryOrganizations = new ConcurrentHashMap<>();

        private final WebClient webClient;

        private final RepositoryLister repositoryLister;
        private final DxConfiguration configuration;

        public GraphQlOrganizations(DxConfiguration configuration,
                                    WebClient.Builder builder,
                                    RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
            this.configuration = configuration;
            OrganizationConfiguration organizationConfiguration = configuration.getOrganization();
            // Both queries are posted to the configured URL with "/graphql" appended.
            String graphqlUrl = HttpUtils.urlWithPath(organizationConfiguration.getUrl(), "/graphql");
            // Cloned so the base URL and any skip-SSL setting stay off the builder passed in.
            WebClient.Builder newBuilder = builder.clone().baseUrl(graphqlUrl);
            if (organizationConfiguration.isSkipSsl()) {
                WebClientHelpers.applySkipSsl(newBuilder);
            }
            // Assigned before the sync pipeline below is subscribed, since each sync round sends
            // its queries through this client.
            this.webClient = newBuilder.build();
            // Periodic background sync of the organization -> repositories map; overlapping triggers are dropped
            Flux.interval(Duration.ofSeconds(10), configuration.getOrganization().syncIntervalDuration())
                    .publishOn(SYNC_SCHEDULER)
                    .onBackpressureDrop(l -> {
                        log.trace("[Organization] {} trigger{} dropped.", l, l == 1 ? "" : "s");
                        // Counted once per dropped tick, so the metric reflects sync rounds
                        // skipped because an earlier round was still running.
                        Metrics.counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(l -> log.debug("[Organization] Sync started."))
                    .concatMap(__ -> syncRepositories().doOnSuccess(
                            v -> log.debug("[Organization] Organization repository sync complete.")
                    ))
                    .transform(ReactorMetrics.recordFluxMetrics(Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync"))
                    )
                    .onErrorContinue((e, o) -> log.debug("[Organization] Sync failed.", e))
                    .doFinally(type -> log.error("[Organization] Organization repository sync terminated unexpectedly with signal {}", type))
                    .subscribeOn(SYNC_SCHEDULER)
                    .subscribe();
        }

        /**
         * Reads the lister's repositories at subscription time, asks the service in batches which
         * organizations each belongs to, and inverts each batch answer into organization id to
         * repositories in a local map. Only after every batch succeeds is the local map merged
         * into the shared one, so a failed round leaves the shared map unchanged.
         */
        private Mono<Void> syncRepositories() {
            ConcurrentHashMap<String, Collection<Repository>> repositoriesByOrganization = new ConcurrentHashMap<>();
            return Mono.fromCallable(repositoryLister::describedRepositories)
                    .flatMapMany(this::batchRepositories)
                    .publishOn(SYNC_SCHEDULER)
                    .map(organizationsByRepository -> {
                        for (Map.Entry<Repository, List<Organization>> entry : organizationsByRepository.entrySet())
                        for (Organization organization : entry.getValue()) {
                            // Inverts the answer: if repository A belongs to organizations X and Y
                            // and repository B to X, the map ends as X:[A, B], Y:[A].
                            repositoriesByOrganization.compute(organization.getId(), (id, collection) -> {
                                if (collection == null) {
                                    collection = new ArrayList<>();
                                }
                                collection.add(entry.getKey());
                                return collection;
                            });
                        }
                        // The value is discarded by the then() below; only completion of all
                        // batches matters.
                        return 1;
                    })
                    .subscribeOn(SYNC_SCHEDULER)
                    .then(Mono.fromRunnable(() -> {
                        // Put first, then prune: organizations present in both rounds never vanish
                        // in between, each keeps either its old list or the complete new one, and
                        // retainAll drops organizations no longer in any answer. An empty
                        // repository set therefore clears the shared map.
                        repositoryOrganizations.putAll(repositoriesByOrganization);
                        repositoryOrganizations.keySet().retainAll(repositoriesByOrganization.keySet());
                    }))
                    .transform(ReactorMetrics.recordMonoMetrics(Timer.start(),
                            Timer.builder("moderne.dx.organization.update.repository.map"))
                    )
                    .then();
        }

        @Override
        public Flux<Organization> listOrganizations(String userEmail) {
            // Fetches the user's flat organization list, lets OrganizationTree.findAll choose the
            // entries, and converts each one.
            return fetchUserOrganizations(userEmail)
                    .map(organizations -> new OrganizationTree(organizations).findAll())
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> findOrganizations(String userEmail, String organizationId) {
            // Same path as listOrganizations, but OrganizationTree.findByIdIncludingChildren
            // selects the entries for the given id.
            return fetchUserOrganizations(userEmail)
                    .map(organizations -> new OrganizationTree(organizations).findByIdIncludingChildren(organizationId))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        /**
         * Recurses up the parent chain until a null parent; a null commitOptions at any level
         * falls back to the configured defaults.
         */
        private Organization toOrganization(ShallowOrganization shallowOrganization) {
            return Organization.newBuilder()
                    .id(shallowOrganization.id())
                    .name(shallowOrganization.name())
                    .commitOptions(shallowOrganization.commitOptions() == null ? configuration.getOrganization().getDefaultCommitOptions() : shallowOrganization.commitOptions())
                    ._parent(shallowOrganization.parent() == null ? null : toOrganization(shallowOrganization.parent()))
                    .build();
        }

        @Override
        public List<Repository> listRepositories(String organizationId, int offset, int limit) {
            // An unknown organization gives an empty list; the copy lets the page be cut with
            // subList without handing out the stored collection, using the same clamping as
            // AllOrganizations.
            Collection<Repository> repositories = repositoryOrganizations.getOrDefault(organizationId, List.of());
            int totalRecords = repositories.size();
            List<Repository> copy = new ArrayList<>(repositories);
            return copy.subList(Math.min(offset, totalRecords), Math.min(offset + limit, totalRecords));
        }

        @Override
        public Mono<Organization> findOrganization(String userEmail, String organizationId) {
            // When findById finds no match the Mono completes empty, so toOrganization never runs.
            return fetchUserOrganizations(userEmail)
                    .flatMap(organizations -> Mono.justOrEmpty(new OrganizationTree(organizations).findById(organizationId)))
                    .map(this::toOrganization);
        }

        private Mono<List<ShallowOrganization>> fetchUserOrganizations(String userEmail) {
            // Deferred so each subscription builds a new client call with the user's email as the
            // $user variable; any GraphQL error fails the Mono with the error list as its message
            // instead of returning partial data.
            return Mono.defer(() -> MonoGraphQLClient
                            .createWithWebClient(webClient)
                            .reactiveExecuteQuery(USER_ORGANIZATIONS_QUERY, Map.of(
                                    "user", new User(userEmail))
                            ))
                    .publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }
                        return Flux.fromIterable(response.extractValueAsObject("userOrganizations", new TypeRef<List<ShallowOrganization>>() {
                        }));
                    })
                    .collectList()
                    .transform(ReactorMetrics.recordMonoMetrics(Timer.start(),
                            Timer.builder("moderne.dx.organization.user.repositories"),
                            Metrics.more().longTaskTimer("moderne.dx.organization.user.repositories.in.progress").start()
                    ));
        }

        private Flux<Map<Repository, List<Organization>>> batchRepositories(Collection<Repository> repositories) {
            // Each buffer of up to 100 repositories becomes one query, each batch is delayed by
            // 100 ms before it is sent, and flatMap lets the requests overlap: 250 repositories
            // make batches of 100, 100 and 50.
            return Flux.fromIterable(repositories)
                    .buffer(100)
                    .delayElements(Duration.ofMillis(100))
                    .flatMap(this::fetchOrganizationsByRepository);
        }

        private Mono<Map<Repository, List<Organization>>> fetchOrganizationsByRepository(Collection<Repository> repositories) {
            // Indexed copy so that result i can be paired with alias r_i; buildRepositoriesQuery
            // walks the same collection in the same order to assign the aliases.
            List<Repository> repositoryList = new ArrayList<>(repositories);
            return Mono.defer(() -> MonoGraphQLClient
                            .createWithWebClient(webClient)
                            .reactiveExecuteQuery(buildRepositoriesQuery(repositories))
                    )
                    .publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }

                        // Each result is read back by the alias it was given in the query
                        return Flux.range(0, repositories.size())
                                .map(index -> {
                                    String repositoryKey = "r_%s".formatted(index);
                                    List<Organization> organizations = response.extractValueAsObject(repositoryKey, new TypeRef<List<Organization>>() {
                                    });
                                    return new RepositoryOrganizations(repositoryList.get(index), organizations);
                                });
                    })
                    .collectMap(RepositoryOrganizations::repository, RepositoryOrganizations::organizations);
        }

        @Override
        public Mono<Integer> countRepositories(String organizationId) {
            // Evaluated at subscription, so the count reflects the shared map at that moment, not
            // at the time of the call.
            return Mono.fromCallable(() -> repositoryOrganizations.getOrDefault(organizationId, List.of()).size());
        }

        @Override
        public Mono<Boolean> isReady() {
            // Runs a full sync, which also refreshes the shared map, and turns any error in it
            // into false.
            return syncRepositories()
                    .subscribeOn(SYNC_SCHEDULER)
                    .then(Mono.just(true))
                    .onErrorReturn(false);
        }

        @Override
        public Flux<CommitOption> listCommitOptions() {
            // Read at subscription inside defer, so an exception while reading the configuration
            // is caught by onErrorResume and yields an empty stream.
            return Flux.defer(() -> Flux.fromIterable(configuration.getOrganization().getDefaultCommitOptions()))
                    .onErrorResume(e -> Flux.empty());
        }

        /**
         * Pairs a repository with its organizations so collectMap can key the batch result by
         * repository.
         */
        record RepositoryOrganizations(
                Repository repository,
                List<Organization> organizations
        ) {
        }

        // Builds a single query with one aliased field (r_0, r_1, ...) per repository
        private static String buildRepositoriesQuery(Collection<Repository> repositories) {
            // Two repositories give "query {\n", the fragment with alias r_0, the fragment with
            // alias r_1, then "\n}".
            StringBuilder query = new StringBuilder();
            query.append("query {\n");

            // Atomic only because the lambda below needs a counter it can change; it numbers
            // aliases in iteration order.
            AtomicInteger index = new AtomicInteger(0);
            repositories.stream()
                    .map(repository -> REPOSITORY_ORGANIZATIONS_FRAGMENT.formatted(
                            "r_%s".formatted(index.getAndIncrement()),
                            repository.getOrigin(),
                            repository.getPath(),
                            repository.getBranch()
                    ))
                    .forEach(query::append);

            query.append("\n}");
            return query.toString();
        }

        /**
         * Takes the user as the $user variable and asks for one parent level, so parsed
         * organizations carry at most one parent.
         */
        @Language("graphql")
        private static final String USER_ORGANIZATIONS_QUERY =
                """
                        query UserOrganizations($user: User!) {
                                  userOrganizations(user: $user) {
                                    id
                                    name
                                    commitOptions
                                    parent {
                                      id
                                      name
                                      commitOptions
                                  }
                                }
                            }
                        """
                ;

        /**
         * Placeholders are filled in order with alias, origin, path and branch, matching the
         * arguments in buildRepositoriesQuery.
         */
        private static final String REPOSITORY_ORGANIZATIONS_FRAGMENT =
                """
                            %s: organizations(repository: {
                              origin: "%s",
                              path: "%s",
                              branch: "%s"
                            }) {
                              id
                              name
                              commitOptions
                              parent {
                                id
                                name
                                commitOptions
                              }
                            }
                        """;
    }
}
