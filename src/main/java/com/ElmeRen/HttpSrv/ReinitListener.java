package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

class ReinitListener implements ActionListener {
	private final startGUI gui;

	ReinitListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		WebApp l = jzHttpSrv.getLoader(startGUI.getSelectedName(gui));
		Vector exceptions=new Vector();
		// Unloads filters, JSPs, then servlets (preloading them again), and logs the exceptions
		// from all three together.
		l.unloadFilters(exceptions);
		l.unloadJsps(exceptions);
		l.unloadServlets(true,exceptions);
		startGUI.logGuiExceptions(gui,exceptions);
		startGUI.getLogArea(gui).append("done\n");
	}
}
