package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.WebApp;
import com.ElmeRen.HttpSrv.jzHttpSrv;

import java.util.Enumeration;

/**
 * Periodically visits all loaded web applications while resources are in use,
 * then resets the use count.
 */
class ReloadThread extends Thread {
	private final ByteBudget config;

	ReloadThread(ByteBudget config) {
		this.config = config;
	}

	
	/**
	 * Runs until the JVM exits, because alive is never cleared; an interrupt only cuts one sleep
	 * short.
	 */
	public final void run() {
		boolean alive = true;
		while (alive) {
			try {
				Thread.sleep(config.expiryMillis);
			} catch (InterruptedException bx) {
			}
			
			// With no positive byte limit no listener is attached, and only the count is reset.
			if (config.maxBytes <= 0) {
				ByteBudget.setUseCount(config, 0);
				continue;
			}

			// Loaders are visited only when something was used during the last interval.
			if ( ByteBudget.getUseCount(config)>0 ) {
				Enumeration names = jzHttpSrv.getLoaderNames();
				while (names.hasMoreElements()) {
					String lnk = (String) names.nextElement();
					WebApp loader = jzHttpSrv.getLoader(lnk);
					ByteBudget.attachListener( config, loader );				
				}
			}
			
			
			// return to 0
			ByteBudget.setUseCount( config, 0 );
		}
	}

}
