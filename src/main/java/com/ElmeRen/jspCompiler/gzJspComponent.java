/*
 * Compiles JSP pages on demand into servlet classes and keeps one dispatcher per context-relative
 * path in a shared cache. getJspServlet translates the page to Java source and compiles it into
 * the server temp directory. It then loads the class through a new class loader and stores a fresh
 * ServletRequestDispatcher in the cache. getCachedJspServlet and chkJsp later use
 * checkServletStaleness to decide whether that dispatcher can still be served. mapJspLN,
 * remapErrorStream and remapLines tag stack trace and compiler lines that point into the generated
 * file with the text of its debug marker lines, while jspBeanFiller copies request parameters onto
 * bean properties by name.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.JspCompiler;
import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.ServletConfigImpl;
import com.ElmeRen.HttpSrv.ServletContextImpl;
import com.ElmeRen.HttpSrv.ServletRequestDispatcher;
import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.HttpSrv.clsLdr.DirectoryLocator;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.HttpSrv.clsLdr.NamedTableEntry;
import com.ElmeRen.HttpSrv.clsLdr.PathClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.util.FileUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspFactory;

//------------------------------------------------------------------------------
public final class gzJspComponent 
{

	// ------------------------------------------------------------------------------
	private final String							sourceDir;
	private final String							classDir;

	/**
	 * Holders are created once per path and are only removed by destroyAll. getJspServlet empties
	 * a holder's dispatcher while it rebuilds and sets a new one on success, so a holder with a
	 * null dispatcher means a rebuild is under way or has failed.
	 */
	private final Hashtable							servletCache			= new Hashtable();		//:Hashtable<context-relative jsp path,ConfigHolder>
	//
	static final String 							debugLinePrefix 		= "//__BajieSrvJspDbgLine ";

	/**
	 * Caches for classForName results, each tested for null and filled at its first use, then
	 * compared by identity with property and component types in jspBeanFiller and getJspServlet.
	 */
	static Class									servletClass;
	static Class									stringClass;
	static Class									integerClass;
	static Class									byteClass;
	static Class									booleanClass;
	static Class									shortClass;
	static Class									longClass;
	static Class									doubleClass;
	static Class									floatClass;
	static Class									characterClass;

	// ------------------------------------------------------------------------------

	private static void initJspFactory()
	{
		// Sets the process-wide default JspFactory, so each construction of this component
		// replaces the factory installed by the previous one.
		JspFactory.setDefaultFactory(new JspFactoryImpl());
	}

	// ------------------------------------------------------------------------------
	public gzJspComponent(ServerContext _srvContext)
	{
		// sourceDir and classDir hold the same path, so getJspServlet writes the .java file and
		// looks for the .class file in one directory; file names are formed by appending the class
		// name directly to this string.
		sourceDir = _srvContext.getTempDir();
		classDir = _srvContext.getTempDir();
		initJspFactory();
	}

	// ------------------------------------------------------------------------------
	private static final String toIdentifier(String pathInfo)
	{
		// Map to valid Java identifier
		StringBuffer name = new StringBuffer(pathInfo.length() * 2);

		// Escapes each character that is not valid in a Java identifier. A literal '_' becomes
		// "___", so the path "/x" ("_s_x") and the literal text "_s_x" ("___s___x") stay distinct.
		// For example "/a-b.jsp" becomes "_s_a_d_b_D_jsp", and a space becomes "_32" from its
		// decimal char code.
		for (int i = 0; i < pathInfo.length(); i++)
		{
			char c = pathInfo.charAt(i);

			switch (c)
			{
			case '_':
				name.append("___");
				break;
			case '-':
				name.append("_d_");
				break;
			case '.':
				name.append("_D_");
				break;
			case '/':
				name.append("_s_");
				break;
			case '\\':
				name.append("_S_");
				break;
			case ':':
				name.append("_c_");
				break;
			default:
				if (!Character.isJavaIdentifierPart(c))
					name.append('_').append((int) c);
				else
					name.append(c);
			}
		}

		return name.toString();
	}

	// ------------------------------------------------------------------------------
	public final void destroyAll(Vector errorData)
	{
		// Unloads every cached dispatcher under the cache lock. A failure in one dispatcher is
		// added to errorData, or dropped when errorData is null, and does not stop the others.
		synchronized (servletCache) 
		{
			for (Enumeration e = servletCache.keys(); e.hasMoreElements();) 
			{
				ConfigHolder holder = (ConfigHolder) servletCache.get(e.nextElement());
				if (holder == null || ConfigHolder.getDispatcher(holder) == null) 
					continue;
				try 
				{
					ConfigHolder.getDispatcher(holder).unload();
				} 
				catch (Throwable ex) 
				{
					if (errorData != null) 	errorData.addElement(ex);
				}
			} // foreach

			// Clearing discards the holders as well, so the next getJspServlet call for any path
			// starts with a new holder and must reuse or rebuild its class.
			servletCache.clear();
			return;
		} // synchronized
	}

	// ------------------------------------------------------------------------------
	ServletRequestDispatcher getCachedJspServlet(String path)
	{
		// A dispatcher is served only when chkJsp reports it current (0). A missing holder, an
		// empty holder and a stale result all yield null, and a result of 2 has already emptied
		// the whole cache through destroyAll.
		ConfigHolder holder = (ConfigHolder) servletCache.get(path);
		if (holder == null) return null;
		if (ConfigHolder.getDispatcher(holder) == null) return null;

		if (this.chkJsp(ConfigHolder.getDispatcher(holder)) == 0) 		return ConfigHolder.getDispatcher(holder);
		return null;
	}
	
	// ------------------------------------------------------------------------------
	// returns 0 if the servlet is up to date, 1 if stale, 2 if all jsp servlets had to be dropped
	public final int chkJsp(ServletRequestDispatcher dispatcher)
	{
		// A destroyed dispatcher counts as stale whatever its timestamps. Otherwise the check
		// compares the lastModified recorded when the dispatcher was built against its JSP file
		// and context.
		if (dispatcher.isDestroyed()) return 1;

		return checkServletStaleness
		(	dispatcher.getServlet()
		,	dispatcher.getLastModified()
		,	dispatcher.getFile()
		,	dispatcher.getContext().getWebAppConfig()
		);
	}
		
	// ------------------------------------------------------------------------------
	private final int checkServletStaleness(Servlet servlet, long lastModified, File jspSourceFile,ServerContext srvContext) 
	{
		// Stale (1) is the default, so a null servlet or a mismatching timestamp falls through to
		// it.
		int reloadMode = 1;
		if (servlet != null)
		{
			ServletContextImpl webAppCtx = srvContext.getWebApp();
			// Without a JSP file, the context's own modification time is compared instead.
			long sourceLmt = srvContext.getLastModified();
			if (jspSourceFile != null)	sourceLmt = jspSourceFile.lastModified();
			
			// The test is exact equality, not ordering. If the recorded time is 1000 and the
			// source now reads 900, the result is still 1 (stale).
			if (sourceLmt == lastModified)
			{
				reloadMode = 0;
				if (servlet instanceof JspDependencies)
				{
					JspDependencies jspDep = (JspDependencies) servlet;
					// Dependency names and times are parallel arrays from the generated servlet:
					// depTimes[i] is the time recorded for depPaths[i]. A dependency that the web
					// app cannot map to a real path, or whose file time differs, makes the page
					// stale, and the loop stops at the first such case.
					String[] depPaths = jspDep._bjSrvGetJspDepNames();
					long[] depTimes = jspDep._bjSrvGetJspTimes();
					if (depPaths != null)
					{
						for (int i = 0; i < depPaths.length; i++)
						{
							String path = webAppCtx.getRealPath(depPaths[i]);
							if (path == null)
							{
								reloadMode = 1;
								break;
							} 
							
							File depFile = FileUtil.getFile(path);
							if (depFile.lastModified() != depTimes[i])
							{
								reloadMode = 1;
								break;
							}
						}
					}

					// a stale class loader (the context's, which loads the beans) forces all jsp
					// servlets to be dropped and the loader to be renewed
					if (LoaderSettings.jspBeanAutoReload && reloadMode == 0
						&& srvContext.getCompiledCache().checkModified()) 
					{
						// This step is reached only when the page and all its dependencies are
						// current and the servlet implements JspDependencies. Returning 2 tells
						// callers that every cached dispatcher, this one included, has been
						// unloaded. A failed refresh is only logged, and 2 is still returned.
						reloadMode = 2;
						destroyAll(null);
						try { srvContext.getCompiledCache().refresh(); } catch (java.io.IOException ex) { ServerLogger.logError("can't reload beans", ex); }
					}

				}
			}
		}
		return reloadMode;
	}

	// ------------------------------------------------------------------------------
	final ServletRequestDispatcher getJspServlet
	(	String                    pathAfterContext
	,	File                      jspSourceFile
	,	ResourceLocator           resLocator
	,	ServerContext             srvContext
	,	ResourceSource            jspResource
	,	ByteArrayOutputStream	  errorStream
	,	Vector                    childChunks
	,	Vector                    parentChunks
	,	Vector                    includeStack
	) 
	throws Exception
	{
		//& setup web env
		ServletContextImpl  webAppContext = srvContext.getWebApp();
		String              rootDir       = resLocator.getRoot();

		//& 
		String key      	= pathAfterContext;
		// The path after the context is the cache key, and its escaped form names both generated
		// files. For example, "/a.jsp" gives "_s_a_D_jsp.java" and "_s_a_D_jsp.class".
		String className 	= toIdentifier(key);
		WebAppConfig loader = webAppContext.getClassLoader();

		Servlet jspPage = null;

		// take the old servlet out of the cache
		ConfigHolder holder = null;
		// The old dispatcher is detached under the lock, so getCachedJspServlet finds an empty
		// holder from then on. Its servlet is destroyed only after the lock is released. The
		// holder stays in the table and receives the new dispatcher at the end.
		synchronized (servletCache) 
		{
			holder = (ConfigHolder) servletCache.get(key);
			if (holder == null) 
			{
				holder = new ConfigHolder(null);
				servletCache.put(key, holder);
			}

			if (ConfigHolder.getDispatcher(holder) != null) 
			{
				jspPage = ConfigHolder.getDispatcher(holder).getServlet();
				ConfigHolder.setDispatcher(holder, null);
			}
		}
		
		if (jspPage != null)
		{
			try 
			{
				jspPage.destroy();
			} 
			catch (Throwable ex) 
			{
				// Destroy failures are logged and otherwise ignored, and the rebuild continues.
				ServerLogger.logError("error destroy servlet " + key,ex);
			}
			jspPage = null;
		}

		//& 
		File sourceDirFile = FileUtil.getFile(this.classDir);
		if (sourceDirFile.exists() == false) 
			sourceDirFile.mkdirs();
			
		File classFile  = FileUtil.getFile(this.classDir + className + ".class");

		// compare timestamp
		long lastModified;
		// Under allowClassOnlyJsp the source time is taken as 0. Any existing class file with a
		// positive timestamp then counts as newer, the bytecode check below is skipped and the
		// class is loaded as it is.
		if (LoaderSettings.allowClassOnlyJsp)
			lastModified = 0;
		else
			lastModified = jspSourceFile.lastModified();

		// non-zero: the existing class file can be reused
		int reuseClassFile = 0;
        // Reuse is only considered when the server allows existing classes and the class file
        // exists. Otherwise reuseClassFile stays 0 and the page is regenerated.
        if (jzHttpSrv.isUseExistingJspClasses()
        	&& classFile.exists()
        )
        {	
    		// A class file newer than the source is reused. A source stamped more than two seconds
    		// ahead of the clock also keeps the class: with source = now + 5000 ms the gap is 5000
    		// > 2000, so a warning is logged. Without this branch, a freshly compiled class would
    		// stay older than that source until the clock caught up, and every request would
    		// rebuild the page.
    		if (classFile.lastModified() > lastModified)
    		{
    			reuseClassFile = 1;
    		}
    		else
    		if	(System.currentTimeMillis() < lastModified
    			&& lastModified - System.currentTimeMillis() > 2000
    		)
    		{
    			ServerLogger.logServer
    			(
    				"Warning: jspFile " + key + " of " + jspSourceFile
    				+ " timestamp is in future(" + new Date(lastModified) + ")"
    				+ ", auto reload disabled");
    			reuseClassFile = 1;
    		}
	      	
    		if (LoaderSettings.allowClassOnlyJsp == false && reuseClassFile != 0)
    		{
		      	try
				{
    				// check the existing bytecode
					Class serverClass = this.loadJspClass(className, srvContext);
					// A class with no superclass (Object, an interface or a primitive) cannot be
					// the page servlet, so it is rebuilt.
					if (serverClass.getSuperclass() == null)
						reuseClassFile = 0;
					else
					{
						if (servletClass == null) servletClass  = classForName("javax.servlet.Servlet");
						if (servletClass.isAssignableFrom(serverClass))
						{
							try
							{
								// The instance built for this check stays in jspPage and becomes
								// the served servlet when reuse is confirmed. Staleness is checked
								// against the class file's own time and path, so the two times
								// match. Only the dependency list and the bean-reload step can
								// reject the class, and a result of 2 counts as stale too.
								jspPage = (Servlet) serverClass.newInstance();
								// check dependencies
								reuseClassFile = this.checkServletStaleness
									(	jspPage
									,	classFile.lastModified()
									,	classFile
									,	srvContext
									)
									== 0 ? 1 : 0;
							}
							catch (Throwable ex) 
							{
								// A class that cannot be instantiated, or whose check throws, is
								// regenerated.
								reuseClassFile = 0;
							}
						}
						else
							reuseClassFile = 0;
					}
				}
				catch (Throwable ex)
				{
					// Load errors are not reported here; they only force regeneration.
					reuseClassFile = 0;
				}
			}
		}
        
        if (reuseClassFile == 0)
        {
			// Drops any instance created by a rejected reuse check, so the freshly compiled class
			// is loaded below.
			jspPage = null;

			//& generate java
			// ------------------------------------------------------------------------------
			ServletSourceBuilder so = null;
			// Parsing starts with the server-wide encoding.
			String encoding = jzHttpSrv.encoding;
			// parse again if the page declares its own encoding
			for (int i = 0; i < 2; i++)
			{
	            // A new translator reads the resource from the start on each pass. If a parse
	            // reports a page encoding, the page is parsed again with it. There are at most two
	            // passes, so an encoding reported by the second pass is used for writing and
	            // compiling but is not parsed again.
	            JspTranslator tl = new JspTranslator
	            	( pathAfterContext
   	            	, resLocator
   	            	, srvContext
   	            	, loader
   	            	, childChunks
   	            	, parentChunks
   	            	, includeStack
   	            	, new StaticIncludeCompiler(this,resLocator,jspSourceFile,srvContext,errorStream)
	            	);

				Reader inReader = jspResource.openReader(encoding);
				try
				{
					// After the loop, so holds the result of the last parse.
					so = tl.parse(inReader);

					if (so.getEncoding() != null)
					{
						encoding = so.getEncoding();
					}
					else 					break;
				} 
				finally
				{
					inReader.close();						
				}
			}

			String serverSourcePath = this.sourceDir + className + ".java";
			File javaFile = FileUtil.getFile(serverSourcePath);
			OutputStreamWriter encodeOut;
			// The generated source is written in the page encoding, or in the platform default
			// when it is null, and the same encoding value is passed to the compiler.
			if (encoding != null)
				encodeOut = new OutputStreamWriter(new FileOutputStream(javaFile), encoding);
			else
				encodeOut = new OutputStreamWriter(new FileOutputStream(javaFile));
			try
			{
				// remapErrorStream later searches compiler messages for this same path.
				so.setSourceName(serverSourcePath);
				so.generate(className, encodeOut, webAppContext);	
			}
			finally
			{
				encodeOut.close();
			}

			//& generate class
			// ------------------------------------------------------------------------------
			boolean ret = false;
			try 
			{
				// If compile returns false or throws, remapErrorStream first tags errorStream
				// lines that point into the generated file. A false result then returns null and
				// leaves the messages in errorStream, while a thrown exception propagates after
				// the remap.
				ret = JspCompiler.compile(srvContext.getCompiledCache(),rootDir, serverSourcePath, errorStream,encoding);
			} 
			finally 
			{
				if (ret == false) remapErrorStream(serverSourcePath,errorStream);
			}
			if (ret == false) return null;
        } 
        
        //& for new class
		if (classFile.exists() == false) return null;
		if (lastModified == -1) return null;
		// Classes reused without the bytecode check, and freshly compiled ones, are loaded here.
		// If loading or instantiation fails, the class file is deleted so the next call
		// regenerates it, and the exception is rethrown.
		if (jspPage == null)
		{
			try
			{
				Class serverClass  	= loadJspClass(className,srvContext);
				jspPage = (Servlet) serverClass.newInstance();
			}
			catch (Exception ex)
			{
				if (classFile.exists()) 	classFile.delete();
				throw ex;
			}
		}
		String jspServletName = key;
		ServletConfigImpl servletConfig;
		// When the web app configuration names a servlet entry for this path, its table goes into
		// the servlet config; otherwise the config gets none.
		NamedTableEntry namedEntry = loader.getServletForPath(jspServletName);
		if (namedEntry != null)
			servletConfig = new ServletConfigImpl(jspServletName, namedEntry.getTable(), srvContext);
		else
			servletConfig = new ServletConfigImpl(jspServletName, null, srvContext);
		// The stored lastModified is the source time, or 0 under allowClassOnlyJsp. chkJsp compares it with
		// the source file's current time, so under allowClassOnlyJsp an existing source never matches and the
		// page is rebuilt on every check.
		ConfigHolder.setDispatcher
		(	holder
		,	new ServletRequestDispatcher
		(	jspPage
		,	servletConfig
		,	webAppContext.getContextPath()
		,	null
		,	pathAfterContext
		,	jspSourceFile
		,	lastModified
		,	namedEntry
		)
		);
		// The new dispatcher stays cached until a later getJspServlet call replaces it or
		// destroyAll clears the cache.
		return ConfigHolder.getDispatcher(holder);
	}

	// ------------------------------------------------------------------------------
	private final Class loadJspClass(String className,ServerContext srvContext) throws ClassNotFoundException
	{
		// Each call builds a new PathClassLoader over classDir, on top of the context's compiled
		// cache, so loaders are not shared between loads.
		PathClassLoader jspClassLoader = new PathClassLoader(srvContext.getCompiledCache(),null);
		Vector jspPaths = new Vector();
		jspPaths.addElement(new DirectoryLocator(this.classDir,srvContext));
		jspClassLoader.addPaths(jspPaths);
		Class serverClass    =	jspClassLoader.loadClass(className);
		return serverClass;
	}

	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	public final static Throwable mapJspLN(String javaSourcePath, Throwable ex) 
	{
		// With wrapJspException off, the throwable is returned untouched and no mapping is tried.
		if (LoaderSettings.wrapJspException == false) return ex;
	
		Throwable errEx = ex;
		try 
		{
			// collect the stack trace lines that point into the generated file
			// and map them back to the jsp source lines
			String className = javaSourcePath;
			// Only the file name is kept, as stack frames show it in parentheses. For example,
			// "/tmp/_s_a_D_jsp.java" becomes "_s_a_D_jsp.java".
			int k = className.lastIndexOf('/');
			if (k >= 0) className = className.substring(k + 1);

			CharArrayWriter sw = new CharArrayWriter(1024);
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);

			pw.close();

			String allmsg = sw.toString();
			String msg;
			Vector allmsgVec = new Vector();
			Hashtable jspMapping = new Hashtable();

			boolean hasMapping = false;
			// Splitting on CR and LF treats a CRLF pair as one break. nextLineNo counts the
			// tokens, so it is each line's index in allmsgVec.
			StringTokenizer stFile = new StringTokenizer(allmsg, "\r\n");

			int nextLineNo = 0;

			while (stFile.hasMoreElements()) 
			{
				msg = (String) stFile.nextElement();
				allmsgVec.addElement(msg);
				if (msg.indexOf('(') >= 0) 
				{
					// A frame such as "at _s_a_D_jsp._jspService(_s_a_D_jsp.java:42)" splits into
					// the method part, "_s_a_D_jsp.java" and "42"; when the file matches, 42 maps
					// to this line's index. Frames without a line number have no third token and
					// are skipped, and a non-numeric one throws and is ignored. If two frames
					// share a generated line, the later index wins.
					StringTokenizer st = new StringTokenizer(msg, "(:)");
					String file = "";
					if (st.hasMoreElements()) 
					{
						st.nextElement();
						if (st.hasMoreElements()) 
						{
							file = (String) st.nextElement();
							if (st.hasMoreElements()) 
							{
								String srcLineNumber = (String) st.nextElement();
								// check if the line belongs to the generated file
								int ind = file.lastIndexOf('/');
								if (ind >= 0) file = file.substring(ind + 1);
								try 
								{
									if (className.equals(file)) 
									{
										jspMapping.put(new Integer(srcLineNumber), new Integer(nextLineNo));
										hasMapping = true;
									}
								} 
								catch (Exception e) 
								{
								}
							}
						}
					}
				}

				nextLineNo++;
			} // while

			// Map the jsp file numbers
			if (hasMapping == false) return errEx;	

			Vector result = remapLines(javaSourcePath,jspMapping, allmsgVec);
			if (result == null) return errEx;
			// The wrapper carries the original throwable together with the tagged trace lines.
			errEx = new JspCompileException(ex, result);
		} 
		catch (Throwable ex1) 
		{
			// Mapping errors never replace the original failure; they are logged and ex is
			// returned as it was.
			ServerLogger.logMessage("error maping jsp number for file " + javaSourcePath + ":" + ex1);
			ex1.printStackTrace();
		}
		return errEx;
	}

	// ------------------------------------------------------------------------------
	private final static Vector remapLines(String javaSourcePath,Hashtable jspMapping, Vector allmsgVec) throws java.io.FileNotFoundException, java.io.IOException
	{
		// Reads the generated source with the platform default charset and counts lines from 1.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(javaSourcePath)));
		try 
		{
			Enumeration e2;
			Integer lineno, javalineno;
			int lineNo2 = 1;
			String jspFile = "";

			int nremap = 0;
			while (true) {
				String nextLine = reader.readLine();
				if (nextLine == null) break;

				// A marker updates the current text before matching, so a mapped line that is
				// itself a marker gets its own text. Lines before the first marker are tagged with
				// empty parentheses " ()".
				if (nextLine.startsWith(debugLinePrefix)) 
				{
					jspFile = nextLine.substring(debugLinePrefix.length());
				}
				e2 = jspMapping.keys();
				while (e2.hasMoreElements()) 
				{
					lineno = (Integer) e2.nextElement();
					javalineno = (Integer) jspMapping.get(lineno);
					int idx;
					if (lineno.intValue() == lineNo2) 
					{
						String newline = (String) allmsgVec.elementAt(idx = javalineno.intValue());
						allmsgVec.setElementAt(newline + " (" + jspFile + ")", idx);
						nremap++;
					}
				}

				lineNo2++;
			}

			// null means no mapped line number occurred in the file, so callers keep their
			// unmapped output.
			if (nremap == 0) return null;

			return allmsgVec;
		} 
		finally 
		{
			try 
			{
				reader.close();
			} 
			catch (Exception ex) 
			{
			}
		}
	}

	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	private final static void remapErrorStream(String javaSourcePath,ByteArrayOutputStream errorStream)
	{
		try
		{
			// Compiler output is decoded with the platform default charset.
			String allOutput = errorStream.toString();
			
			String pattern = javaSourcePath;
			String msgLine;
			Vector allmsgVec = new Vector();
			Hashtable jspMapping2 = new Hashtable();
			boolean hasMapping = false;
			StringTokenizer stFile = new StringTokenizer(allOutput, "\r\n");
			int nextLineNo = 0;
			while (stFile.hasMoreElements()) 
			{
				msgLine = (String) stFile.nextElement();
				allmsgVec.addElement(msgLine);
				// If the path is not found as written, backslashes in the message are turned into
				// slashes. A message that spells a slash-separated javaSourcePath with backslashes
				// still matches.
				int index1 = msgLine.indexOf(pattern);
				if (index1 < 0) 				index1 = msgLine.replace('\\','/').indexOf(pattern);
				if (index1 >= 0) 
				{
					String tail;
					try
					{
						tail = msgLine.substring(index1 + pattern.length());
					}
					catch (Exception ex)
					{
						nextLineNo++;
						continue;
					}
					
					// For a message like "<path>:42: error: ..." the tail is ":42: error: ...".
					// The leading ':' is skipped as a delimiter, so the first token is "42", which
					// maps to this message's index; a non-numeric token is ignored.
					StringTokenizer st = new StringTokenizer(tail, ":");
					if (st.hasMoreElements()) 
					{
						String lineno = (String) st.nextElement();
						try 
						{
							jspMapping2.put(new Integer(lineno), new Integer(nextLineNo));
							hasMapping = true;
						} 
						catch (Exception e) 
						{
						}
					}
				}

				nextLineNo++;
			} // while

			// Map the jsp file numbers
			if (hasMapping == false) return;

			Vector vec = remapLines(javaSourcePath,jspMapping2, allmsgVec);
			if (vec == null) return;
			// The stream is rewritten only when some line was remapped. Each line is encoded with
			// the platform default charset and ends with CR LF, and blank lines dropped by the
			// tokenizer do not come back.
			errorStream.reset();
			for (int z=0; z<vec.size(); z++)
			{
				String out = (String)vec.elementAt(z);
				if (out != null)
				{
					errorStream.write(out.getBytes());
				}
				errorStream.write(0x0D);
				errorStream.write(0x0A);
			}
		} 
		catch (Throwable ex) 
		{
			// Failures are only logged; the compile result the caller returns is unaffected.
			ServerLogger.logMessage("error maping jsp number for file " + javaSourcePath + ":" + ex);
			ex.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	public final static void jspBeanFiller(Object bean, ServletRequest request) throws Exception 
	{
		//Value holder.
		Object value = null;

		// A null bean leaves nothing to fill.
		if (bean == null) 				return;
    	
    	BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
		if (beanInfo == null) 			return;

		Object[] aValue = new Object[1];
		Method setMethod = null;
		PropertyDescriptor pd[] = beanInfo.getPropertyDescriptors();
		String property;
		Class propertyType;
		Class editorClass;
		
		//Iterate through bean properties.
		for (int i = 0; i < pd.length; i++) 
		{
			// Each writable property is filled from the request parameter of the same name.
			// Properties without a setter or without a matching parameter keep their current
			// value.
			PropertyDescriptor pde = pd[i];
			property = pde.getName();
			try 
			{
				setMethod = pde.getWriteMethod();
				if (setMethod == null) continue;

				propertyType = pde.getPropertyType();
				editorClass = pde.getPropertyEditorClass();

				if (propertyType.isArray()) 
				{
					// Array properties take every value of the parameter. A String[] property
					// receives the request array directly, and other component types convert each
					// element.
					String[] sV = request.getParameterValues(property);
					if (sV == null) continue;

					Class compClass = propertyType.getComponentType();
					if (compClass == (gzJspComponent.stringClass == null ? gzJspComponent.stringClass = gzJspComponent.classForName("java.lang.String") : gzJspComponent.stringClass)) 
					{
						aValue[0] = sV;
						setMethod.invoke(bean, aValue);
					} 
					else 
					{
						// An editor class declared on the property takes precedence over the
						// built-in conversions, and its results are collected in a plain Object[].
						if (editorClass != null) 
						{
							Object[] array = new Object[sV.length];
							PropertyEditor editor = (PropertyEditor) editorClass.newInstance();
							for (int j = 0; j < sV.length; j++) 
							{
								editor.setAsText(sV[j]);
								array[j] = editor.getValue();
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.integerClass == null ? gzJspComponent.integerClass = gzJspComponent.classForName("java.lang.Integer") : gzJspComponent.integerClass)) 
						{
							Integer[] array = new Integer[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								// Wrapper types parse through their String constructors. A value
								// such as "abc" for Integer[] throws NumberFormatException, which
								// the catch below turns into IllegalArgumentException.
								array[j] = new Integer(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.byteClass == null ? gzJspComponent.byteClass = gzJspComponent.classForName("java.lang.Byte") : gzJspComponent.byteClass)) 
						{
							Byte[] array = new Byte[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = new Byte(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.booleanClass == null ? gzJspComponent.booleanClass = gzJspComponent.classForName("java.lang.Boolean") : gzJspComponent.booleanClass)) 
						{
							Boolean[] array = new Boolean[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								// new Boolean(s) is true only for "true" in any case. Unlike the
								// scalar branch below, "on" gives false here.
								array[j] = new Boolean(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.shortClass == null ? gzJspComponent.shortClass = gzJspComponent.classForName("java.lang.Short") : gzJspComponent.shortClass)) 
						{
							Short[] array = new Short[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = new Short(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.longClass == null ? gzJspComponent.longClass = gzJspComponent.classForName("java.lang.Long") : gzJspComponent.longClass)) 
						{
							Long[] array = new Long[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = new Long(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.doubleClass == null ? gzJspComponent.doubleClass = gzJspComponent.classForName("java.lang.Double") : gzJspComponent.doubleClass)) 
						{
							Double[] array = new Double[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = new Double(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.floatClass == null ? gzJspComponent.floatClass = gzJspComponent.classForName("java.lang.Float") : gzJspComponent.floatClass)) 
						{
							Float[] array = new Float[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = new Float(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == (gzJspComponent.characterClass == null ? gzJspComponent.characterClass = gzJspComponent.classForName("java.lang.Character") : gzJspComponent.characterClass)) 
						{
							Character[] array = new Character[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								// An empty element throws from charAt(0) and ends the fill with
								// IllegalArgumentException.
								array[j] = new Character(sV[j].charAt(0));
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Integer.TYPE) 
						{
							int[] array = new int[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Integer.parseInt(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Byte.TYPE) 
						{
							byte[] array = new byte[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Byte.parseByte(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Boolean.TYPE) 
						{
							boolean[] array = new boolean[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Boolean.valueOf(sV[j]).booleanValue();
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Short.TYPE) 
						{
							short[] array = new short[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Short.parseShort(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Long.TYPE) 
						{
							long[] array = new long[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Long.parseLong(sV[j]);
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Double.TYPE) 
						{
							double[] array = new double[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Double.valueOf(sV[j]).doubleValue();
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Float.TYPE) 
						{
							float[] array = new float[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								array[j] = Float.valueOf(sV[j]).floatValue();
							}
							aValue[0] = array;
						} 
						else 
						if (compClass == Character.TYPE) 
						{
							char[] array = new char[sV.length];
							for (int j = 0; j < sV.length; j++) 
							{
								String s = sV[j];
								// Empty elements keep '\0', the array default.
								if (s.length() > 0) array[j] = s.charAt(0);
							}
							aValue[0] = array;
						} 
						else 
						{
							// other types: use a registered property editor
							PropertyEditor editor = PropertyEditorManager.findEditor(compClass);
							// A component type with no registered editor skips the property
							// silently. Otherwise a typed array of compClass is built and filled
							// through the editor.
							if (editor == null) continue;

							//array
							Object[] array = (Object[]) Array.newInstance(compClass, sV.length);
							for (int j = 0; j < sV.length; j++) 
							{
								editor.setAsText(sV[j]);
								array[j] = editor.getValue();
							}
							aValue[0] = array;
						}

						setMethod.invoke(bean, aValue);
					}
				} 
				else 
				{
					// Scalar properties use the first value of the parameter.
					String sV = request.getParameter(property);
					if (sV == null) continue;

					if (editorClass != null)
					{
						PropertyEditor editor = (PropertyEditor) editorClass.newInstance();
						editor.setAsText(sV);
						value = editor.getValue();
					} 
					else 
					if (propertyType == (gzJspComponent.stringClass == null ? gzJspComponent.stringClass = gzJspComponent.classForName("java.lang.String") : gzJspComponent.stringClass)) 
					{
						// String properties take the value as sent, even an empty one. For the
						// remaining types, an empty or blank value skips the property and leaves
						// its current value.
						value = sV;
					} 
					else if (sV.length() == 0 || sV.trim().equals("")) 
					{
						continue;
					} 
					else if (propertyType == (gzJspComponent.booleanClass == null ? gzJspComponent.booleanClass = gzJspComponent.classForName("java.lang.Boolean") : gzJspComponent.booleanClass) || propertyType == Boolean.TYPE) 
					{
						// Checkboxes send "on" by default; "on" and "true" in any case give true,
						// and any other text gives false.
						if (sV.equalsIgnoreCase("on") || sV.equalsIgnoreCase("true")) 
						{
							sV = "true";
						} 
						else 
						{
							sV = "false";
						}
						value = new Boolean(sV);
					} 
					else if (propertyType == (gzJspComponent.byteClass == null ? gzJspComponent.byteClass = gzJspComponent.classForName("java.lang.Byte") : gzJspComponent.byteClass) || propertyType == Byte.TYPE) 
					{
						value = new Byte(sV);
					} 
					else if (propertyType == (gzJspComponent.characterClass == null ? gzJspComponent.characterClass = gzJspComponent.classForName("java.lang.Character") : gzJspComponent.characterClass) || propertyType == Character.TYPE) 
					{
						value = (sV.length() > 0) ? new Character(sV.charAt(0)):null;
					} 
					else if (propertyType == (gzJspComponent.shortClass == null ? gzJspComponent.shortClass = gzJspComponent.classForName("java.lang.Short") : gzJspComponent.shortClass) || propertyType == Short.TYPE) 
					{
						value = new Short(sV);
					} 
					else if (propertyType == (gzJspComponent.integerClass == null ? gzJspComponent.integerClass = gzJspComponent.classForName("java.lang.Integer") : gzJspComponent.integerClass) || propertyType == Integer.TYPE) 
					{
						value = new Integer(sV);
					} 
					else if (propertyType == (gzJspComponent.floatClass == null ? gzJspComponent.floatClass = gzJspComponent.classForName("java.lang.Float") : gzJspComponent.floatClass) || propertyType == Float.TYPE) 
					{
						value = new Float(sV);
					} 
					else if (propertyType == (gzJspComponent.longClass == null ? gzJspComponent.longClass = gzJspComponent.classForName("java.lang.Long") : gzJspComponent.longClass) || propertyType == Long.TYPE) 
					{
						value = new Long(sV);
					} 
					else if (propertyType == (gzJspComponent.doubleClass == null ? gzJspComponent.doubleClass = gzJspComponent.classForName("java.lang.Double") : gzJspComponent.doubleClass) || propertyType == Double.TYPE) 
					{
						value = new Double(sV);
					} 
					else 
					{
						// other types: use a registered property editor
						PropertyEditor editor = PropertyEditorManager.findEditor(propertyType);
						if (editor == null) continue;

						editor.setAsText(sV);
						value = editor.getValue();
					}
					// A null conversion result skips the setter call.
					if (value != null) 
					{
						aValue[0] = value;
						setMethod.invoke(bean, aValue);
					}
				}
			}
			catch (Exception ex) 
			{
    			// The first failing property stops the whole fill. The message shows the bean
    			// class, the property name and the first raw parameter value.
    			throw new IllegalArgumentException("error convert bean(" + bean.getClass() + ") property " + property + " value " + request.getParameter(property) + " " + ex);
    		}
		}
		return;
	}

	// ------------------------------------------------------------------------------
	static Class classForName(String className) {
		try {
			// Wraps the checked ClassNotFoundException in an unchecked error, so the lookup can be
			// used inline in the lazy cache expressions.
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
