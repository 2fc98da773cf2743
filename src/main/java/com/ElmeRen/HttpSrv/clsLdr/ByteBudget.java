/*
 * Keeps a running byte total against a cap so callers can reserve space before holding content and
 * give it back afterwards. reserve only commits an amount that keeps the total within maxBytes,
 * and release or releaseBuffer subtract it again. Building a budget starts a daemon ReloadThread
 * bound to it, and stop interrupts that thread. attachListener walks every URL mapping of the
 * context's config with a StaleEntryListener built for this budget.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.util.ResourceEntry;

public final class ByteBudget
{
    protected int expiryMillis=10 * 60 * 1000;
	protected int maxBytes=2048000;
	private long usedBytes=0L;
	private int useCount=0;
	/**
	 * Created with this budget and started as a daemon in the constructor, so it does not keep the
	 * JVM alive; stop() interrupts it.
	 */
	final Thread cleaner=new ReloadThread( this );
	public final long getUsedBytes()
	{
        return this.usedBytes;}
	public final synchronized void release( long bytes )
	{
        this.usedBytes-=bytes;
    }
	public final void markUsed()
	{
        useCount++;
    }
	public final void setMaxBytes( int maxByteLimit )
	{
        this.maxBytes=maxByteLimit;
    }
	public final void setExpiryMillis( int expMillis )
	{
        this.expiryMillis=expMillis;
    }
	final int getExpiryMillis()
	{
        return this.expiryMillis;
    }
	/**
	 * Subtracts only when content is non-null, then clears it, so a second call for the same entry
	 * releases nothing more.
	 */
	public final synchronized void releaseBuffer( ResourceEntry entry )
	{
		if( entry.content!=null )release( entry.content.length );
        entry.content=null;
    }
	/**
	 * Check and commit happen under one lock. With usedBytes 2,000,000, asking for 50,000 gives
	 * 2,050,000 > 2,048,000, so it returns false and usedBytes is unchanged.
	 */
	public final synchronized boolean reserve( long amount )
	{
		long total=this.usedBytes+amount;
        if( total>maxBytes )return false;
        usedBytes=total;
        return true;
    }
	public ByteBudget()
	{
        cleaner.setDaemon( true );
        cleaner.start();
    }
	public final void stop()
	{
        cleaner.interrupt();
    }
	private final void attachListener( ServerContext context )
	{
		WebAppConfig config=context.getClassLoader();
		StaleEntryListener ml=new StaleEntryListener( this,config );
		config.getUrlMappings().visitAll( ml );
	}
	
	/**
	 * Static helpers that let same-package code read and set the private useCount and call the
	 * private attachListener.
	 */
	static int setUseCount(ByteBudget bb,int useCount){bb.useCount=useCount;return useCount;}
	static int getUseCount(ByteBudget bb){return bb.useCount;}
	static void attachListener(ByteBudget bb,ServerContext context){bb.attachListener(context);}
}
