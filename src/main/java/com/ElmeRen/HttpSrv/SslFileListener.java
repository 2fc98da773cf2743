/*
 * Opens a load-mode file chooser over the main GUI frame, reached through the add-server dialog's
 * owner, and writes the chosen directory plus file name into the SSL key file field. Cancelling
 * returns a null file and leaves the field unchanged.
 */
package com.ElmeRen.HttpSrv;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Lets the user pick the SSL key file.
 */
class SslFileListener implements ActionListener
{
	private final ServersListDialog frame;
	private final AddServerDialog config;


	SslFileListener(AddServerDialog config, ServersListDialog frame)
	{
		this.config = config;
		this.frame = frame;
	}


	public void actionPerformed(ActionEvent ae)
	{
		FileDialog fd = new FileDialog(startGUI.getFrame(ServersListDialog.getGui(
			AddServerDialog.getOwner(config))),
										"get SSL File", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() != null)
		{
			AddServerDialog.getSslKeyFileField(config).setText(fd.getDirectory() + fd.getFile());
		}
	}
}
