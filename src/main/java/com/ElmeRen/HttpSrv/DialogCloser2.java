/*
 * Window listener that disposes its target dialog when the user closes that window.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloser2 extends WindowAdapter {
  private final StartServerListener owner;
  private final Dialog target;

  DialogCloser2(StartServerListener owner1, Dialog target1) {
    this.owner = owner1;
    this.target = target1;
  }

  public void windowClosing(WindowEvent e) {
    this.target.dispose();
  }
}
