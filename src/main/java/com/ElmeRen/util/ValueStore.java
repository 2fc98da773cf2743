/*
 * Store of LineList values, set and fetched by name.
 */
package com.ElmeRen.util;

public interface ValueStore {
    void setValue(String name, LineList code);

    LineList getValue(String name);
}
