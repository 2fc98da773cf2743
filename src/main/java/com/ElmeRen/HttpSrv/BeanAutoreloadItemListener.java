/*
 * Flips the JSP bean autoreload setting whenever its menu checkbox changes, then saves the
 * server's static properties so the setting persists.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class BeanAutoreloadItemListener implements ItemListener {

  private final CheckboxMenuItem beanAutoreloadItem;
  private final startGUI gui;

  public void itemStateChanged(ItemEvent event) {
    Controler.setBeanAutoreload(!Controler.getBeanAutoreload());
    // The checkbox is reset from the controller value, not the event state, so the two stay in
    // step. A save failure is only logged.
    beanAutoreloadItem.setState(Controler.getBeanAutoreload());
    try {
      jzHttpSrv.saveStaticProperties();
    } catch (IOException e) {
      ServerLogger.logError("Err save server propertie",
          e);
    }
  }
  BeanAutoreloadItemListener(startGUI gui, CheckboxMenuItem item) {
    this.gui = gui;
    beanAutoreloadItem = item;
  }
}
