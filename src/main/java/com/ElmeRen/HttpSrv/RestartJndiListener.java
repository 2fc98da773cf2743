/*
 * Restarts JNDI through jzHttpSrv when its action fires, without writing anything to the GUI log.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestartJndiListener implements ActionListener {
	private final startGUI gui;

	RestartJndiListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		jzHttpSrv.restartJndi(); 
	}

}
