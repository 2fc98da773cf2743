/*
 * Reuses the servlet-list dialog to list running servers by description, with a "remove server"
 * button and an "Add Server" button that opens another dialog. Removing stops the server by that
 * description and saves the static properties. The dialog is shown only when the base constructor
 * produced a servletList.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

class ServersListDialog extends ServletListDialog {

    public  ServersListDialog(startGUI gui,Frame frame) {
        super(gui,frame, "Servers List");
        gui2= gui;
        if(super.servletList==null) return;
        showDialog();
    }

    protected void addButtons(Panel p) {
        addButton(p, "remove server");
        Button b = new Button("Add Server");
        getParent();
        b.addActionListener(new OpenDialogListener(this));
        p.add(b);
    }

    /**
     * itemText is a description from servletNames and serves as the key for stopServerByKey; a
     * failed save is reported in the log area.
     */
    protected void unloadServlet(String itemText) {
        jzHttpSrv.stopServerByKey(itemText);
        startGUI.getLogArea(gui2).append("Server "+itemText+" removed\n");
        try {
            jzHttpSrv.saveStaticProperties();
        }catch(Exception e){
            startGUI.getLogArea(gui2).append("Error save config "+e);
        }
    }

    protected Vector servletNames(){
        Vector names= new Vector();
        Enumeration e = jzHttpSrv.getServers();
        // A null enumeration yields an empty list.
        if(e!=null)while(e.hasMoreElements()){
            names.addElement(
                ((jzHttpSrv)e.nextElement()).getDescription());
        }
        return names;
    }

    private final startGUI gui2;
    static startGUI getGui(ServersListDialog d) { return d.gui2; }

}
