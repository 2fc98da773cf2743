/*
 * Menu handler that flips JspServletLoader.enabled on each item event, sets its checkbox from the
 * new value and saves the static server properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import com.ElmeRen.jspCompiler.JspServletLoader;

class DynIncStaticToggleListener implements ItemListener {
	private final CheckboxMenuItem cbmi;
	private final startGUI gui;
	DynIncStaticToggleListener(startGUI gui, CheckboxMenuItem cbmi) {
		this.gui = gui;
		this.cbmi=cbmi;
	}
	public void itemStateChanged(ItemEvent e) {
		// The event's own state is ignored; the flag is simply negated.
		JspServletLoader.enabled=!JspServletLoader.enabled;
		cbmi.setState( JspServletLoader.enabled );
		try {
			jzHttpSrv.saveStaticProperties();
		} catch (IOException e1) {
			ServerLogger.logError("can't save server propertie: PROPSupportDynIncOfStaticPages ",e1);
		}
	}
}
