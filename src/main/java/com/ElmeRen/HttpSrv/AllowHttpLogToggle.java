/*
 * Menu checkbox listener that inverts the shared allowHttpLog flag, shows the new value on the
 * checkbox and then saves the static properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class AllowHttpLogToggle implements ItemListener{
  private final CheckboxMenuItem menuItem;
  private final startGUI gui;
  AllowHttpLogToggle(startGUI gui, CheckboxMenuItem menu) {
    this.gui = gui;
    this.menuItem = menu;
  }

  public void itemStateChanged(ItemEvent e) {
    // Flips LoaderSettings.allowHttpLog on every event, ignoring the event's reported state.
    com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowHttpLog = !com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowHttpLog;
    // Setting the checkbox from the flag keeps the two matched even if they had drifted apart.
    menuItem.setState(com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowHttpLog);
    try {
      // A failed save is only logged, and the flipped flag stays in effect.
      jzHttpSrv.saveStaticProperties();
    }catch (IOException ioe) {
      ServerLogger.logError("can't save server propertie: AllowHttpLog ", ioe);
    }
  }
}
