package io.moderne.dx.organization;

import io.moderne.dx.types.CommitOption;

import java.util.List;

/**
 * An organization as DX returns it: the parent carries only its own fields, one level deep.
 */
record ShallowOrganization(String id, String name, List<CommitOption> commitOptions, ShallowOrganization parent) {
}
