/*
 * Reloads the class path through Controler when its action fires. It then writes any collected
 * non-fatal exceptions and a confirmation to this GUI's log area.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

class ReloadClasspathListener implements ActionListener {
	private final startGUI gui;

	ReloadClasspathListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		try {
			Vector exceptions=new Vector();
			Controler.reloadClassPath(exceptions);
			startGUI.logGuiExceptions(gui,exceptions);
			startGUI.getLogArea(gui).append("Class Path reloaded\n");
		} catch (Exception e2) {
			ByteArrayOutputStream err = new ByteArrayOutputStream(1024);
			e2.printStackTrace(new PrintStream(err));
			startGUI.getLogArea(gui).append("Error reload Classpath "+err );
		}
	}
}
