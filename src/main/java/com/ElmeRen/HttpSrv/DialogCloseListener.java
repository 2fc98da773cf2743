/*
 * On a window-close request, clears the servlet list dialog's enabled flag and then disposes the
 * dialog window.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseListener extends WindowAdapter {

  private final Dialog dialog;
  private final ServletListDialog serverList;

  public void windowClosing(WindowEvent event) {
    // PollingThread loops only while this flag is set, so clearing it stops the refreshing.
    ServletListDialog.setEnabled(serverList, false);
    dialog.dispose();
  }
    DialogCloseListener(ServletListDialog listDialog, Dialog dialog) {
    serverList = listDialog;
    this.dialog = dialog;
  }
}
