/*
 * Menu handler that flips jzHttpSrv.checkIllegalStates on each item event, sets its checkbox from
 * the new value and saves the static server properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class IllegalStatsToggleListener implements ItemListener {
	private final CheckboxMenuItem cbmi;
	private final startGUI gui;
	IllegalStatsToggleListener(startGUI gui, CheckboxMenuItem cbmi) {
		this.gui = gui;
		this.cbmi=cbmi;
	}
	public void itemStateChanged(ItemEvent e) {
		jzHttpSrv.checkIllegalStates=!jzHttpSrv.checkIllegalStates;
		cbmi.setState(jzHttpSrv.checkIllegalStates);
		try {
			jzHttpSrv.saveStaticProperties();
		} catch (IOException e1) {
			ServerLogger.logError("can't save server propertie: check illegal stats ",e1);
		}
	}
}
