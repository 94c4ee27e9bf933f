/*
 * Checks OrganizationTree on records built in memory. An organization whose parent is not in the
 * input list becomes a root, and an id absent from the tree gives an empty list or null.
 */
package io.moderne.dx.organization;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrganizationTreeTest {

    @Test
    void anOrganizationWithAnUnknownParentIsARootAndAnUnknownIdGivesNothing() {
        ShallowOrganization acme = new ShallowOrganization("acme", "Acme", null, null);
        ShallowOrganization web = new ShallowOrganization("web", "Web", null, acme);
        ShallowOrganization orphan = new ShallowOrganization("orphan", "Orphan", null,
                new ShallowOrganization("gone", "Gone", null, null));
        // The input order is deliberately not tree order: orphan comes first and the child web
        // comes before its parent acme.
        OrganizationTree tree = new OrganizationTree(List.of(orphan, web, acme));

        // The roots keep their input order (orphan, then acme), and web follows after them.
        assertEquals(List.of(orphan, acme, web), tree.findAll());
        assertTrue(tree.findByIdIncludingChildren("gone").isEmpty());
        assertNull(tree.findById("gone"));
    }
}
