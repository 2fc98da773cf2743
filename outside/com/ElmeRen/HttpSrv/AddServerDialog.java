/*
 * Modal dialog that collects the settings for a new server: port, listening address, SSL flag, and
 * the key file and password used for SSL. The constructor lays out seven rows of label and field
 * in a 7 by 2 grid, and hands the dialog to CreateServerListener for the Create button and to
 * AddServerWindowListener for closing. Because the dialog is modal and shown at the end of the
 * constructor, the constructor does not return until the dialog is closed.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

final class AddServerDialog extends Dialog{
	final TextField portField;
	final Choice ipChoice;
	final Checkbox sslCheckbox;
	final TextField keyFileField;
	final TextField keyPasswordField;
	private final Button createButton;
	final ServerListDialog owner;

	public AddServerDialog(ServerListDialog owner,Frame frame) {
		super(frame, "Add Server");
		this.owner=owner;
		portField = new TextField(10);
		ipChoice = new Choice();
		sslCheckbox = new Checkbox("check if server is SSL");
		keyFileField = new TextField();
		keyPasswordField = new TextField();
		createButton = new Button("Create");

		final AddServerDialog d = this;
		setLayout(new GridLayout(7, 2));
		add(new Label("port (Required)"));
		add(portField);

		add(new Label("IP address (leave empty for all)"));
		// empty entry means listening on all addresses
		ipChoice.add("");
		try {
			// Lists the addresses found for the local host's name; if the lookup fails, only
			// the empty entry is offered and the error goes to the status log.
			InetAddress[] ips = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < ips.length; i++) {
				ipChoice.add(ips[i].getHostAddress());
			}
		} catch (Exception ignored) {
			jzHttpSrv.statusLog("exception getting all ips: "+ignored);
		}
		add(ipChoice);

		add(new Label("SSL"));
		add(sslCheckbox);

		Button button;
		add(new Label("Fields below only for SSL servers"));
		add(new Label(""));
		add(button = new Button("Select SSL Key File"));
		button.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				FileDialog fd = new FileDialog(ServerListDialog.getGui(owner).frame, "get SSL File", FileDialog.LOAD);
				fd.show();
				// A cancelled file dialog gives a null file, which leaves the key path unchanged;
				// otherwise the path is the directory followed by the file name.
				if (fd.getFile() != null) {
					keyFileField.setText(fd.getDirectory() + fd.getFile());
				}
			}
		});
		add(keyFileField);

		add(new Label("SSL Key File Password"));
		add(keyPasswordField);

		add(new Label("Create server"));
		add(createButton);
		createButton.addActionListener(new CreateServerListener(this,d));

		addWindowListener(new AddServerWindowListener(this,d));
		setModal(true);
		pack();
		show();
	}
}
