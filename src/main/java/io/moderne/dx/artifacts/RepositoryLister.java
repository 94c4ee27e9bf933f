package io.moderne.dx.artifacts;

import io.moderne.dx.types.Repository;

import java.util.Collection;

/**
 * Lists the repositories described locally. Handed in by the library's caller.
 */
public interface RepositoryLister {

    Collection<Repository> describedRepositories();
}
