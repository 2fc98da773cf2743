/*
 * A tree node whose NodeMap table maps each child name to a NodeList. Creating a child under an
 * existing name therefore adds another child rather than replacing one.
 */
package com.ElmeRen.util;

class ConfigNode {
   private final NodeMap table;

   private ConfigNode() {
      this.table = new NodeMap();
   }

   public final NodeMap getTable() {
      return this.table;
   }

   private final ConfigNode createChild(String name) {
      NodeList cfg = this.table.getNode(name);
      if(cfg == null) {
         cfg = new NodeList();
         NodeMap.putNodeOf(this.table, name, cfg);
      }

      ConfigNode node = new ConfigNode();
      cfg.addNode(node);
      return node;
   }

   static ConfigNode childOf(ConfigNode parent, String name) {
      return parent.createChild(name);
   }

   static NodeMap tableOf(ConfigNode node) {
      return node.table;
   }

   /**
    * The tag is ignored; it only lets package code construct nodes.
    */
   ConfigNode(ConstructorTag tag) {
      this();
   }
}
