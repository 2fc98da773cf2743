/*
 * Menu handler for LoaderSettings.wrapJspException. On each item event it flips that static
 * setting, makes its checkbox match the new value and persists the setting with the other static
 * server properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;

class JspLineNumberToggleListener implements ItemListener {
	private final CheckboxMenuItem cbmi;
	private final startGUI gui;
	JspLineNumberToggleListener(startGUI gui, CheckboxMenuItem cbmi) {
		this.gui = gui;
		this.cbmi=cbmi;
	}
	public void itemStateChanged(ItemEvent e) {
		// Flips the wrapJspException setting, sets the checkbox from the new value, then saves all
		// static properties.
		LoaderSettings.wrapJspException=!LoaderSettings.wrapJspException;
		cbmi.setState(LoaderSettings.wrapJspException);
		try {
			jzHttpSrv.saveStaticProperties();
		} catch (IOException e1) {
			ServerLogger.logError("can't save Allow jsp line number in jsp exception ",e1);
		}
	}
}
