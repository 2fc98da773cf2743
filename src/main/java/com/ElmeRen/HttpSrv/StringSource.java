/*
 * Anything that can report its name as a String.
 */
package com.ElmeRen.HttpSrv;

public interface StringSource{
    public String getName();
}
