/*
 * Generic tree of value-holding nodes, each linked to its parent and an ordered child list.
 * addChild builds the tree, findWithin runs a depth-first pre-order search with an optional depth
 * limit, and flatten lists a subtree in that same order.
 */
package com.talnevex.android.hi.menu;

import java.util.ArrayList;

public class TreeNode<T> {
    private T value = null;
    private TreeNode<T> parent = null;
    private ArrayList<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

    public TreeNode(T value) {
        this.value = value;
    }

    /**
     * Sets the child's parent link before appending it, and returns the child so calls can be
     * chained to build deeper levels.
     */
    public TreeNode<T> addChild(TreeNode<T> nodeChild) {
        nodeChild.setParent(this);
        children.add(nodeChild);
        return nodeChild;
    }

    public TreeNode<T> find(Matcher<T> matcher) {
        return findWithin(matcher, -1);
    }

    // levels == -1 searches without a depth limit
    public TreeNode<T> findWithin(Matcher<T> matcher, int levels) {
        boolean matches = matcher.matches(this);
        if (matches)
            return this;
        // Levels counts child depths still to visit: 0 checks this node only, 1 adds direct
        // children, and any other negative value acts like 0.
        if (levels == -1 || levels > 0) {
            for (int i = 0; i < children.size(); i++) {
                TreeNode<T> found = children.get(i).findWithin(matcher, levels != -1 ? levels - 1 : -1);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    public ArrayList<TreeNode<T>> getChildren() {
        return children;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public T getValue() {
        return value;
    }

    /**
     * This node comes first, then each child's subtree from left to right, so a root with children
     * A and B, where A has child C, yields root, A, C, B.
     */
    public ArrayList<TreeNode<T>> flatten() {
        ArrayList<TreeNode<T>> list = new ArrayList<TreeNode<T>>();
        list.add(this);
        for (int i = 0; i < children.size(); i++) {
            ArrayList<TreeNode<T>> childList = children.get(i).flatten();
            for (int j = 0; j < childList.size(); j++) {
                list.add(childList.get(j));
            }
        }
        return list;
    }

    public void setParent(TreeNode<T> parent) {
        this.parent = parent;
    }

    public interface Matcher<T> {
        boolean matches(TreeNode<T> node);
    }
}
