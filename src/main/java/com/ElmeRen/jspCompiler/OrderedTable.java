/*
 * A Hashtable that also records keys in the order put receives them and enumerates that record
 * from keys(); setValue and getValue store and read LineList values for ValueStore.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.util.LineList;
import com.ElmeRen.util.ValueStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OrderedTable extends Hashtable implements ValueStore {

  private final Vector insertionOrder = new Vector();

  public OrderedTable() {
    super();
  }

  public OrderedTable(int size) {
    super(size);
  }

  public final Object put(Object key, Object value) {
    // Appended on every put, so a key put twice is recorded twice in the order list.
    insertionOrder.addElement(key);
    return super.put(key, value);
  }

  public final void setValue(String key, LineList value) {
    this.put(key, value);
  }

  public final LineList getValue(String key) {
    return (LineList) this.get(key);
  }

  public final Enumeration keys() {
    return new VectorEnumeration(this, insertionOrder);
  }
}
