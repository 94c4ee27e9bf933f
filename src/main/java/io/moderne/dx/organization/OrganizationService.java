/*
 * Serves organization lookups for a user, and the repositories that belong to each organization,
 * in two modes. Disconnected answers every lookup with one fixed "All" organization that holds
 * every repository the lister describes. Connected sends GraphQL queries to the configured server.
 * It fetches a user's organizations fresh on each call and arranges them through OrganizationTree.
 * The organization-to-repository mapping is rebuilt in the background and kept in a shared
 * concurrent map, which findRepositories and countRepositories read without waiting for a sync. A
 * periodic timer and refreshOrganizations both run the same rebuild, updateRepositoryMap.
 */
package io.moderne.dx.organization;

import com.jayway.jsonpath.TypeRef;
import com.netflix.graphql.dgs.client.MonoGraphQLClient;
import com.netflix.graphql.dgs.client.WebClientGraphQLClient;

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
 * Service layer for Organizations. In "connected" mode it pulls organizational data from Moderne DX.
 * In disconnected mode this is a set of stubs. An organization is a hierarchical structure that provides logical
 * separation between groups of repositories.
 */
public interface OrganizationService {

    Flux<Organization> findAll(String email);

    Flux<Organization> findByIdIncludingChildren(String email, String id);

    List<Repository> findRepositories(String organizationId, int offset, int limit);

    Mono<Organization> findById(String email, String id);

    Mono<Integer> countRepositories(String id);

    Flux<CommitOption> defaultCommitOptions();

    Mono<Boolean> refreshOrganizations();

    /**
     * Holds no cache; repository answers come straight from the lister on every call, and every id
     * other than "All" is unknown.
     */
    class Disconnected implements OrganizationService {
        /**
         * The order here is the order defaultCommitOptions emits and the order stored on the All
         * organization.
         */
        private static final List<CommitOption> defaultCommitOptions = List.of(
                CommitOption.Direct, CommitOption.Branch, CommitOption.Fork, CommitOption.PullRequest, CommitOption.ForkAndPullRequest
        );

        static Organization ALL_ORGANIZATION = Organization.newBuilder()
                .id("All")
                .name("All")
                .commitOptions(defaultCommitOptions)
                .build();

        private final RepositoryLister repositoryLister;

        @Override
        public Flux<Organization> findAll(String email) {
            return Flux.just(ALL_ORGANIZATION);
        }

        @Override
        public Flux<Organization> findByIdIncludingChildren(String email, String id) {
            // Only the exact id "All" matches; a null id gives an empty Flux because equals is
            // called on the non-null constant.
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        @Override
        public List<Repository> findRepositories(String organizationId, int offset, int limit) {
            // The lister's result is copied into a list so it can be sliced by index. Both bounds
            // are capped at the size, so a page past the end is empty: with 4 repositories, offset
            // 6 and limit 2 give subList(4, 4).
            List<Repository> repositories = new ArrayList<>(repositoryLister.describedRepositories());
            return repositories.subList(Math.min(offset, repositories.size()), Math.min(offset + limit, repositories.size()));
        }

        @Override
        public Mono<Organization> findById(String email, String id) {
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Mono.just(ALL_ORGANIZATION);
            }
            return Mono.empty();
        }

        @Override
        public Mono<Integer> countRepositories(String id) {
            // The id is ignored, because every described repository belongs to the All
            // organization.
            return Mono.just(repositoryLister.describedRepositories().size());
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            // defer builds a new iteration for each subscriber, so the Flux can be subscribed any
            // number of times.
            return Flux.defer(() -> Flux.fromIterable(defaultCommitOptions));
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // There is nothing to refresh in this mode, so this always reports success.
            return Mono.just(true);
        }

        public Disconnected(final RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
        }
    }

    class Connected implements OrganizationService {
        private static final Logger log = LoggerFactory.getLogger(Connected.class);

        // Used to store latest configuration of organizations <--> repositories
        private static final Scheduler REPOSITORY_SYNC = Schedulers.newBoundedElastic(1, Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE, "repository-sync");
        /**
         * Read from any thread by findRepositories and countRepositories. Each sync replaces every
         * entry it found, then drops the organizations it no longer finds.
         */
        private final Map<String, Collection<Repository>> organizationRepositoryMap = new ConcurrentHashMap<>();

        private final WebClient webClient;
        private final RepositoryLister repositoryLister;
        private final DxConfiguration configuration;

        public Connected(DxConfiguration configuration,
                         WebClient.Builder webClientBuilder,
                         RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
            this.configuration = configuration;
            OrganizationConfiguration orgConfig = configuration.getOrganization();
            // Every request goes to the configured organization URL with the /graphql path added.
            String baseUrl = HttpUtils.urlWithPath(orgConfig.getUrl(), "/graphql");
            // Cloning keeps the base URL and any SSL change off the shared builder passed in by
            // the caller.
            WebClient.Builder builder = webClientBuilder.clone().baseUrl(baseUrl);
            if (orgConfig.isSkipSsl()) {
                WebClientHelpers.applySkipSsl(builder);
            }
            this.webClient = builder.build();

            // Starts the background sync at construction. The first tick comes after 10 seconds,
            // then one every configured interval. concatMap runs one updateRepositoryMap at a
            // time, so syncs from the timer never overlap. Ticks that arrive with no downstream
            // demand are dropped and counted rather than queued. onErrorContinue logs a failed
            // sync and keeps the interval running. doFinally fires only if the whole stream ends.
            Flux.interval(Duration.ofSeconds(10), configuration.getOrganization().syncIntervalDuration())
                    .publishOn(REPOSITORY_SYNC)
                    .onBackpressureDrop(count -> {
                        // The ternary makes the message say "trigger" or "triggers" according to
                        // the count.
                        log.trace("[Organization] {} trigger{} dropped.", count, count == 1 ? "" : "s");
                        Metrics.counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(ignored -> log.debug("[Organization] Sync started."))
                    .concatMap(ignored -> updateRepositoryMap()
                            .doOnSuccess(r -> log.debug("[Organization] Organization repository sync complete."))
                    )
                    .transform(ReactorMetrics.recordFluxMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync"))
                    )
                    .onErrorContinue((throwable, object) -> log.debug("[Organization] Sync failed.", throwable))
                    .doFinally(signalType -> log.error("[Organization] Organization repository sync terminated unexpectedly with signal {}", signalType))
                    .subscribeOn(REPOSITORY_SYNC)
                    .subscribe();

        }

        /**
         * Rebuilds the mapping from scratch. It lists all described repositories, fetches their
         * organizations in batches, inverts repository to organizations into organization id to
         * repositories, and then publishes the result. For example, repository A in organizations
         * X and Y, and repository B in X, give X -> [A, B] and Y -> [A].
         */
        private Mono<Void> updateRepositoryMap() {
            // A staging map, filled while the batches arrive and published only after every batch
            // has completed. If any batch fails, the publishing step is skipped and the previous
            // mapping stays in place.
            Map<String, Collection<Repository>> updatedOrganizationRepository = new ConcurrentHashMap<>();
            return Mono.fromCallable(repositoryLister::describedRepositories)
                    .flatMapMany(this::fetchOrganizations)
                    .publishOn(REPOSITORY_SYNC)
                    .map(results -> {
                                for (Map.Entry<Repository, List<Organization>> entry : results.entrySet()) {
                                    for (Organization organization : entry.getValue()) {
                                        // compute creates the list the first time an organization
                                        // id is seen, then appends each further repository to it.
                                        updatedOrganizationRepository.compute(organization.getId(), (k, v) -> {
                                            if (v == null) {
                                                v = new ArrayList<>();
                                            }
                                            v.add(entry.getKey());
                                            return v;
                                        });
                                    }
                                }
                                // The value is thrown away; then() below only waits for all
                                // batches to complete.
                                return 1;
                            }
                    )
                    .subscribeOn(REPOSITORY_SYNC)
                    .then(Mono.fromRunnable(() -> {
                        // putAll runs first, so an organization present in both the old and new
                        // results never disappears from the map. retainAll then drops the ids this
                        // sync did not find. An empty repository list therefore clears the whole
                        // map.
                        organizationRepositoryMap.putAll(updatedOrganizationRepository);
                        organizationRepositoryMap.keySet().retainAll(updatedOrganizationRepository.keySet());
                    }))
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.update.repository.map")
                    ))
                    .then();
        }

        @Override
        public Flux<Organization> findAll(String email) {
            // Each call queries the server; nothing is cached. findAll yields each root
            // organization followed by its descendants, and each one is converted with its parent.
            return findOrganizationsUserHasAccessTo(email)
                    .map(orgs -> new OrganizationTree(orgs).findAll())
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> findByIdIncludingChildren(String email, String id) {
            // An id that is unknown, or not among the user's organizations, gives an empty Flux.
            return findOrganizationsUserHasAccessTo(email)
                    .map(orgs -> new OrganizationTree(orgs).findByIdIncludingChildren(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        /**
         * A null commitOptions falls back to the configured defaults. The parent is converted
         * recursively, and recursion ends at an organization whose parent is null. The queries
         * request no parent beyond the first level.
         */
        private Organization toOrganization(ShallowOrganization shallowOrganization) {
            return Organization.newBuilder()
                    .id(shallowOrganization.id())
                    .name(shallowOrganization.name())
                    .commitOptions(shallowOrganization.commitOptions() == null ?
                            configuration.getOrganization().getDefaultCommitOptions() :
                            shallowOrganization.commitOptions())
                    ._parent(shallowOrganization.parent() == null ?
                            null :
                            toOrganization(shallowOrganization.parent())
                    )
                    .build();
        }

        @Override
        public List<Repository> findRepositories(String organizationId, int offset, int limit) {
            // An unknown id gives an empty list. So does any id before the first sync, which runs
            // about 10 seconds after construction.
            Collection<Repository> repositories = organizationRepositoryMap.getOrDefault(organizationId, List.of());
            // Copied before slicing so the result is not a view of the cache. offset and the end
            // are capped at the size, so a page past the end is empty. For example, 5
            // repositories with offset 3 and limit 10 give indices 3 and 4.
            return new ArrayList<>(repositories).subList(Math.min(offset, repositories.size()), Math.min(offset + limit, repositories.size()));
        }

        @Override
        public Mono<Organization> findById(String email, String id) {
            // justOrEmpty turns the null that findById returns for an unknown id into an empty
            // Mono.
            return findOrganizationsUserHasAccessTo(email)
                    .flatMap(orgs -> Mono.justOrEmpty(new OrganizationTree(orgs).findById(id)))
                    .map(this::toOrganization);
        }

        /**
         * Sends the UserOrganizations query with the email as the User variable. Any GraphQL error
         * becomes a RuntimeException carrying the error list. Otherwise the userOrganizations
         * array is read into a list. A timer and a long-task timer record how long each call takes
         * and how many are in progress.
         */
        private Mono<List<ShallowOrganization>> findOrganizationsUserHasAccessTo(String email) {
            return Mono.defer(() -> {
                        // The client is created inside defer, so each subscription sends a new
                        // request.
                        WebClientGraphQLClient client = MonoGraphQLClient.createWithWebClient(webClient);
                        return client.reactiveExecuteQuery(
                                USER_TENANT_ORGANIZATIONS_QUERY,
                                Map.of("user", new User(email))
                        );
                    }).publishOn(Schedulers.boundedElastic())
                    .flatMapMany(resp -> {
                        if (!resp.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(resp.getErrors().toString()));
                        }
                        return Flux.fromIterable(resp.extractValueAsObject("userOrganizations", new TypeRef<List<ShallowOrganization>>() {
                        }));
                    })
                    .collectList()
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.user.repositories"),
                            Metrics.more().longTaskTimer("moderne.dx.organization.user.repositories.in.progress").start()
                    ));
        }

        /**
         * The Language annotation marks the text as GraphQL for the IDE. The query asks for id,
         * name, commitOptions and a single parent level.
         */
        @Language("graphql")
        private static final String USER_TENANT_ORGANIZATIONS_QUERY = """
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
                """;

        /**
         * Splits the repositories into batches of 100 and delays each batch by 100 ms. flatMap
         * then runs the batches, so several requests can be in flight at once and results may
         * arrive in any order. An empty collection produces no batches at all.
         */
        private Flux<Map<Repository, List<Organization>>> fetchOrganizations(Collection<Repository> repositories) {
            return Flux.fromIterable(repositories)
                    .buffer(100) // Process 100 repositories at a time
                    .delayElements(Duration.ofMillis(100))
                    .flatMap(this::fetchOrganizationsBatch);
        }

        /**
         * repositoryList gives positional access so that alias r_i can be matched back to the i-th
         * repository. This works because buildBatchedOrganizationsQuery numbers the same
         * collection in the same iteration order.
         */
        private Mono<Map<Repository, List<Organization>>> fetchOrganizationsBatch(Collection<Repository> repositories) {
            List<Repository> repositoryList = new ArrayList<>(repositories);
            return Mono.defer(() -> {
                        WebClientGraphQLClient client = MonoGraphQLClient.createWithWebClient(webClient);
                        // One query document holds one aliased organizations field per repository
                        // in the batch.
                        String query = buildBatchedOrganizationsQuery(repositories);
                        return client.reactiveExecuteQuery(query);
                    }).publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }
                        // For each index i, the list under alias r_i is read and paired with
                        // repositoryList.get(i).
                        return Flux.range(0, repositories.size())
                                .map(i -> {
                                    List<Organization> organizations = response.extractValueAsObject(
                                            "r_%s".formatted(i),
                                            new TypeRef<List<Organization>>() {
                                            }
                                    );
                                    // collectMap keys the result by Repository, so a repository
                                    // equal to an earlier one in the batch replaces that entry.
                                    return new RepoOrgs(repositoryList.get(i), organizations);
                                });
                    })
                    .collectMap(RepoOrgs::repository, RepoOrgs::organizations);
        }

        /**
         * Carries one repository and its organizations from the response to collectMap.
         */
        record RepoOrgs(Repository repository, List<Organization> organizations) {
        }

        /**
         * Wraps the per-repository fragments in a single anonymous query. Two repositories give
         * "query {", then the fragments r_0 and r_1, then "}". The stream is sequential, so
         * getAndIncrement numbers the fragments in iteration order. AtomicInteger is used because
         * the lambda needs a counter it can change.
         */
        private static String buildBatchedOrganizationsQuery(Collection<Repository> repositories) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("query {\n");

            AtomicInteger index = new AtomicInteger(0);
            repositories.stream()
                    .map(repo -> GRAPHQL_BATCH_ORGANIZATIONS_QUERY.formatted(
                            "r_%s".formatted(index.getAndIncrement()),
                            repo.getOrigin(),
                            repo.getPath(),
                            repo.getBranch()
                    ))
                    .forEach(queryBuilder::append);

            queryBuilder.append("\n}");
            return queryBuilder.toString();
        }

        /**
         * The placeholders are filled in order: alias, origin, path, branch.
         */
        private static final String GRAPHQL_BATCH_ORGANIZATIONS_QUERY = """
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

        @Override
        public Mono<Integer> countRepositories(String id) {
            // Reads the cached map when subscribed, giving 0 for an unknown id or before the first
            // sync.
            return Mono.fromCallable(() ->
                    organizationRepositoryMap.getOrDefault(id, List.of()).size()
            );
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // Runs one sync on demand. It emits true once the map has been swapped, and any error
            // becomes false instead of propagating.
            return updateRepositoryMap().subscribeOn(REPOSITORY_SYNC)
                    .then(Mono.just(true))
                    .onErrorReturn(false);
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            // Reads the configured defaults at subscription time. Any error while doing so,
            // including a null list, yields an empty Flux instead of an error.
            return Flux.defer(() -> Flux.fromIterable(this.configuration.getOrganization().getDefaultCommitOptions()))
                    .onErrorResume((e) -> Flux.empty());
        }
    }
}
