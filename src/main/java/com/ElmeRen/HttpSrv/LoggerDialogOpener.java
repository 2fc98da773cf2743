/*
 * Menu action that builds a fresh dialog on each click, prefilled with the current logger class
 * from jzHttpSrv, and wires its Set button to a CustomLoggerSubmitListener holding this opener,
 * the field and the dialog.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoggerDialogOpener implements ActionListener {
  private final startGUI gui;
  LoggerDialogOpener(startGUI myGUI) {
    this.gui = myGUI;
  }
  public void actionPerformed(final ActionEvent ev) {
    Dialog dialog = new Dialog(startGUI.getFrame(gui), "Set Custom logger class");
    Container dialogpanel = new Panel();
    // Three rows: the label, the text field, and a panel holding the button.
    dialogpanel.setLayout(new GridLayout(3, 1));
    dialogpanel.add(new Label("Set Customer Logger Class"));
    final TextField inputfile = new TextField(jzHttpSrv.getHttpLoggerClass());
    dialogpanel.add(inputfile);
    Button submit = new Button("Set");
    Container buttonPanel = new Panel();
    buttonPanel.add(submit);
    dialogpanel.add(buttonPanel);
    dialog.add(dialogpanel);
    submit.addActionListener(new CustomLoggerSubmitListener(this, inputfile, dialog));
    dialog.pack();
    dialog.setVisible(true);
  }

  /**
   * Static accessor the submit listener uses to reach the GUI's log area.
   */
  static startGUI getGui(LoggerDialogOpener s) { return s.gui; }
}
