/*
 * Loads every admin org in one query, sorted by number, and builds a tree from them. A first pass
 * makes a node for each org and indexes it by id. A second pass hangs each node under its parent.
 * With scope, only the current request's org node is returned, and its children come with it.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.entity.AdminOrgTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the admin orgs (bos_adminorg) of the platform.
 */
public class NoCodeOrgServiceHelper {
    private static final String ADMIN_ORG = "bos_adminorg";

    private NoCodeOrgServiceHelper() {
    }

    /**
     * The admin org tree, ordered by number. With scope, only the current user's org and the orgs below it;
     * without, every org from the roots.
     */
    public static List<AdminOrgTreeNode> getOrgTreeFromCosmic(boolean withScope) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ADMIN_ORG, "id,number,name,parent", null, "number");
        // Every node is made before any are linked, so a child loaded ahead of its parent still
        // finds it.
        Map<Long, AdminOrgTreeNode> nodes = new HashMap<>();
        for (DynamicObject org : orgs) {
            DynamicObject parent = org.getDynamicObject("parent");
            nodes.put(org.getLong("id"), new AdminOrgTreeNode(org.getLong("id"), org.getString("number"), org.getString("name"),
                    parent == null ? null : parent.getLong("id"), parent == null ? null : parent.getString("name")));
        }
        List<AdminOrgTreeNode> roots = new ArrayList<>();
        for (DynamicObject org : orgs) {
            AdminOrgTreeNode node = nodes.get(org.getLong("id"));
            // An org with no parent, or whose parent was not loaded, becomes a root.
            AdminOrgTreeNode parent = node.getParentId() == null ? null : nodes.get(node.getParentId());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        if (!withScope) {
            return roots;
        }
        // If the context's org id matches no loaded org, the scoped result is an empty list rather
        // than an error.
        AdminOrgTreeNode own = nodes.get(RequestContext.get().getOrgId());
        List<AdminOrgTreeNode> scoped = new ArrayList<>();
        if (own != null) {
            scoped.add(own);
        }
        return scoped;
    }
}
