/*
 * Builds a modal AWT dialog that asks for the settings of a new server: a required port, an
 * optional proxy port, a local IP address, an SSL flag, an SSL key file and its password. The
 * separate listener objects each receive this dialog and read its fields through the static
 * accessors at the end of the class. Because the dialog is modal and shown at the end of the
 * constructor, the constructor does not return until the dialog is hidden or disposed.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.net.InetAddress;

final class AddServerDialog extends Dialog {
  private final ServersListDialog owner;
  private final TextField portField;
  private final TextField proxyPortField;
  private final Choice ipChoice;
  private final Checkbox sslCheckbox;
  private final TextField sslKeyFileField;
  private final TextField sslPasswordField;
  private final Button createButton;

  public AddServerDialog(ServersListDialog ui, Frame main) {
    super(main, "Add Server");
    this.owner = ui;
    portField = new TextField(10);
    proxyPortField = new TextField(10);
    ipChoice = new Choice();
    sslCheckbox = new Checkbox("check if server is SSL");
    sslKeyFileField = new TextField();
    sslPasswordField = new TextField();
    createButton = new Button("Create");
    final AddServerDialog myDlg = this;
    // Seven rows of two cells, filled row by row in the order of the add calls below; the fourteen
    // components fill the grid exactly, so adding a field means changing the row count.
    setLayout(new GridLayout(7, 2));
    add(new Label("port (Required)"));
    add(portField);
    add(new Label("Proxy Port (ajp or linux port redirect only)"));
    add(proxyPortField);
    add(new Label("IP address (leave empty for all)"));
    // The empty first item is the initial selection and stands for "all addresses", as the label
    // says.
    ipChoice.add("");
    try {
      // Lists every address the local host name resolves to; if resolution fails the error is only
      // logged and the empty item stays the only choice.
      InetAddress ips[] = InetAddress.getAllByName(java.net.InetAddress
              .getLocalHost().getHostName());
      for (int i = 0; i < ips.length; i++) {
        ipChoice.add(ips[i].getHostAddress());
      }
    } catch (Exception ex) {
      ServerLogger.logServer("exception getting all ips: " + ex);
    }
    add(ipChoice);
    add(new Label("SSL"));
    add(sslCheckbox);
    Button sslDirSelect = new Button("Select SSL Key File");
    add(sslDirSelect);
    add(sslKeyFileField);
    sslDirSelect.addActionListener(new SslFileListener(this, ui));
    add(new Label("SSL Key File Password"));
    add(sslPasswordField);
    add(new Label("Create server"));
    add(createButton);
    ButtonToggler sslDirToggler = new ButtonToggler(this, sslDirSelect);
    // Turns the SSL controls off through the toggler before the checkbox listener is attached.
    sslDirToggler.setSslFieldsEnabled(false);
    sslCheckbox.addItemListener(new SslCheckListener(this, sslDirToggler, ui));
    createButton.addActionListener(new StartServerListener(this, ui, myDlg));
    addWindowListener(new DialogCloser(this, myDlg));
    // Modality must be set before the dialog is shown; setVisible then blocks this constructor
    // until the dialog closes.
    setModal(true);
    pack();
    setVisible(true);
  }

  /**
   * These static accessors let the listener classes reach the private fields of a given dialog.
   */
  static ServersListDialog getOwner(AddServerDialog d) {
    return d.owner;
  }

  static TextField getSslKeyFileField(AddServerDialog d) {
    return d.sslKeyFileField;
  }

  static TextField getSslPasswordField(AddServerDialog d) {
    return d.sslPasswordField;
  }

  static Checkbox getSslCheckbox(AddServerDialog d) {
    return d.sslCheckbox;
  }

  static Choice getIpChoice(AddServerDialog d) {
    return d.ipChoice;
  }

  static TextField getPortField(AddServerDialog d) {
    return d.portField;
  }

  static TextField getProxyPortField(AddServerDialog d) {
    return d.proxyPortField;
  }
}
