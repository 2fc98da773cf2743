/*
 * Opens a new server list dialog over the main frame each time the menu item fires.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListServersListener implements ActionListener {

  private final Frame frame;
  private final startGUI gui;

  public void actionPerformed(ActionEvent event) {
    new ServersListDialog(gui, frame);
  }
  ListServersListener(startGUI gui, Frame frame) {
    this.gui = gui;
    this.frame = frame;
  }
}
