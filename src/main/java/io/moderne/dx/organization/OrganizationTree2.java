package io.moderne.dx.organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

class OrganizationTree2 {

    private final Map<String, ShallowOrganization> organizationsById;

    public OrganizationTree2(Collection<ShallowOrganization> shallowOrganizations) {
        this.organizationsById = new LinkedHashMap<>();
        for (ShallowOrganization organization : shallowOrganizations) {
            organizationsById.put(organization.id(), organization);
        }
    }

    public ShallowOrganization findById(String id) {
        return organizationsById.get(id);
    }

    public List<ShallowOrganization> descendantsOf(String id) {
        List<ShallowOrganization> result = new ArrayList<>();
        ShallowOrganization root = organizationsById.get(id);
        if (root != null) {
            collectSubtree(root, result);
        }
        return result;
    }

    // Organizations whose parent is not part of this set are treated as roots
    public List<ShallowOrganization> rootOrganizations() {
        return organizationsById.values().stream()
                .filter(org -> org.parent() == null || !organizationsById.containsKey(org.parent().id()))
                .flatMap(root -> {
                    List<ShallowOrganization> subtree = new ArrayList<>();
                    collectSubtree(root, subtree);
                    return subtree.stream();
                })
                .collect(Collectors.toList());
    }

    // Breadth-first walk adding the organization and all of its descendants
    private void collectSubtree(ShallowOrganization org, List<ShallowOrganization> result) {
        Queue<ShallowOrganization> queue = new LinkedList<>();
        queue.offer(org);
        while (!queue.isEmpty()) {
            ShallowOrganization current = queue.poll();
            result.add(current);
            for (ShallowOrganization organization : organizationsById.values()) {
                if (organization.parent() != null && organization.parent().id().equals(current.id())) {
                    queue.offer(organization);
                }
            }
        }
    }
}
