/*
 * Holds one admin org with its parent's id and name, plus a child list that callers fill by adding
 * to the list getChildren returns.
 */
package kd.bos.nocode.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the admin org tree.
 */
public class AdminOrgTreeNode {
    private Long id;
    private String number;
    private String name;
    private Long parentId;
    private String parentName;
    /**
     * Final and never null; the getter returns this live list, not a copy.
     */
    private final List<AdminOrgTreeNode> children = new ArrayList<>();

    public AdminOrgTreeNode(Long id, String number, String name, Long parentId, String parentName) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
        this.parentName = parentName;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** A node without children is a leaf. */
    public Boolean getLeaf() {
        return children.isEmpty();
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public List<AdminOrgTreeNode> getChildren() {
        return children;
    }
}
