/*
 * Sets up and holds the state of one web application rooted at a document directory. The
 * constructor reads WEB-INF/web.xml into a serverServletCfg, or creates that file from the
 * server's default config. It then derives the main class path and the JSP temp directories and
 * builds a class path and class loader from the application and server jars. Last it reloads the
 * WAR tags and creates the JSP compiler. The steps run in that order because each reads what the
 * one before it set. Loaded servlets and filter bags are kept in hashtables that callers fill and
 * read through the accessors.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.gzCache;
import com.ElmeRen.HttpSrv.clsLdr.gzGenClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.gzStackedClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.serverServletCfg;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg;
import com.ElmeRen.HttpSrv.util.gTagContent;
import com.ElmeRen.jspCompiler.gzJspComponent;
import com.ElmeRen.util.gzFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipFile;

public final class ContextInfoImpl  implements ContextInfoInterface {

	/**
	 * Filter bags stored by callers under keys they choose; a put with an existing key replaces
	 * the earlier bag.
	 */
	private final Hashtable loadedFilterBags = new Hashtable();
	// all servlet info
	private final serverServletCfg servletCfg;

	private final gzServletContext webAppContext;

	private final String docRoot;
	private final String jspTempDir,jspTempTagCmpDir;
	private final String hostName;

	/**
	 * Null until loadClassLoader runs from the constructor; each reload replaces it with a loader
	 * built from the current class path.
	 */
	private gzStackedClassLoader genClassLoader=null;
	private final static String pathSeparator=File.pathSeparator;


	/**
	 * The class path string last built by loadClassLoader, also used to create genClassLoader.
	 */
	private String tagLibClassPath;
	/**
	 * Maps a servlet or mapping name to its ServletInfoBag; unloadServletByName looks names up and
	 * removes them here.
	 */
	private final Hashtable servletHolder = new Hashtable(64);
	public final gzJspComponent mJspCompiler;

	public final FilterInfoBag getLoadedFilterBag(String key) {
		return (FilterInfoBag) loadedFilterBags.get(key);
	}

	public final void putLoadedFilterBag(String key, FilterInfoBag value) {
		loadedFilterBags.put(key,value);
	}



	public final xmlCfg getWebAppConfig() {
		return servletCfg;
	}

	public xmlCfg.FilterLoadInfo getFilterLoadInfo(String filterName) {
		return servletCfg.getFilterLoadInfo(filterName);
	}

	public final gzGenClassLoader getGenClassLoader() {
		return genClassLoader;
	}
	/**
	 * This context is backed by a directory rather than an archive, so it reports false here and
	 * -1 as its timestamp.
	 */
	public final boolean isWAR() {
		return false;
	}
	public final long getWapCreationTimeStamp() {
		return -1;
	}

	/**
	 * Rebuilds the class path and class loader, so jars added to or removed from the lib
	 * directories since the last load are picked up.
	 */
	public final void reloadClassLoader() {
		loadClassLoader();
	}
	private final File getWebInfDir() {
		return gzFile.getFile(docRoot+"/WEB-INF");
	}
	private final File getWebXmlFile() {
		return gzFile.getFile( getWebInfDir(),"web.xml" ) ;
	}

	public final String getHostName() {
		return hostName;
	}
	public ContextInfoImpl(String docRoot,String hostName, gzCache cache)
			throws FileNotFoundException, ParseException, IOException{
		this.hostName=hostName;
		// The stored root always uses forward slashes, while dirKey is taken from the unchanged
		// argument with ':' turned into '_'; for example "/srv/www" gives dirKey "/srv/www".
		this.docRoot=docRoot.replace('\\','/');
		String dirKey=docRoot.replace(':','_');

		FileInputStream inputFile=null;
		File webInfDir=getWebInfDir();
		File defaultPropFile=gzFile.getFile( ServerConfigConsts.SERVERCONFIGDIR+"web.xml");
		// server xml file
		File spaceWebXmlFile=getWebXmlFile();

		boolean initServlet=false;
		try{
			// With no WEB-INF/web.xml, the config starts from the server's config/web.xml when
			// that exists, otherwise from an empty config (no stream, no parse), and is saved into
			// WEB-INF; an existing file is parsed and any parse error propagates out of the
			// constructor.
			if(!webInfDir.exists()) webInfDir.mkdirs();
			if(!spaceWebXmlFile.exists()){
				if(defaultPropFile.exists())
					inputFile=new FileInputStream(defaultPropFile);
				servletCfg=new serverServletCfg(inputFile,defaultPropFile.toString(), cache);
				try{
					if(inputFile!=null) {
						servletCfg.parse();
					}

					servletCfg.saveConfig(spaceWebXmlFile);
					initServlet=true;
				}catch(Exception e)	{
					jzHttpSrv.errorLog("Error open or save config file "+spaceWebXmlFile,e);
					e.printStackTrace();
				}
			}else{
				inputFile=new FileInputStream(spaceWebXmlFile);
				servletCfg=new serverServletCfg(inputFile,spaceWebXmlFile.getAbsolutePath(), cache);
				servletCfg.parse();
			}
		}finally{
			// The warning is logged whenever no stream was opened: no config file was found, or
			// opening the file threw.
			if(inputFile!=null) inputFile.close();
			String errorWarningMessage="Can't process '"+spaceWebXmlFile+"', if this file is currupted, delete it and the server will generate a new one";
			if(inputFile==null) jzHttpSrv.statusLog(errorWarningMessage);
		}

		// After a successful save the server default file is deleted, so a later context without
		// its own web.xml starts from an empty config.
		if(initServlet){
			defaultPropFile.delete();
		}


		try{
			servletCfg.insertConfigJspServlet();
		}catch(Throwable e){
			jzHttpSrv.errorLog("Error insert jsp servlet mapping",e);
		}

		// A null main class path defaults to the application's WEB-INF/classes/ directory; an
		// empty one is replaced further down by the server default, so null and "" mean different
		// things.
		if(servletCfg.getMainClassPath()==null){
			servletCfg.setMainClassPath( docRoot+"/"+"WEB-INF/classes/" );
		}

		// For dirKey "/srv/www" this gives "defaultTmp/srv/www", and the JSP temp dir becomes
		// "defaultTmp/srv/www/_BajieJspTemp/"; other keys get a '/' inserted after "defaultTmp".
		String rootTempDir="defaultTmp/"+dirKey;;
		if(dirKey.startsWith("/")){
			rootTempDir="defaultTmp"+dirKey;
		}

		this.webAppContext=new gzServletContext("", this,gzFile.getFile(rootTempDir,"rootTemp") );

		if(rootTempDir.endsWith("/")){
			this.jspTempDir=rootTempDir+"_BajieJspTemp/";
			this.jspTempTagCmpDir=rootTempDir+"_BajieTmpJspTagCompileDir/";
		}else{
			this.jspTempDir=rootTempDir+"/_BajieJspTemp/";
			this.jspTempTagCmpDir=rootTempDir+"/_BajieTmpJspTagCompileDir/";
		}
		gzFile.getFile(this.jspTempDir).mkdirs() ;
		gzFile.getFile(this.jspTempTagCmpDir).mkdirs() ;

		// Clamps a negative maximum cache size to 0.
		checkCacheSettings();

		if("".equals(servletCfg.getMainClassPath())) servletCfg.setMainClassPath(jzHttpSrv.getDefaultMainClassPath());
		// Must follow the main class path fix-ups, since buildClassPath starts from
		// getMainClassPath.
		reloadClassLoader();

		reloadAllWars();

		// Created last and given this context, after config, temp dirs and class loader are ready.
		this.mJspCompiler=new gzJspComponent(this);

	}

	public gzServletContext getWebAppContext(){
		return this.webAppContext;
	}

	public final String getDocRoot() {
		return docRoot;
	}

	private final String getWebLibPath(){
		return docRoot+"/"+"WEB-INF/lib/";
	}

	/**
	 * Joins the main class path, the jars in WEB-INF/lib and the jars in the server's relative
	 * lib/ directory with the platform separator; an empty jar list adds no separator, so with
	 * only a.jar in WEB-INF/lib the result on Unix is mainPath + ":" + docRoot +
	 * "/WEB-INF/lib/a.jar".
	 */
	private final String buildClassPath() {
		String webInfClassPath=this.listJarsInDir(this.getWebLibPath());
		if (webInfClassPath!=null && webInfClassPath.length()>0) {
			webInfClassPath = pathSeparator+ webInfClassPath;
		} else {
			webInfClassPath = "";
		}
		final String systemClsPath=listJarsInDir("lib/");
		final String spaceExtPath;
		if (systemClsPath!=null && systemClsPath.length()>0 ) spaceExtPath=pathSeparator+systemClsPath;
		else spaceExtPath = "";
		return  getMainClassPath()+ webInfClassPath+ spaceExtPath;
	}
	/**
	 * The path must end with '/', because file names are appended to it directly; a missing,
	 * non-directory or unreadable path is logged and yields "".
	 */
	private final String listJarsInDir(String ClassPath){
		File ClassPathDir= gzFile.getFile(ClassPath);
		if(!ClassPathDir.exists()){
			jzHttpSrv.errorLog("Warning: can't load classpath '"+ClassPath+"' doesn't exist",null);
			return "";
		}else if(!ClassPathDir.isDirectory()){
			jzHttpSrv.errorLog("Warning: can't load classpath '"+ClassPath+"' it is not a directory",null);
			return "";
		}else if(!ClassPathDir.canRead()){
			jzHttpSrv.errorLog("Warning: can't load classpath '"+ClassPath+"', no premission to read",null);
			return "";
		}
		final StringBuffer systemClsPathTmp=new StringBuffer();

		// here use pathSeparator
		final String[] jars=ClassPathDir.list();
		if(jars!=null)
			for(int i=0;i<jars.length;i++){
				// A separator goes between accepted jars, never after the last one; subdirectories
				// and files that do not open as zip archives are skipped.
				final String curJar=ClassPath+jars[i];
				try{
					final File curJarFile=gzFile.getFile(curJar);
					if(curJarFile.isDirectory()) continue;
					new ZipFile(curJarFile).close(); // opening as zip checks that it is a jar
					if(systemClsPathTmp.length()>0) systemClsPathTmp.append(pathSeparator);
					systemClsPathTmp.append(curJar);
				}catch(Exception e){
					jzHttpSrv.debugLog("file "+curJar+" is not a jar, not add to classpath: "+e);
					continue;
				}
			}
		return systemClsPathTmp.toString();
	}

	public final String getTagLibClassPath(){
		return tagLibClassPath;
	}

	/**
	 * Synchronized so that a reload cannot interleave the classpath update with the loader swap;
	 * it first creates WEB-INF/lib if needed and only logs when that fails.
	 */
	private final synchronized void loadClassLoader(){
		String cpth=getWebLibPath();
		File f=gzFile.getFile(cpth);
		if(!f.exists()) {
			f.mkdirs();
			if(!f.exists()){
				jzHttpSrv.statusLog("initBeanLoader: WARNING Can't make "+cpth+" directory, beans (.jar form) may fail");
			}
		}
		this.tagLibClassPath=buildClassPath();
		genClassLoader= gzStackedClassLoader.getClsLdrFromPath(tagLibClassPath);
	}

	public final String getMainClassPath(){
		return servletCfg.getMainClassPath();
	}

	public final void setMainClassPath(String mainCp){
		servletCfg.setMainClassPath(mainCp);
	}

	/**
	 * Removes every type-0 tag that still has a URL mapping; tags without one are only logged.
	 */
	public final void unloadAllWars(){
		// tag type 0: war applications
		Enumeration enu=getWebAppConfig().getAllTagsOfType(0).keys();
		while(enu.hasMoreElements()){
			String realPathRmTem=((String)enu.nextElement());
			gTagContent tmp=servletCfg.getSrvUrlMapping(realPathRmTem);
			if(tmp!=null) {
				servletCfg.rmTag(0,realPathRmTem);
				jzHttpSrv.debugLog("removed war "+tmp.getTag()+" file="+tmp.getPath());
			}else jzHttpSrv.errorLog("Can't remove war "+realPathRmTem , null);
		}
	}


	/**
	 * Errors while loading WARs are logged and printed, never thrown; the relative wars/ directory
	 * is created with a single mkdir if missing.
	 */
	public final void reloadAllWars(){
		unloadAllWars();
		WapInfoBag.loadWapFileTag(getWebAppConfig());
		try{
			File warDir=gzFile.getFile(ServerConfigConsts.WARDIRECTORY);
			if(!warDir.exists()) warDir.mkdir();
			loadWarsFromDir(ServerConfigConsts.WARDIRECTORY);

		}catch(Exception e){
			jzHttpSrv.errorLog("reloadAllWars:"+e,e);
			System.out.println("error loading wars"+e);
		}
	}

	private final void loadWarsFromDir(String warDir) throws Exception{
		WapInfoBag.listLoadWapFileFromDir(getWebAppConfig(),warDir);
	}

	public final java.util.Hashtable getServletHolder() {
		return servletHolder;
	}

	/**
	 * Returns false only when the name is not held; otherwise it returns true even if destroying
	 * the servlet threw, since the error is only logged and the entry is still removed.
	 */
	public final boolean unloadServletByName(String servandMappingName){
		final ServletInfoBag curBag=(ServletInfoBag) servletHolder.get(servandMappingName);
		if(curBag==null){
			return false;
		}
		try{
			curBag.getServletRunner().destroySlt();
		}catch(Throwable e){
			jzHttpSrv.errorLog("error destroy servlet "+curBag.getServletRunner().getServlet(),e);
		}
		try{
			servletHolder.remove(servandMappingName);
		}catch(Exception e){
			jzHttpSrv.errorLog("error remove servlet "+curBag.getServletRunner().getServlet(),e);
		}
		return true;
	}

	/**
	 * Each type-7 tag is dropped from the config and its loaded classes from the JSP compiler; the
	 * returned Vector lists the removed paths in enumeration order.
	 */
	public final Vector clearJspServlets(){
		final Vector removedJsp=new Vector();
		final Enumeration jspServlets=getJspServletTags();
		while(jspServlets.hasMoreElements()){
			final String curTag=(String)jspServlets.nextElement();
			removeJspServlet(curTag);
			removedJsp.addElement(curTag);
		}
		return removedJsp;
	}
	private final Enumeration getJspServletTags(){
		// tag type 7: jsp servlets
		return getWebAppConfig().getAllTagsOfType(7).keys();
	};
	private final void removeJspServlet(String path){
		getWebAppConfig().rmTag(7,path);
		getJspCompiler().removeJsp(path); // remove loaded classes of this jsp
	}


	public final String getJspTempDir() {return this.jspTempDir;}
	public final String getJspTempTagCmpDir() {return this.jspTempTagCmpDir;}

	public final gzJspComponent getJspCompiler(){
		return this.mJspCompiler;
	}

	private final void checkCacheSettings() {
		if(servletCfg.getHttpMaxCacheSize()<0) servletCfg.setHttpMaxCacheSize(0);
		if(servletCfg.getHttpCacheOrgInterval()<=0) {
		} else {
		}
	}

	public final void setHttpCacheOrgInterval(int interval){
		servletCfg.setHttpCacheOrgInterval(interval);
	}

	/**
	 * Writes the current config to WEB-INF/web.xml, the same file the constructor reads.
	 */
	public final void saveServerConfig() throws IOException{
		getWebAppConfig().saveConfig(getWebXmlFile());
	}

	/**
	 * This context has no parent, so it is its own root.
	 */
	public final ContextInfoInterface getRootContext() {
		return this;
	}

}
