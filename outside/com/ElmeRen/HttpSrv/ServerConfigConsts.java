/*
 * Holds fixed server settings: default ports and schemes, the names of configuration property
 * keys, and relative paths for config files and the WAR directory. The directory constants end
 * with '/' because file names are appended to them directly.
 */
package com.ElmeRen.HttpSrv;

public final class ServerConfigConsts {

	public final static int HTTPPORT=80;
	public final static int HTTPSPORT=443;

	public final static String HTTPSCHEMESSL="https";
	public final static String HTTPSCHEMEBASIC="http";
	public final static String SERVERCONFIGDIR="config/";
	// key names
	public final static String mPropHTTPBACKLOG="HTTPBACKLOG";
	public final static String mPropHTTPSRVADDR="HTTPSRVADDR";
	public final static String mPropHOMEDIR="HOMEDIR";
	public final static String mPropSSLKeyFile="SSLKeyFile";
	public final static String mPropSSLKeyPassword="SSLKeyPassword";
	public final static String mPropPERLEXECLOC="PERLEXECLOC";
	public final static String mPropHTTPSCHEME="SCHEME";
	public final static String mPropHTTPPORT="HTTPPORT";
	public final static String mPropServerName="ServerName";
	public final static String mPropDebugMode="DEBUGMODE";
	public final static String mPropServerUserDBClassName="USERDATABASECLASS";
	public final static String mPropAllowOtherIp4Cfg="ALLOWOTHERIP4CFG";
	public final static String mPropAutoAddServletMapping="AUTOADDSERVLETMAPPING";
	public final static String mPropUseExistingJspCompiledClasses ="UseExistingJspCompiledClasses";
	public final static String mPropThreadsPoolSize ="THREADSPOOLSIZE";
	public final static String mPropInitThreadsPoolSize ="INITTHREADSPOOLSIZE";
	public final static String mPropAutoReloadServlet="SERVLETAUTORELOAD";
	public final static String mPropCheckIllegalStates="CHECKILLEGALSTATES";

	public final static int SRVSESSIONTIMEOUTDEFAULT=600;

	public final static String mPropStartServerStr   ="startServer";

	public final static String PROPJSPCOMPILERSTR="JSPCOMPILERSTR";

	/**
	 * Relative to the working directory; ContextInfoImpl creates it when missing and loads WAR
	 * tags from it.
	 */
	public final static String WARDIRECTORY="wars/";
	/**
	 * The common server properties file inside the config directory.
	 */
	static final String mSettingsCommonSrvPropFile= SERVERCONFIGDIR+"jzHttpSrv.properties";

	/**
	 * Virtual host settings file inside the same config directory.
	 */
	static final String mVHostPropFile = SERVERCONFIGDIR+ "virtualHost.properties";

	public static final String CLASSPATHTAG="CLASSPATHTAG";
}
