/*
 * Builds a listening socket for the given port, backlog and bind address from a factory chosen by
 * scheme. Only the exact, case-sensitive string "https" selects TLS. For it, a JKS keystore is
 * loaded from keyFile, its keys are unlocked with the same password as the store, and a TLS
 * context built from SunX509 key managers supplies the factory. Any other scheme gets the JDK's
 * default plain factory.
 */
package com.ElmeRen.HttpSrv;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Creates plain or TLS server sockets depending on the scheme.
 */
public final class ServerSockets
{
	public static ServerSocket createServerSocket(int serverPort,
		String scheme, String keyFile,
		String keyPassword, int backlog, InetAddress addr)
		throws Exception
	{
		ServerSocketFactory fac =
			createSocketFactory(scheme, keyFile, keyPassword);
		// A null addr accepts connections on all local addresses.
		ServerSocket ss = fac.createServerSocket(serverPort, backlog, addr);
		return ss;
	}


	private static ServerSocketFactory createSocketFactory(String scheme,
		String keyFile,
		String keyPassword)
		throws ClassNotFoundException, InstantiationException,
		IllegalAccessException, IOException,
		NoSuchAlgorithmException, KeyStoreException,
		CertificateException, KeyManagementException,
		UnrecoverableKeyException
	{
		ServerSocketFactory socketFac;
		if (scheme.equals("https"))
		{
			// Using sun SSL implementation (built into the JDK as provider SunJSSE)
			Security.addProvider(Security.getProvider("SunJSSE"));

			try
			{
				KeyStore ks = KeyStore.getInstance("JKS");
				// keyPassword must be non-null for https; it unlocks both the store and the keys.
				char[] passphrase = keyPassword.toCharArray();
				FileInputStream keyIn = new FileInputStream(keyFile);
				try
				{
					ks.load(keyIn, passphrase);
				}
				finally
				{
					// Closed in finally so a failed load does not leave the file open.
					keyIn.close();
				}

				KeyManagerFactory kmf =
					KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, passphrase);

				SSLContext ctx = SSLContext.getInstance("TLS");
				// Null trust managers and a null random source let the JDK fall back to its
				// default implementations.
				ctx.init(kmf.getKeyManagers(), null, null);
				socketFac = ctx.getServerSocketFactory();
			}
			catch (IOException ex)
			{
				throw ex;
			}
		}
		else
		{
			socketFac = ServerSocketFactory.getDefault();
		}

		return socketFac;
	}
}
