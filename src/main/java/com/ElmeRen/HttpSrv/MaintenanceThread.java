package com.ElmeRen.HttpSrv;

/**
 * The Maintenance thread runs the session sweep of the servlet
 * contexts every ten minutes
 */
class MaintenanceThread extends Thread {
	public void run() {
		while (true) {
			try {
				// 600000 ms is ten minutes. The first sweep runs only after the first wait.
				Thread.sleep(600000L);
				ServletContextImpl.invalidateSessions(false);
			} catch (Exception ex) {
			}
		}
	}
}
