/*
 * Reuses worker threads. obtainThread pops the most recently released idle worker or, if none is
 * idle, creates and starts a new one, and releaseThread pushes a worker back while the idle stack
 * has room. pollLock guards the idle stack and idleCount; countLock guards the active and peak
 * counters, which obtainThread raises and releaseThread lowers. The stack's length is the clamped
 * maximum from the constructor.
 */
package com.ElmeRen.HttpSrv;

import java.net.Socket;

/**
 * Pool of worker threads with a bounded idle stack.
 */
public final class ThreadPool
{

	private final Object pollLock = new Object();
	private final Object countLock = new Object();
	private int activeCount = 0;
	private int peakCount = 0;
	private final StringSource schemeSource;
	private final HttpsWorker[] idleThreads;
	private int idleCount = 0;


	public int getActiveCount()
	{
		return activeCount;
	}


	public int getPeakCount()
	{
		return peakCount;
	}


	public ThreadPool(int maxConcurrentRequests, int initialRequests,
		StringSource schemeSource)
	{
		this.schemeSource = schemeSource;
		// A non-positive maximum becomes 1, and the initial count is capped at the maximum, so 20
		// and 50 become 20 and 20.
		if (maxConcurrentRequests <= 0)
		{
			maxConcurrentRequests = 1;
		}
		if (initialRequests > maxConcurrentRequests)
		{
			initialRequests = maxConcurrentRequests;
		}

		idleThreads = new HttpsWorker[maxConcurrentRequests];

		ServerLogger.logDebug("max thread size " + maxConcurrentRequests +
							  ":" + initialRequests);

		createThreads(initialRequests);
	}


	private void createThreads(int capacity)
	{
		int i;

		for (i = 0; i < capacity; ++i)
		{
			// Calls obtainThread and releaseThread in pairs, leaving activeCount where it started.
			releaseThread(obtainThread());
		}
	}


	private HttpsWorker takeIdleThread()
	{
		HttpsWorker t = null;

		synchronized (pollLock)
		{
			if ( (idleCount == 0))
			{
				return null;
			}

			t = idleThreads[ --idleCount];
			// Clears the popped slot so the stack keeps no reference to a worker in use.
			idleThreads[idleCount] = null; // gc friendly
		}

		return t;
	}


	private void releaseThread(HttpsWorker t)
	{
		synchronized (pollLock)
		{
			// When the stack is full the worker is not stored, but activeCount is still lowered.
			if ( (idleCount < idleThreads.length))
			{
				idleThreads[idleCount] = t;
				idleCount++;
			}
		}

		synchronized (countLock)
		{
			--activeCount;
		}
	}


	// creates a thread bound to the server's loader factory
	public final HttpsWorker2 newThread(ThreadGroup g, Runnable r,
									 String name)
	{
		return new HttpsWorker2(jzHttpSrv.getLoaderFactory(), g, r, name);
	}


	public HttpsWorker obtainThread()
	{
		HttpsWorker t = takeIdleThread();
		if (t == null)
		{
			t = new HttpsWorker(this, schemeSource, activeCount);
			t.start();
		}

		synchronized (countLock)
		{
			++activeCount;
			// peakCount only ever rises, recording the highest activeCount seen.
			if (activeCount > peakCount)
			{
				peakCount = activeCount;
			}
		}
		return t;
	}


	/**
	 * Serves a single connection on the calling thread and closes it.
	 */
	void serveSocket(Socket c, int port)
	{
		HttpsWorker t = new HttpsWorker(null, schemeSource, activeCount);
		t.serve(c, port);
		try
		{
			c.close();
		}
		catch (Exception e)
		{
		}
		if (WebApp.verbose)
		{
			System.exit(0);
		}
	}


	public void closeIdleThreads()
	{
		HttpsWorker t;

		// Halts only workers sitting on the idle stack; workers currently serving are untouched.
		while ( (t = takeIdleThread()) != null)
		{
			t.halt();
		}
	}


	public int getIdleCount()
	{
		return idleCount;
	}


	static void releaseThread(ThreadPool pool, HttpsWorker t)
	{
		pool.releaseThread(t);
	}
}
