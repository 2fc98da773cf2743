/*
 * Plain holder of four public string fields, each null until assigned.
 */
package com.ElmeRen.HttpSrv.clsLdr;

/**
 * Holds four string values.
 */

public class ConfigEntry  {
	public ConfigEntry() {
		super();
	}

	public String authMethod;

	public String loginPage;
	
	public String errorPage;
	
	public String realmName;
	
}
