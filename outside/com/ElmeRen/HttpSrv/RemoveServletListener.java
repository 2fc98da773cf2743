/*
 * Removes each selected servlet name from the dialog's list and then unloads it by name; an
 * exception for one name is ignored, so the remaining selections are still processed.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveServletListener implements ActionListener {
    private final ServletListDialog dialog;

    RemoveServletListener(ServletListDialog sld) {
        dialog = sld;
    }

    public void actionPerformed(ActionEvent e) {
        String s[] = dialog.lst.getSelectedItems();
        if (s == null) return;
        for (int i = 0; i < s.length; i++) {
            try {
                dialog.lst.remove(s[ i]);
                dialog.unloadServletByName(s[ i]);
            } catch (
                Exception ignored) {
            }
        }
    }
}
