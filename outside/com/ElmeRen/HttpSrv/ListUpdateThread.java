/*
 * Background thread that calls updateList every 300 ms while the dialog's running flag is set; an
 * exception ends the loop, and on both paths the thread logs that the dialog was disposed.
 */
package com.ElmeRen.HttpSrv;

class ListUpdateThread extends Thread {
    private final ServletListDialog listDialog;
    ListUpdateThread(ServletListDialog d) {
        listDialog = d;
    }

    public void run() {
        // refresh the list until the dialog is closed
        try {
            while (ServletListDialog.isRunning(listDialog)) {
                sleep(300);
                listDialog.updateList();
            }
        } catch (Exception ignored) {}
        jzHttpSrv.debugLog("dialog disposed");
    }
}
