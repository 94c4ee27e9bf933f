/*
 * Holds origin, path and branch in final fields. There is no equals override, so list equality in
 * the tests holds only for the same instances.
 */
package io.moderne.dx.types;

public class Repository {

    private final String origin;
    private final String path;
    private final String branch;

    public Repository(String origin, String path, String branch) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPath() {
        return path;
    }

    public String getBranch() {
        return branch;
    }
}
