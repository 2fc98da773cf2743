/*
 * Combines an ordered list of child class loaders into one loader, one child per class path entry,
 * and searches them front to back. Every child gets this stack set as its parent loader when
 * added. Reloading swaps out only the children that are invalid or report a new version, so the
 * stack object itself stays in use. unloadClassLoader unloads every child and then empties the
 * list.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.util.gzFile;

import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public final class gzStackedClassLoader extends gzGenClassLoader {

    /**
     * Child loaders in search order; index 0 is tried first by every lookup.
     */
    private final Vector loaders;

    public gzStackedClassLoader() {
        super(null);
        loaders = new Vector();
    }

    public gzStackedClassLoader(ClassLoader parentClsldr) {
        super(null, parentClsldr);
        loaders = new Vector();
    }

    public void addClassLoader(gzGenClassLoader ldr) {
        ldr.setParentLdr(this);
        loaders.addElement(ldr);
    }

    /**
     * Inserting at index 0 makes this loader win over all loaders added earlier.
     */
    public void addClassLoaderToTop(gzGenClassLoader ldr) {
        ldr.setParentLdr(this);
        loaders.insertElementAt(ldr, 0);
    }

    /**
     * Returns the first non-null stream from the children; the parent loader is never asked, so
     * null means no child has the resource.
     */
    public InputStream getResourceAsStream(String name) {
        InputStream in;
        for (int i = 0; i < loaders.size(); i++) {
            if ((in = ((gzGenClassLoader) loaders.elementAt(i)).getResourceAsStream(name)) != null) {
                return in;
            }
        }
        return null;
    }

    public void unloadClassLoader() {
        for (int i = 0; i < loaders.size(); i++) {
            ((gzGenClassLoader) loaders.elementAt(i)).unloadClassLoader();
        }
        loaders.removeAllElements();
    }

    /**
     * Children that are still valid and have no new version are kept as they are. Any other child
     * is asked for a replacement, which takes its slot only if non-null. A failure is logged and
     * the old child stays, so one bad entry does not stop the rest from reloading.
     */
    public gzGenClassLoader getReloadClassLoader() {
        for (int i = 0; i < loaders.size(); i++) {
            gzGenClassLoader ldr = (gzGenClassLoader) loaders.elementAt(i);
            if (ldr.getIsValid() && (!ldr.newVersionAvailable())) {
                continue;
            }
            try {
                gzGenClassLoader newLdr = ldr.getReloadClassLoader();
                if (newLdr != null) {
                    loaders.setElementAt(newLdr, i);
                }
            }
            catch (Throwable err) {
                ClassLoaderSupporter.errorLog("Error reload classloader", err);
            }
        }
        return this;
    }

    /**
     * Stops at the first child reporting a new version and marks the whole stack invalid before
     * returning true.
     */
    public boolean newVersionAvailable() {
        for (int i = 0; i < loaders.size(); i++)
            if (((gzGenClassLoader) loaders.elementAt(i)).newVersionAvailable()) {
                this.setInvalid();
                return true;
            }
        return false;
    }

    /**
     * Tries Class.forName first, so classes visible to this class's own loader always take
     * precedence over the stacked children.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        Class loadCls = null;
        try {
            loadCls = Class.forName(name);
            if (loadCls != null) {
                return loadCls;
            }
        } catch (Exception err) {}
        for (int i = 0; i < loaders.size(); i++) {
            gzGenClassLoader ldr = (gzGenClassLoader) loaders.elementAt(i);
            try {
                // A child counts as having the class only if gzDefineClass returns non-null;
                // exceptions from it are ignored and the next child is tried.
                loadCls = ldr.gzDefineClass(name, null);
            }
            catch (Exception err) {}
              if (loadCls != null) {
                  loadCls = ldr.loadClass(name);
              }
              if (loadCls != null) {
                  break;
              }
        }
        // Reached only when no child produced the class; without a parent loader the result is
        // null instead of a ClassNotFoundException.
        if ((loadCls == null) && (getParentLdr() != null)) {
            return getParentLdr().loadClass(name);
        }

        return loadCls;
    }

    /**
     * Splits the path on the platform separator, e.g. "lib:app.jar" on Unix gives two entries.
     * Directories get a gzFileClassLoader and anything else a gzJarClassLoader. Missing entries
     * and entries whose loader cannot be built are logged and skipped, so the result may have
     * fewer children than the path has entries, or none.
     */
    public static gzStackedClassLoader getClsLdrFromPath(String classPath) {
        gzStackedClassLoader stackloader = new gzStackedClassLoader();
                       StringTokenizer toker = new StringTokenizer(classPath, File.pathSeparator);

                       while (toker.hasMoreElements()) {
                           String classPathItem = (String) toker.nextElement();
                           File curFile = gzFile.getFile(classPathItem);
                           if (!curFile.exists())
                               ClassLoaderSupporter.errorLog(
                                   "Warning: Class path " + curFile +
                                   " doesn't exist", null);
                           else {
                               try {
                                   if (curFile.isDirectory()) {
                                       stackloader.addClassLoader(
                                           new gzFileClassLoader(classPathItem,
                                               (gzGenClassLoader) stackloader));
                                   } else {
                                       stackloader.addClassLoader(
                                           new gzJarClassLoader(curFile,
                                               (gzGenClassLoader) stackloader));
                                   }
                               } catch (Throwable err) {
                                   ClassLoaderSupporter.errorLog("Error loading class path " + curFile + ":" + err,
                                       null);
                               }
                           }
                       }
                       return stackloader;
    }
}
