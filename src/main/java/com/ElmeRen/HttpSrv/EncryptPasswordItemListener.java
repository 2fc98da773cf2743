/*
 * Toggles whether server passwords are encrypted whenever the menu checkbox changes, and persists
 * the new value through the server's static properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class EncryptPasswordItemListener implements ItemListener {

  private final CheckboxMenuItem encryptItem;
  private final startGUI gui;

  public void itemStateChanged(ItemEvent e) {
    // Writes the public static field directly. The checkbox then mirrors the field, and a save
    // failure is only logged.
    jzHttpSrv.encPassword = !jzHttpSrv.encPassword;
    encryptItem.setState(jzHttpSrv.encPassword);
    try {
      jzHttpSrv.saveStaticProperties();
    } catch (IOException ex) {
      ServerLogger.logError("Err save server property",
          ex);
    }
  }
  EncryptPasswordItemListener(startGUI gui, CheckboxMenuItem item) {
    this.gui = gui;
    encryptItem = item;
  }
}
