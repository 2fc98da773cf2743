/*
 * Reacts to any change of the SSL checkbox by reading its current state from the add-server dialog
 * and enabling or disabling the SSL fields through the toggler.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes the state of the SSL checkbox on to the toggler.
 */
class SslCheckListener implements ItemListener
{
	private final ButtonToggler toggle;
	private final ServersListDialog frame;
	private final AddServerDialog config;


	SslCheckListener(AddServerDialog config, ButtonToggler toggle, ServersListDialog frame)
	{
		this.config = config;
		this.toggle = toggle;
		this.frame = frame;
	}


	public void itemStateChanged(ItemEvent evt)
	{
		toggle.setSslFieldsEnabled(AddServerDialog.getSslCheckbox(config).getState());
	}
}
