/*
 * Holds the default ports, scheme names and configuration property keys, and works out where the
 * configuration files live. The static initializer takes the directory from the configDir system
 * property, or config/ when it is unset. It sets CONFIG_DIR first and then builds PROPERTIES_FILE
 * and VIRTUAL_HOST_FILE from it.
 */
package com.ElmeRen.HttpSrv;

/**
 * Configuration defaults, property keys and config file locations.
 */
public final class ServerConfig
{
	public final static int DEFAULT_HTTP_PORT = 80;

	public final static int DEFAULT_HTTPS_PORT = 443;

	public final static String HTTPS_SCHEME = "https";

	public final static String HTTP_SCHEME = "http";

	/**
	 * Not final, but only the static initializer assigns it here.
	 */
	public static String CONFIG_DIR;


	public final static String HTTP_BACKLOG_PROPERTY = "HTTPBACKLOG";

	public final static String BIND_ADDRESS_PROPERTY = "HTTPSRVADDR";

	public final static String HOME_DIR_PROPERTY = "HOMEDIR";
	public final static String SSL_KEY_FILE_PROPERTY = "SSLKeyFile";

	public final static String SSL_KEY_PASSWORD_PROPERTY = "SSLKeyPassword";

	public final static String PERL_EXEC_LOC_PROPERTY = "PERLEXECLOC";
	public final static String SCHEME_PROPERTY = "SCHEME";
	public final static String HTTP_PORT_PROPERTY = "HTTPPORT";
	public final static String SERVER_NAME_PROPERTY = "ServerName";
	
	public final static String DEBUG_MODE_PROPERTY = "DEBUGMODE";
	public final static String USER_DATABASE_CLASS_PROPERTY = "USERDATABASECLASS";

	public final static String ALLOW_OTHER_IP4_CFG_PROPERTY = "ALLOWOTHERIP4CFG";

	public final static String PRE_LOAD_WARS_PROPERTY = "PreLoadWars";

	public final static String AUTO_ADD_SERVLET_MAPPING_PROPERTY = "AUTOADDSERVLETMAPPING";
	public final static String ALLOW_CLS_ONLY_JSP_PROPERTY = "ALLOWCLSONLYJSP";
	public final static String USE_EXISTING_JSP_COMPILED_CLASSES_PROPERTY = "UseExistingJspCompiledClasses";

	public final static String THREAD_POOL_SIZE_PROPERTY = "THREADSPOOLSIZE";
	
	public final static String INIT_THREAD_POOL_SIZE_PROPERTY = "INITTHREADSPOOLSIZE";

	public final static String SERVLET_AUTO_RELOAD_PROPERTY = "SERVLETAUTORELOAD";
	public final static String JSP_BEAN_AUTO_RELOAD_PROPERTY = "JSPBEANAUTORELOAD";
	public final static String CHECK_ILLEGAL_STATES_PROPERTY = "CHECKILLEGALSTATES";

	public final static String PROP_LOG_HTTP_MSG_PROPERTY = "PropLogHttpMsg";
	public final static String PROP_LOG_ERROR_MSG_PROPERTY ="PropLogErrorMsg";
	public static final int DEFAULT_POOL_SIZE = 20;
	public static final String START_SERVER_ACTION = "startServer";
	public final static String JSP_COMPILER_PROPERTY = "JSPCOMPILERSTR";
	/**
	 * Relative directory name with a trailing slash, so names can be appended directly.
	 */
	public final static String WARS_DIR = "wars/";
	/**
	 * Final but assigned in the static initializer, because they depend on CONFIG_DIR.
	 */
	final static String PROPERTIES_FILE;
	final static String VIRTUAL_HOST_FILE;
	public final static String CLASSPATH_TAG_PROPERTY = "CLASSPATHTAG";

	public final static String PROP_SUPPORT_DYN_INC_STATIC_PAGES_PROPERTY = "PROPSupportDynIncOfStaticPages";
	public final static String LOW_RESOURCE_COMPILE_PROPERTY = "LOWRESOURCECOMPILE";

	public final static String FAST_ZIP_ACCESS_PROPERTY = "FASTZIPACCESS";

	public final static String WRAPPED_JSP_EXCEPTION_PROPERTY = "wrappedJspException";

	public final static String ENC_PASSWORD_PROPERTY = "ENCPASSWORD";
	public static final String ALLOW_HTTP_LOG_PROPERTY = "AllowHttpLog";
	public static final String SHOW_UI_PROPERTY = "ShowUI";
	public static final String USE_ENCODING_PROPERTY = "UseEncoding";

	public static final String FORCE_USE_JSP_PROPERTY = "FORCEUSEJSP";

	public static final String SO_TIMEOUT_PROPERTY = "SOTIMEOUT";
	public static final String TCP_NO_DELAY_PROPERTY = "TCPNODELAY";
	public static final String ISP_ONLY_PROPERTY = "ISPONLY";

	static
	{
		// Read once, when the class is initialized; changing the system property later does not
		// change these paths.
		String config_helper = System.getProperty("configDir");
		if (config_helper == null)
		{
			// Relative directory whose trailing slash lets file names be appended directly.
			CONFIG_DIR = "config/";
		}
		else
		{
			// The value is joined to file names with no separator, so it needs its own trailing
			// slash: conf/ gives conf/jzHttpSrv.properties, while conf gives
			// confjzHttpSrv.properties.
			CONFIG_DIR = config_helper;
			// Logs the full properties path that is derived just below.
			ServerLogger.logToOutput("using custom config dir " + CONFIG_DIR +
								   "jzHttpSrv.properties");
		}

		PROPERTIES_FILE = CONFIG_DIR + "jzHttpSrv.properties";

		VIRTUAL_HOST_FILE = CONFIG_DIR + "virtualHost.properties";
	}
}
