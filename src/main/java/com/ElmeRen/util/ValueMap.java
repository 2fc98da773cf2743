/*
 * Hashtable-backed ValueStore; setValue replaces any earlier entry, and getValue returns null for
 * unknown names.
 */
package com.ElmeRen.util;

import java.util.Hashtable;

public final class ValueMap extends Hashtable implements ValueStore {

    public void setValue(String name, LineList code) {
        put(name,code);
    }

    public LineList getValue(String name) {
        return (LineList)get(name);
    }
}
