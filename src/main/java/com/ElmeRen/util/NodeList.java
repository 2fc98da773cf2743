/*
 * Ordered list of ConfigNode children that share one name. Its accessors return each child's
 * NodeMap rather than the node itself.
 */
package com.ElmeRen.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class NodeList {
   private final Vector nodes = new Vector();

   public final void addNode(ConfigNode node) {
      this.nodes.addElement(node);
   }

   public final int size() {
      return this.nodes.size();
   }

   public final NodeMap getNode(int index) {
      return ((ConfigNode)this.nodes.elementAt(index)).getTable();
   }

   public final NodeMap getFirst() {
      return this.size() == 0?null:((ConfigNode)this.nodes.firstElement()).getTable();
   }

   /**
    * Copies every child's entries into target as key to first value, using "" when a key has no
    * value. For a key that appears in several children, the later child wins.
    */
   public final void collectInto(Hashtable target) {
      for(int i = 0; i < this.size(); ++i) {
         NodeMap node = this.getNode(i);
         Enumeration keys = NodeMap.nodesOf(node).keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = node.getValue(key);
            if(value == null) {
               value = "";
            }

            target.put(key, value);
         }
      }

   }
}
