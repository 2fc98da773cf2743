/*
 * Menu checkbox listener that inverts the shared preloadWars flag, shows the new value on the
 * checkbox and then saves the static properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class PreLoadWarsToggle implements ItemListener {
  private final CheckboxMenuItem menuItem;
  private final startGUI gui;
  PreLoadWarsToggle(startGUI gui, CheckboxMenuItem menu) {
    this.gui = gui;
    this.menuItem = menu;
  }

  public void itemStateChanged(ItemEvent e) {
    // Flips LoaderSettings.preloadWars on every event, whatever the event's own state says.
    com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.preloadWars = !com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.preloadWars;
    // Setting the checkbox from the flag keeps the two matched even if they had drifted apart.
    menuItem.setState(com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.preloadWars);
    try {
      // A failed save is only logged, and the flipped flag stays in effect.
      jzHttpSrv.saveStaticProperties();
    }catch (IOException ioe) {
      ServerLogger.logError("can't save server propertie: PreLoadWars ", ioe);
    }
  }
}
