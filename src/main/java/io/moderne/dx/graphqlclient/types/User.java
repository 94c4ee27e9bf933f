package io.moderne.dx.graphqlclient.types;

/**
 * The User input of the userOrganizations query, sent as {"email": ...}.
 */
public record User(String email) {
}
