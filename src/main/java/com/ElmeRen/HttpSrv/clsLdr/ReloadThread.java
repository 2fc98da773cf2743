/*
 * Background loop that sleeps for budget.expiryMillis and then, if the budget's use count is above
 * zero, passes every registered web app to ByteBudget.attachListener; after each pass the count is
 * reset to zero. When maxBytes is zero or below, it only resets the count. An interrupt only
 * shortens the sleep.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.WebApp;
import com.ElmeRen.HttpSrv.jzHttpSrv;

import java.util.Enumeration;

/**
 * Periodically visits all loaded web applications while resources are in use,
 * then resets the use count.
 */
class ReloadThread extends Thread {
	private final ByteBudget budget;

	ReloadThread(ByteBudget budget) {
		this.budget = budget;
	}

	
	public final void run() {
		boolean alive = true;
		while (alive) {
			try {
				Thread.sleep(budget.expiryMillis);
			} catch (InterruptedException bx) {
			}
			
			if (budget.maxBytes <= 0) {
				ByteBudget.setUseCount(budget, 0);
				continue;
			}

			if ( ByteBudget.getUseCount(budget)>0 ) {
				Enumeration names = jzHttpSrv.getLoaderNames();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					WebApp loader = jzHttpSrv.getLoader(name);
					ByteBudget.attachListener( budget, loader );				
				}
			}
			
			
			// return to 0
			ByteBudget.setUseCount( budget, 0 );
		}
	}

}
