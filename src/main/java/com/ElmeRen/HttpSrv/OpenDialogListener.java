/*
 * Opens a new AddServerDialog for the given servers list dialog, parented to the frame of that
 * dialog's GUI.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenDialogListener implements ActionListener {
	private final ServersListDialog d;

	OpenDialogListener(ServersListDialog d) {
		this.d = d;
	}
	public void actionPerformed(ActionEvent e) {
		new AddServerDialog(d,startGUI.getFrame(ServersListDialog.getGui(d)));
	}
}
