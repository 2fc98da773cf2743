/*
 * Table for one config node: maps each child name to a NodeList and holds the node's own label.
 * getValue reads the label of the first child under a key, so a key whose first child is labelled
 * "x" yields "x".
 */
package com.ElmeRen.util;

import java.util.Enumeration;
import java.util.Hashtable;

public final class NodeMap {
    private final Hashtable nodes = new Hashtable();
    private String label;
    public String description;

    private final void putNode(String name, NodeList list) {
        nodes.put(name, list);
    }

    public final NodeList getNode(String name) {
        return (NodeList) nodes.get(name);
    }

    public final Enumeration keys() {
        return nodes.keys();
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Returns null both when the key is absent and when its list is empty.
     */
    public final String getValue(String key) {
        NodeList val = getNode(key);
        if (val == null) return null;
        else if (val.size() == 0) return null;
        else return val.getFirst().getLabel();
    }

    static Hashtable nodesOf(NodeMap map) {
        return map.nodes;
    }

    static void putNodeOf(NodeMap map, String key, NodeList list) {
        map.putNode(key, list);
    }

    static String setLabel(NodeMap map, String label) {
        map.label = label;
        return label;
    }
}
