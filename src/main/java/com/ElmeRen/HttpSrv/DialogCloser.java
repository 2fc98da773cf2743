package com.ElmeRen.HttpSrv;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes the given dialog when its window is closed.
 */
class DialogCloser extends WindowAdapter
{
	private final Dialog d;
	private final AddServerDialog frame;


	DialogCloser(AddServerDialog frame, Dialog d)
	{
		this.frame = frame;
		this.d = d;
	}


	/**
	 * Only dialog d is disposed; frame is not touched.
	 */
	public void windowClosing(WindowEvent we)
	{
		d.dispose();
	}
}
