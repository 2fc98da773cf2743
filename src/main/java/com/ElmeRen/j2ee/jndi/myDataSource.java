/*
 * A DataSource whose driver class name, JDBC URL (driverName), user and password are set as bean
 * properties by jndiStarter. getConnection builds a key from these settings and the credentials,
 * then asks the owner for the matching ConnectionPool. It returns a free pooled connection if
 * there is one, or else loads the driver, opens a new connection through DriverManager and wraps
 * it in a PooledConnection tied to that pool. Timeout and log-writer settings are global
 * DriverManager state, shared by every data source.
 */
package com.ElmeRen.j2ee.jndi;

import com.ElmeRen.HttpSrv.ServerLogger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

final class myDataSource implements DataSource {
    private String driverClassName;
    private String driverName;
    private String user;
    private String password;
    private final jndiStarter owner;

    myDataSource(jndiStarter owner) {
     this.owner = owner;
     this.driverClassName = null;
     this.driverName = null;
     this.user = null;
     this.password = null;
    }

    public void setLoginTimeout(int seconds) {
     DriverManager.setLoginTimeout(seconds);
    }

    public void setLogWriter(PrintWriter writer) {
     DriverManager.setLogWriter(writer);
    }

    public int getLoginTimeout() {
     return DriverManager.getLoginTimeout();
    }

    public PrintWriter getLogWriter() {
     return DriverManager.getLogWriter();
    }

    /**
     * Failures while loading the driver or connecting are logged and yield null instead of an
     * exception, so callers must check the result.
     */
    public Connection getConnection(String userName, String userPassword) {
     StringBuffer key = new StringBuffer();
     // Example: driver a.Driver, URL jdbc:a:db, user sa and no password give the key
     // a.Driver:jdbc:a:dbnm=sa, so different credentials map to different pools.
     key.append(this.driverClassName).append(":").append(this.driverName);
     if (userName != null) {
        key.append("nm=").append(userName);
     }

     if (userPassword != null) {
        key.append("pw=").append(userPassword);
     }

     ConnectionPool pool = this.owner.getPool(key.toString());
     PooledConnection connection = pool.getFreeConnection();
     if (connection == null) {
        try {
            Class driverClass;
            // The owner's captured loader is tried first, with Class.forName as the fallback when
            // it cannot find the class.
            try {
               driverClass = jndiStarter.getClassLoader(this.owner).loadClass(this.driverClassName);
            } catch (ClassNotFoundException notFound) {
               driverClass = null;
            }
            if (driverClass == null) {
               driverClass = Class.forName(this.driverClassName);
            }

            if (driverClass == null) {
               throw new Exception("can't find driver " + this.driverClassName);
            }

            // Instantiating the driver runs its static initializer, which registers it with
            // DriverManager before the URL is looked up.
            driverClass.newInstance();
            Connection rawConnection;
            // With no user name only the URL is passed, and userPassword is ignored.
            if (userName != null) {
               rawConnection = DriverManager.getConnection(this.driverName, userName, userPassword);
            } else {
               rawConnection = DriverManager.getConnection(this.driverName);
            }

            connection = new PooledConnection(rawConnection, pool);
        } catch (Exception e) {
            ServerLogger.logError("can't get connection " + this.driverName + ":" + userName, e);
        }
     }

     return connection;
    }

    /**
     * Uses the credentials set through setUser and setPassword; if both are null, the connection
     * is opened with the URL alone.
     */
    public Connection getConnection() {
     return this.getConnection(this.user, this.password);
    }

    public void setUser(String user) {
     this.user = user;
    }

    public void setPassword(String password) {
     this.password = password;
    }

    public void setDriverClassName(String driverClassName) {
     this.driverClassName = driverClassName;
    }

    public void setDriverName(String driverName) {
     this.driverName = driverName;
    }

    /**
     * Logging goes through DriverManager, not java.util.logging.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
     throw new SQLFeatureNotSupportedException("logging goes through DriverManager");
    }

    /**
     * Unwraps only to types this object itself implements, since there is no wrapped delegate.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
     if (iface.isInstance(this)) {
        return iface.cast(this);
     }
     throw new SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
     return iface.isInstance(this);
    }
}
