package com.ElmeRen.HttpSrv;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** listener, when another web workspace is selected, which can be reloaded */
class ChoiceListener implements ItemListener {
	
	private final startGUI gui;

	ChoiceListener(startGUI gui) {
		this.gui = gui;
	}
	public void itemStateChanged(ItemEvent e) {
		// Stores the selected workspace name, which the reload and reinit listeners read.
		startGUI.setSelectedName(gui,(String)e.getItem());
	}

}
