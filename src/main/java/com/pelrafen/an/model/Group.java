/*
 * Tree of camera groups read from JSON, where each group has an id, brief, description, object
 * count and nested groups. Parent links are not in the JSON: fillParents sets them after loading,
 * and withParent and addChild set them when a tree is built by hand, re-sorting the parent's
 * children by brief. asLinearGroup flattens a tree into one list with depth levels.
 */
package com.pelrafen.an.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Group {

    /**
     * Default id and brief, so a group made with new Group() stands for the root.
     */
    public final static String ROOT_GROUP_ID = "root";



    @Expose @SerializedName("Description") private String description = "";
    @Expose @SerializedName("Brief") private String brief = ROOT_GROUP_ID;
    @Expose @SerializedName("Id") private String id = ROOT_GROUP_ID;
    @Expose @SerializedName("ObjectCount") private int count = -1;


    /**
     * Not serialized, so it stays null after loading until fillParents or withParent sets it.
     */
    private Group parent;
    @Expose @SerializedName("groups") private List<Group> childs = new ArrayList<>();

    private int level = 0;



    /**
     * Tries brief, then description, and skips null or empty values; if both are skipped it
     * returns "[no name]".
     */
    public String getName() {

        if (brief != null && !brief.isEmpty())
            return brief;

        if (description != null && !description.isEmpty())
            return description;

        return "[no name]";
    }

    /**
     * Empty when the description is already shown as the name. For example, with an empty brief
     * and description "Lobby", getName gives "Lobby" and this gives "".
     */
    public String getDescription() {
        return getName().equals(description) ? "" : description;
    }

    public String id() {
        return id;
    }

    public int camerasCount() {
        return count;
    }

    public List<Group> childs() {
        return childs;
    }

    public Group parent() {
        return parent;
    }

    public int level() {
        return level;
    }

    public boolean hasParent() {
        return parent() != null;
    }

    public boolean hasChilds() {
        return !childs().isEmpty();
    }

    /**
     * A null parent leaves the group unchanged. Otherwise the group is appended to the parent's
     * children, which are then re-sorted; calling this twice with the same parent adds the group
     * twice.
     */
    public Group withParent(Group parent) {
        if (parent == null) return this;
        this.parent = parent;
        parent.childs.add(this);
        parent.sortChilds();
        return this;
    }

    public Group withBrief(String brief) {
        this.brief = brief;
        return this;
    }

    public Group withId(String id) {
        this.id = id;
        return this;
    }


    public Group addChild(Group child) {
        if (child != null) {
            child.withParent(this);
        }
        return this;
    }

    private void sortChilds() {
        Collections.sort(childs, (g1, g2) -> {
            return Sorting.smartCompareNames(g1.brief, g2.brief);
        });
    }




    public Group withCount(int count) {
        this.count = count;
        return this;
    }

    /**
     * Walks down from this group and sets each descendant's parent to the group that holds it;
     * this group's own parent is not touched.
     */
    public Group fillParents() {
        fillParentsRecursive(this);
        return this;
    }

    public Group sortAllChilds() {
        sortAllChildsRecursive(this);
        return this;
    }

    /**
     * Builds a new root whose children are this group, then every descendant in depth-first
     * pre-order, each with its depth. For A with children B (which holds C) and D, the list is A,
     * B at 0, C at 1, D at 0. The nodes are shared, not copied, and A's own level is not changed.
     */
    public Group asLinearGroup() {
        Group linearGroupsRoot = new Group();
        linearGroupsRoot.childs.add(this);
        toLinearGroupRecursive(linearGroupsRoot, this,0);
        return linearGroupsRoot;
    }

    /**
     * Makes a new finder on each call because the finder keeps its result in a field.
     */
    public Group findChildById(String id) {
        return new ChildFinderRecursive().findById(this, id);
    }




    private static Group fillParentsRecursive(Group node) {
        if (node == null) return null;
        for (Group child : node.childs) {
            child.parent = node;
            fillParentsRecursive(child);
        }
        return node;
    }


    private static void toLinearGroupRecursive(Group result, Group node, int level) {
        if (result == null || node == null) return;
        for (Group child : node.childs) {
            child.level = level;
            result.childs.add(child);
            toLinearGroupRecursive(result, child,level+1);
        }
    }

    private static void sortAllChildsRecursive(Group node) {
        if (node == null) return;
        node.sortChilds();
        for (Group child : node.childs) {
            sortAllChildsRecursive(child);
        }
    }



    private static class ChildFinderRecursive {

        private Group result;

        /**
         * Returns null for a null start or id, and returns start itself when its id matches.
         * Otherwise the search begins at start's parent when it has one, so start's siblings and
         * their subtrees are searched as well as its descendants.
         */
        Group findById(Group start, String id) {
            if (start == null || id == null )
                return null;

            if (start.id().equals(id)) {
                return start;
            }

            result = null;
            findChildByIdRecursive(start.hasParent() ? start.parent() : start, id);

            return result;
        }

        private void findChildByIdRecursive(Group node, String id) {
            // Once result is set, later calls return at once, so the remaining branches are not
            // walked.
            if (node == null || result != null) return;
            for (Group child : node.childs) {
                if (StringUtils.equals(child.id(), id)) {
                    result = child;
                    return;
                } else {
                    findChildByIdRecursive(child, id);
                }
            }
        }
    }


    @Override
    public boolean equals(Object obj) {

        if (obj == null) return false;
        if (this == obj) return true;

        // Compares only brief, description, id and count, the same fields hashCode uses; parent
        // and children play no part.
        Group other = (Group) obj;

        return (StringUtils.equals(brief, other.brief) &&
                StringUtils.equals(description, other.description) &&
                StringUtils.equals(id(), other.id()) &&
                camerasCount() == other.camerasCount());
    }

    @Override
    public int hashCode() {
        return Objects.hash(brief, description, id, count);
    }

    @Override
    public String toString() {
        return brief + ", " + description +
                ", members=" + camerasCount() +
                ", children=" + childs.size();
    }
}
