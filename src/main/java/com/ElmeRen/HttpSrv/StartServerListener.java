/*
 * Handles the add-server dialog's start action. It reads the bind address, port, optional proxy
 * port and SSL settings, creates a jzHttpSrv and starts it, then closes the dialog and saves the
 * static properties. Any exception along the way is logged and shown in a non-modal error dialog,
 * and the add-server dialog stays open.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Dialog;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts a new server from the values entered in the add-server dialog.
 */
class StartServerListener implements ActionListener
{
	private final ServersListDialog frame;
	private final Dialog d;
	private final AddServerDialog config;


	StartServerListener(AddServerDialog config,
		ServersListDialog frame, Dialog d)
	{
		this.config = config;
		this.frame = frame;
		this.d = d;
	}


	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			String bindAddr = AddServerDialog.getIpChoice(config).getSelectedItem().trim();
			// A blank selection becomes null, which is passed on as the bind address.
			if (bindAddr.equals(""))
			{
				bindAddr = null;
			}

			int port;
			try
			{
				port = Integer.parseInt(AddServerDialog.getPortField(config).
										 getText());
			}
			catch (Exception e)
			{
				// Replaces the parse error with one that quotes the entered text, for example
				// "abc".
				NumberFormatException ee = new NumberFormatException(
					"Can't conver port " + AddServerDialog.getPortField(config).getText() +
					" to number");
				throw ee;
			}

			// optional proxy port, defaults to the listening port
			String proxyPortS = AddServerDialog.getProxyPortField(config).getText().trim();
			// Example: port 8080 with a blank proxy field gives proxyPort 8080, and "8000" in the
			// field gives 8000.
			int proxyPort = port;
			try
			{
				if (proxyPortS.length() > 0)
				{
					proxyPort = Integer.parseInt(proxyPortS);
				}

			}
			catch (Exception e)
			{
				NumberFormatException ee = new NumberFormatException(
										 "Can't conver proxyport " +
										 proxyPortS +
										 " to number");
				throw ee;
			}

			boolean ssl = AddServerDialog.getSslCheckbox(config).getState();
			jzHttpSrv sv;
			if (ssl)
			{
				// HTTPS passes the key file and password text; plain HTTP passes null for both.
				sv = new jzHttpSrv(bindAddr, port, proxyPort, 5, "https",
									AddServerDialog.getSslKeyFileField(config).getText(),
									AddServerDialog.getSslPasswordField(config).getText());
			}
			else
			{
				sv = new jzHttpSrv(bindAddr, port, proxyPort, 5, "http",
									null, null);
			}
			sv.start();
			// Reached only if the server starts without throwing, so a failed start keeps the
			// dialog open and saves nothing.
			d.dispose();
			jzHttpSrv.saveStaticProperties();
		}
		catch (Exception ee)
		{
			ServerLogger.logError("error start server ", ee);
			Dialog d1 = new Dialog(startGUI.getFrame(ServersListDialog.getGui(AddServerDialog.getOwner(config))),
									"Error start server", false);
			d1.addWindowListener(new DialogCloser2(this, d1));
			d1.add(new TextField("Error start server: " + ee));
			d1.pack();
			d1.setVisible(true);
		}
	}
}
