/*
 * Flips the server autoreload setting each time its menu checkbox changes, and writes the server's
 * static properties so the choice persists.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class AutoreloadItemListener implements ItemListener {

  private final CheckboxMenuItem autoreloadItem;
  private final startGUI gui;

  public void itemStateChanged(ItemEvent event) {
    // The flag is inverted rather than read from the event, and the checkbox is then reset from
    // the flag. A failed save is only logged.
    Controler.setAutoreload(!Controler.getAutoreload());
    autoreloadItem.setState(Controler.getAutoreload());
    try {
      jzHttpSrv.saveStaticProperties();
    } catch (IOException e) {
      ServerLogger.logError(
          "can't save server propertie: autoreload ",
          e);
    }
  }
  AutoreloadItemListener(startGUI gui, CheckboxMenuItem item) {
    this.gui = gui;
    autoreloadItem = item;
  }
}
