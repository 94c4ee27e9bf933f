/*
 * Holds one OrganizationConfiguration for its lifetime, and callers change settings through the
 * returned object.
 */
package io.moderne.dx.config;

public class DxConfiguration {

    private final OrganizationConfiguration organization = new OrganizationConfiguration();

    public OrganizationConfiguration getOrganization() {
        return organization;
    }
}
