/*
 * Keeps one NamingContext for the JVM by caching it in the system properties under CONTEXT_KEY,
 * with its backing Hashtable under TABLE_KEY. The first call while nothing is cached builds both,
 * and later calls return the cached context until jndiStarter.execute removes it.
 */
package com.ElmeRen.j2ee.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class myContextFactory implements InitialContextFactory {
    private NamingContext initialContext = null;
    static final String TABLE_KEY = "com.ElmeRen.jndi.INITCTXTBL";
    static final String CONTEXT_KEY = "com.ElmeRen.jndi.INITCTX";

    public Context getInitialContext(Hashtable environment) {
        Hashtable properties = System.getProperties();
        // The environment argument is used only when a new context has to be built.
        this.initialContext = (NamingContext)properties.get(CONTEXT_KEY);
        if (this.initialContext == null) {
            Hashtable table = new Hashtable();
            // The binding table is stored separately so jndiStarter.execute can clear it.
            properties.put(TABLE_KEY, table);
            this.initialContext = new NamingContext(environment, "initial context", table);
            properties.put(CONTEXT_KEY, this.initialContext);
        }

        return this.initialContext;
    }
}
