package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopServerListener implements ActionListener {
	private final startGUI gui;

	StopServerListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		// Restarts JNDI only. Nothing else is stopped here.
		jzHttpSrv.restartJndi(); 
	}

}
