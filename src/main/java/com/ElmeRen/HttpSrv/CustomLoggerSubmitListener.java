/*
 * Submit handler for the custom-logger dialog: passes the typed class name to
 * Controler.setCustLogger and appends the returned message, or the exception text, to the GUI log
 * area.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Dialog;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CustomLoggerSubmitListener implements ActionListener {
  private final LoggerDialogOpener owner;
  private final TextField input;
  private final Dialog dialog;
  CustomLoggerSubmitListener(LoggerDialogOpener owner, TextField input, Dialog dialog) {
    this.owner = owner;
    this.input = input;
    this.dialog = dialog;
  }
  public void actionPerformed(ActionEvent e) {
    try {
      String ret = Controler.setCustLogger(input.getText());
      startGUI.getLogArea(LoggerDialogOpener.getGui(owner)).append(ret);
    } catch (Exception ex) {
      ex.printStackTrace();
      startGUI.getLogArea(LoggerDialogOpener.getGui(owner)).append(ex.toString());
    } finally {
      // Disposing in finally closes the dialog whether the logger change succeeded or threw.
      dialog.dispose();
    }
  }
}
