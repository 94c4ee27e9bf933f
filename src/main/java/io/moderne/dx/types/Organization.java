/*
 * Only Builder can set the fields, writing them directly into the single instance it owns; the
 * getters then expose them read-only. Because parent is a full Organization, callers can walk up
 * the chain and read a parent's own commit options.
 */
package io.moderne.dx.types;

import java.util.List;

/**
 * Read from the server's JSON {id, name, commitOptions, parent}, or built with newBuilder().
 */
public class Organization {

    private String id;
    private String name;
    private List<CommitOption> commitOptions;
    private Organization parent;

    private Organization() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CommitOption> getCommitOptions() {
        return commitOptions;
    }

    public Organization getParent() {
        return parent;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build returns this same object each time it is called, so a single builder yields only
         * one instance.
         */
        private final Organization organization = new Organization();

        public Builder id(String id) {
            organization.id = id;
            return this;
        }

        public Builder name(String name) {
            organization.name = name;
            return this;
        }

        public Builder commitOptions(List<CommitOption> commitOptions) {
            organization.commitOptions = commitOptions;
            return this;
        }

        /**
         * Sets the reference that getParent returns; null marks a root.
         */
        public Builder _parent(Organization parent) {
            organization.parent = parent;
            return this;
        }

        public Organization build() {
            return organization;
        }
    }
}
