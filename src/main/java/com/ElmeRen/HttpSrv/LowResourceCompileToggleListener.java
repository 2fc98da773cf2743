/*
 * Menu handler that flips JspCompiler.lowResourceCompile. When that flag is true, external JSP
 * compiles read the compiler output in the calling thread rather than a worker thread. It sets its
 * checkbox from the new value and saves the static properties.
 */
package com.ElmeRen.HttpSrv;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

class LowResourceCompileToggleListener implements ItemListener {
	private final CheckboxMenuItem cbmi;
	private final startGUI gui;
	LowResourceCompileToggleListener(startGUI gui, CheckboxMenuItem cbmi) {
		this.gui = gui;
		this.cbmi=cbmi;
	}
	public void itemStateChanged(ItemEvent e) {
		JspCompiler.lowResourceCompile=!JspCompiler.lowResourceCompile;
		cbmi.setState(JspCompiler.lowResourceCompile);
		try {
			jzHttpSrv.saveStaticProperties();
		} catch (IOException e1) {
			ServerLogger.logError("can't save server propertie: LOWRESOURCECOMPILE ",e1);
		}
	}
}
