/*
 * Removes every selected name from the servlet list dialog and unloads the matching servlet.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveSelectedListener implements ActionListener {

  private final ServletListDialog serverList;

  public void actionPerformed(ActionEvent event) {
    String selectedItems[] = serverList.servletList.getSelectedItems();
    if (selectedItems != null) {
      for (int i = 0; i < selectedItems.length; i++) {
        try {
          // Each name has its own try block, so a failure on one name still lets the rest be
          // processed. List removal runs before unloading, so an entry is gone even if its unload
          // throws.
          serverList.servletList.remove(selectedItems[i]);
          serverList.unloadServlet(selectedItems[i]);
        } catch (Exception ex) { /* ignore */
        }
      }

    }
  }
  RemoveSelectedListener(ServletListDialog listDialog) {
    serverList = listDialog;
  }
}
