package io.moderne.dx.organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

/**
 * Index over the flat organization list returned by DX, built per request. Parent links carry only
 * an id, so children are found by scanning every entry.
 */
class OrganizationTree {

    private final Map<String, ShallowOrganization> organizations;

    public OrganizationTree(Collection<ShallowOrganization> shallowOrganizations) {
        // LinkedHashMap keeps DX order. A repeated id keeps the last entry, in the first one's
        // position.
        this.organizations = new LinkedHashMap<>();
        for (ShallowOrganization org : shallowOrganizations) {
            organizations.put(org.id(), org);
        }
    }

    /**
     * @return The organization with the given id, or null if there is none.
     */
    public ShallowOrganization findById(String id) {
        return organizations.get(id);
    }

    /**
     * @return All organizations in the subtree including the organization with the specified id
     * and all of its descendants.
     */
    public List<ShallowOrganization> findByIdIncludingChildren(String id) {
        List<ShallowOrganization> result = new ArrayList<>();
        ShallowOrganization org = organizations.get(id);
        if (org != null) {
            findSubtree(org, result);
        }
        return result;
    }

    /**
     * @return All root organizations (those without a parent among the known organizations) and their descendants.
     */
    public List<ShallowOrganization> findAll() {
        return organizations.values().stream()
                .filter(org -> org.parent() == null || !organizations.containsKey(org.parent().id()))
                .flatMap(org -> {
                    List<ShallowOrganization> result = new ArrayList<>();
                    findSubtree(org, result);
                    return result.stream();
                })
                .collect(Collectors.toList());
    }

    /**
     * Breadth-first: the organization itself, then its children level by level. Each visited node
     * scans all organizations.
     */
    private void findSubtree(ShallowOrganization org, List<ShallowOrganization> result) {
        Queue<ShallowOrganization> queue = new LinkedList<>();
        queue.offer(org);
        while (!queue.isEmpty()) {
            ShallowOrganization current = queue.poll();
            result.add(current);
            for (ShallowOrganization child : organizations.values()) {
                if (child.parent() != null && child.parent().id().equals(current.id())) {
                    queue.offer(child);
                }
            }
        }
    }
}
