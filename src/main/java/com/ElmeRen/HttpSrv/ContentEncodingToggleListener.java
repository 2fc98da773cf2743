/*
 * Menu handler that flips jzHttpSrv.useContentEncoding on each item event, shows the new value in
 * its checkbox and saves the static server properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class ContentEncodingToggleListener implements ItemListener {
	private final CheckboxMenuItem cbmi;
	private final startGUI gui;
	ContentEncodingToggleListener(startGUI gui, CheckboxMenuItem cbmi) {
		this.gui = gui;
		this.cbmi=cbmi;
	}
	public void itemStateChanged(ItemEvent e) {
		// The flag is negated instead of read from the event, so the next line sets the checkbox
		// from the flag to keep both in step.
		jzHttpSrv.useContentEncoding=!jzHttpSrv.useContentEncoding;
		cbmi.setState(jzHttpSrv.useContentEncoding);
		try {
			jzHttpSrv.saveStaticProperties();
		} catch (IOException e1) {
			ServerLogger.logError("can't save server propertie: UseContentEncodingOnUrls",e1);
		}
	}
}
