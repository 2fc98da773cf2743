/*
 * Abstract AWT dialog whose subclasses supply the names to show and the unload action. showDialog
 * fills the list, starts a PollingThread for this dialog, lays out the list above a row of buttons
 * and then shows the dialog modally. refreshList rebuilds the list from servletNames. The enabled
 * flag is read and set only through the static helpers.
 */
package com.ElmeRen.HttpSrv;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Modal dialog listing servlet names, with buttons acting on the selection.
 */
abstract class ServletListDialog extends Dialog
{
	List servletList;
	private boolean enabled;
	private int knownCount;
	private final startGUI gui;


	protected abstract void unloadServlet(String servletName);


	public ServletListDialog(startGUI gui, Frame parent, String title)
	{
		super(parent, title);

		this.gui = gui;
		// Ten visible rows, with multiple selection allowed.
		servletList = new List(10, true);
		enabled = true;
		knownCount = 0;
	}


	protected void addButtons(Panel buttons)
	{
		addButton(buttons, "Unload Selected Servlet");
	}


	final void addButton(Panel buttons, String name)
	{
		Button button = new Button(name);
		// Each button gets its own RemoveSelectedListener bound to this dialog, whatever its
		// label.
		button.addActionListener(new RemoveSelectedListener(this));
		buttons.add(button);
	}


	protected void showDialog()
	{
		refreshList();

		// poll for changes to the servlet list
		(new PollingThread(this)).start();

		final ServletListDialog self = this;
		setLayout(new BorderLayout());
		setSize(250, 200);
		add(servletList, BorderLayout.CENTER);
		Panel buttons = new Panel();
		addButtons(buttons);
		add(buttons, BorderLayout.SOUTH);

		addWindowListener(new DialogCloseListener(this, self));
		setModal(true);
		// setVisible on a modal dialog blocks until the dialog closes, so the list, buttons and
		// listener must all be added before it.
		setVisible(true);
	}


	protected abstract Vector servletNames();


	// rebuilds the list only when the number of names has changed
	public void refreshList()
	{
		Vector servletNames = servletNames();
		// A null result leaves the list as it is.
		if (servletNames != null)
		{
			if (servletNames.size() == knownCount)
			{
				return;
			}
			knownCount = servletNames.size();

			servletList.removeAll();

			for (Enumeration e = servletNames.elements(); e.hasMoreElements(); )
			{
				String name = (String) e.nextElement();
				servletList.add(name); //add to list
			}
		}
	}


	static boolean isEnabled(ServletListDialog f)
	{
		return f.enabled;
	}


	static boolean setEnabled(ServletListDialog f, boolean value)
	{
		f.enabled = value;
		return value;
	}
}
