/*
 * Extends a named table with a fixed location, an index that is -1 until set, and an array of
 * names that grows and shrinks one slot at a time.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import java.util.Hashtable;

public final class NamedTableEntry extends NamedTable
{

	private final String location;


	private String names[];
	private int index=-1; 
	public void setIndex(int i){index=i;} 
	public int getIndex(){return index;}
	public NamedTableEntry( String name, String location, Hashtable table )
	{
		super( name,table );
		this.location=location;
    }
	public String getLocation() 
	{
        return location;
    }
	/**
	 * The array stays null until the first call, then is copied into an array one slot longer each
	 * time. Duplicates are kept.
	 */
	public void addName( String newName )
	{
		if( this.names==null ) this.names =new String[1];
		else
		{
			String temp[]=new String[this.names.length + 1];
			System.arraycopy( this.names,0,temp,0,this.names.length );
			this.names =temp;
		}
		this.names[this.names.length - 1]=newName; 
	}
	/**
	 * Needs names to be non-null. It builds an array one shorter and drops only the first match.
	 * For {a,b,c}, removing "b" gives {a,c}. When no name matches, it returns when i reaches the
	 * shorter length and leaves names unchanged.
	 */
	public void removeName( String name )
	{
		String temp[] =new String[this.names.length - 1];
		for( int i=0; i<this.names.length; i++ )
			if( this.names[i].equals( name ) )
			{
				for( ++i; i!=this.names.length; i++ ) temp[i - 1]=this.names[i]; 
				this.names =temp;
				return;
			}
			else if( i==temp.length ) return;
			else temp[i]=this.names[i];
		this.names =temp;
    }
	/**
	 * Returns the internal array itself, or null if no name was ever added.
	 */
	public String[] getNames()
	{
        return names;
    }
}
