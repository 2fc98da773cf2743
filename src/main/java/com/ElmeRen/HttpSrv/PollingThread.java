/*
 * Refreshes the servlet list dialog about every 300 ms until its enabled flag is cleared. Any
 * exception, including an interrupt, ends the thread quietly.
 */
package com.ElmeRen.HttpSrv;

class PollingThread extends Thread {

  private final ServletListDialog serverList;

  public void run() {
    try {
      while (ServletListDialog.isEnabled(serverList)) {
        sleep(300L);
        serverList.refreshList();
      }
    } catch (Exception ex) { /* ignore */
    }
  }
  PollingThread(ServletListDialog listDialog) {
    serverList = listDialog;
  }
}
