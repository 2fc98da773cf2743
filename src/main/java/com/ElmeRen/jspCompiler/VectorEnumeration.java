/*
 * Enumerates a Vector by index from zero and reads it live, so elements added after creation are
 * still returned.
 */
package com.ElmeRen.jspCompiler;

import java.util.Enumeration;
import java.util.Vector;

final class VectorEnumeration implements Enumeration {
    private int index;
    private final Vector elements;
    private final OrderedTable owner;

    public VectorEnumeration(OrderedTable owner,Vector v) {
        this.owner=owner;
        index=0;
        elements=v;
    }

    public final boolean hasMoreElements() { return index<elements.size(); }

    /**
     * Past the end, Vector.elementAt throws ArrayIndexOutOfBoundsException, not
     * NoSuchElementException.
     */
    public final Object nextElement() { return elements.elementAt(index++); }
}
