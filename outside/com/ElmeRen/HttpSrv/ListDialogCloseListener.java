/*
 * On window close, it clears the dialog's running flag, which ends the ListUpdateThread loop, and
 * then disposes the dialog.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ListDialogCloseListener extends WindowAdapter {
    private final Dialog dialog;
	private final ServletListDialog listDialog;

    ListDialogCloseListener(ServletListDialog sld, Dialog d) {
		listDialog = sld;
        dialog = d;
    }

    public void windowClosing(WindowEvent we) {
        ServletListDialog.setRunning(listDialog, false);
        dialog.dispose();
    }
}
