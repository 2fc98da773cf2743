/*
 * Menu handler that flips jzHttpSrv.forceUnicode on each item event, updates its checkbox and
 * saves the static server properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class ForceUnicodeToggleListener implements ItemListener {
	private final CheckboxMenuItem cbmi;
	private final startGUI gui;
	ForceUnicodeToggleListener(startGUI gui, CheckboxMenuItem cbmi) {
		this.gui = gui;
		this.cbmi=cbmi;
	}
	public void itemStateChanged(ItemEvent e) {
		jzHttpSrv.forceUnicode=!jzHttpSrv.forceUnicode;
		cbmi.setState(!jzHttpSrv.forceUnicode);
		try {
			jzHttpSrv.saveStaticProperties();
		} catch (IOException e1) {
			ServerLogger.logError("can't save server propertie: ForceUnicode ",e1);
		}
	}
}
