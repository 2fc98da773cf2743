/*
 * Keeps one ServletInfoBag per servlet name in the context's servlet holder and hands out its
 * ServletRunner, building one on first use and rebuilding it when auto reload is on and a newer
 * version is reported. findServletRunner looks up the bag, destroys the old runner when a reload
 * is due, then calls loadServlet, which instantiates the configured class or compiles a JSP
 * through getJspMappedServlet. A static lock guards the final holder check and store.
 * unloadAllServlets and getServletNames walk the same holder keys.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ClassLoaderSupporter;
import com.ElmeRen.HttpSrv.clsLdr.gzGenClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg$ServerServletAlias;
import com.ElmeRen.HttpSrv.util.gTagContent;
import com.ElmeRen.jspCompiler.bJspServlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * ServletInfoBag holds the servlet runner for a servlet stored in the context's servlet holder.
 * NOTE: the servlet name is used as the key to obtain the servlet info bag from the servlet holder
 * @see ContextInfoInterface
 */
public final class ServletInfoBag
{
    /**
     * The servlet runner object for this servlet info bag.
     * @see ServletRunner
     */
    private ServletRunner servletRunner = null;

    /**
     * Static, so one monitor is shared by every context and servlet name.
     */
    private static final Object lock = new Object();
    public ServletRunner getServletRunner()
    {
        return servletRunner;
    }

    boolean newVersionAvailable(boolean autoReload)
    {
        if (autoReload == false) return false;
        if (getServletRunner() == null) return true;
        return getServletRunner().newVersionAvailable();
    }


    /**
     * Get the servlet runner for a servlet, loading or reloading it when needed
     * @param uri requested tag content, may be null
     * @param xmlServletName servlet name
     * @param objWapInfo running context information
     * @return servlet runner representing the servlet
     * @see ServletRunner
     */
    public static synchronized ServletRunner findServletRunner(
      gTagContent uri
    , String xmlServletName
    , ContextInfoInterface objWapInfo) throws ServletException, IOException
    {
        boolean autoReload = ClassLoaderSupporter.autoReload;
        String jspFileName="";

        // The usable tag becomes the runner's mapping for class servlets; a null uri gives an
        // empty mapping.
        if (uri == null) jspFileName="";
        else jspFileName = uri.getUsableTag();

        // The holder is keyed by servlet name, so the same name always maps to the same bag.
        ServletInfoBag servletInfoBag = (ServletInfoBag) objWapInfo.getServletHolder().get(xmlServletName);

        if ((servletInfoBag == null) || (servletInfoBag.newVersionAvailable(autoReload)))
        {
          if (servletInfoBag != null)
          {
            ServletRunner srv1;
            Servlet oldServlet;
            ClassLoader oldCls=null;

            // get old servlet and destroy it first
            srv1 = servletInfoBag.getServletRunner();
            if (srv1!=null)
            {
                oldServlet = servletInfoBag.getServletRunner().getServlet();
                if (oldServlet != null)
                {
                  oldCls= oldServlet.getClass().getClassLoader();
                  srv1= servletInfoBag.getServletRunner();
                  if (srv1!=null)
                  {
                     servletInfoBag.setServletRunner(null);
                     srv1.destroySlt();

                     // Only servlets whose class came from a gzGenClassLoader call
                     // getReloadClassLoader on the context's loader.
                     if ((oldCls!=null)&&(oldCls instanceof gzGenClassLoader))
                     {
                       // reload this class loader
                        objWapInfo.getGenClassLoader().getReloadClassLoader();
                     }
                  }
                }
            }
          }
          else servletInfoBag = new ServletInfoBag();  // add new entry in hashtable

          xmlCfg$ServerServletAlias servletAlias = objWapInfo.getWebAppConfig().getServletAliasLoadInfo(xmlServletName);

          // Thrown before anything is stored, so the holder keeps whatever entry it had.
          if (servletAlias==null) throw new IllegalArgumentException("Can't find servlet alias "+xmlServletName);
          synchronized (lock)
          {
            // Re-reads the holder under the lock; if another bag is already stored and current,
            // that one is returned and the local bag is dropped.
            ServletInfoBag servletInfoBagTest=(ServletInfoBag) objWapInfo.getServletHolder().get(xmlServletName);

            /* if it is not there yet or has a new version*/
            if ((servletInfoBagTest == null) || (servletInfoBagTest.newVersionAvailable(autoReload)))
            {
              servletInfoBag.loadServlet(xmlServletName, jspFileName, objWapInfo, servletAlias);
              objWapInfo.getServletHolder().put(xmlServletName, servletInfoBag);
            } else servletInfoBag = servletInfoBagTest;
          }
        }
        return servletInfoBag.getServletRunner();
    }

    /**
     * A non-null class name creates the servlet by reflection, otherwise the alias is served as a
     * JSP. IOException passes through unchanged; any other failure is wrapped in
     * gzHttpException(e, false).
     */
    private synchronized void loadServlet(final String alias, String mapping, final  ContextInfoInterface objWapInfo,  final xmlCfg$ServerServletAlias servletAlias) throws ServletException, IOException
    {
       try
       {
           gzServletConfig servletConfig = new gzServletConfig(alias, servletAlias.getInitParam(), objWapInfo);
           String cn=servletAlias.getClassName();

           if (jzHttpSrv.getBajieSrvDbgMode(2))jzHttpSrv.debugLog("dbgrm load class "+cn);

           if (cn!=null) // load class name
           {
             Class cls=objWapInfo.getGenClassLoader().loadClass(cn);
             if (jzHttpSrv.getBajieSrvDbgMode(2))jzHttpSrv.debugLog("dbgrm loaded class is "+cn);

             if (cls!=null)
             {
               // Class.newInstance needs an accessible no-argument constructor and the class must
               // implement Servlet, or this throws.
               final Servlet servlet = (Servlet) cls.newInstance();
               setServletRunner(new ServletRunner(servlet, servletConfig, "", mapping, servletAlias));
             }
             else throw new IOException("can't find class for "+alias+" class name "+cn);
           }
           else // load jsp file
           {
               // The JSP path uses an empty mapping rather than the requested tag.
               setServletRunner(getJspMappedServlet(alias, servletAlias, objWapInfo, null, ""));
           }
      }
      catch (IOException e) {throw e;}
      catch (Exception e) {throw new gzHttpException(e, false);}
    }

    public static ServletRunner getJspMappedServlet(String jspf, xmlCfg$ServerServletAlias srvAlias, final  ContextInfoInterface objWapInfo, final WapInfoBag wapBag, String mapping) throws java.lang.ClassNotFoundException, java.lang.InstantiationException,javax.servlet.ServletException, java.lang.IllegalAccessException, IOException
    {
      ContextInfoInterface theInfo = objWapInfo;
      // A non-null wapBag replaces the context for compiling the JSP and registering its tag.
      if (wapBag!=null) theInfo=wapBag;
      ServletRunner srv = bJspServlet.getJspServlet(srvAlias.getJspFileName(), theInfo);

      // Registers the runner in the web app config under the JSP file name.
      theInfo.getWebAppConfig().addTag(srvAlias.getJspFileName(), 7, srv);
      return srv;
    }

    /**
     * Private: bags are only created inside findServletRunner.
     */
    private ServletInfoBag()
    {
    }

    private void setServletRunner(ServletRunner servletRunner)
    {
        this.servletRunner = servletRunner;
    }

    public static void unloadAllServlets(ContextInfoInterface objWapInfo)
    {
      Enumeration e;
      String currentKey;
      // The key enumeration is fetched again on every pass, so the loop ends only once
      // unloadServletByName has removed every key from the holder.
      while ((e=(objWapInfo.getServletHolder().keys())).hasMoreElements())
      {
        currentKey=(String) e.nextElement();
        if (jzHttpSrv.getDebugMode()) jzHttpSrv.debugLog("dbgrm: unloading "+currentKey);
        objWapInfo.unloadServletByName(currentKey);
      }
    }

    /**
     * Returns a snapshot of the servlet names; the initial capacity of 5 only sizes the Vector,
     * which grows as needed.
     */
    public static Vector getServletNames(ContextInfoInterface objWapInfo)
    {
      Vector ret=new Vector(5);
      for (Enumeration e=objWapInfo.getServletHolder().keys();e.hasMoreElements();)
      {
        ret.addElement((String) e.nextElement());
      }
      return ret;
    }
}
