package com.ElmeRen.j2ee.jndi;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Idle JDBC connections for one driver, URL and user. A closed PooledConnection comes back here
 * and is handed out again by getFreeConnection; at most maxFree are kept, others are really
 * closed. After closeAll every returned connection is really closed.
 */
public final class ConnectionPool {
    private final Vector free = new Vector();
    private final int maxFree;
    private boolean closed = false;

    /**
     * @param owner the starter whose pool table holds this pool
     * @param maxFree how many idle connections are kept
     */
    public ConnectionPool(jndiStarter owner, int maxFree) {
        this.maxFree = maxFree;
    }

    /**
     * An idle connection whose database link is still open, or null when there is none.
     */
    public synchronized PooledConnection getFreeConnection() {
        while (free.size() > 0) {
            PooledConnection connection = (PooledConnection) free.lastElement();
            free.removeElementAt(free.size() - 1);
            if (connection.reopen()) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Called by PooledConnection.close.
     */
    synchronized void release(PooledConnection connection) throws SQLException {
        if (closed || free.size() >= maxFree) {
            connection.closeConnection();
        } else {
            free.addElement(connection);
        }
    }

    /**
     * Closes the idle connections; connections still in use are closed when they come back.
     */
    public synchronized void closeAll() {
        closed = true;
        for (int i = 0; i < free.size(); i++) {
            try {
                ((PooledConnection) free.elementAt(i)).closeConnection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        free.removeAllElements();
    }
}
