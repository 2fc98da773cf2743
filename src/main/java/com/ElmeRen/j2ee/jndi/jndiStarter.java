/*
 * Reads jndiConfig.xml from the server config directory when constructed, and binds one object for
 * each resource-env-ref and resource-ref entry under java:comp/env/ in an initial context served
 * by myContextFactory. Each entry's type is instantiated, with javax.sql.DataSource mapped to a
 * myDataSource tied to this starter. Its ResourceParams name/value pairs are then converted and
 * set through JavaBeans write methods before the object is bound. Connection pools live in a
 * static table keyed by string and are created lazily by getPool. execute closes them all and
 * clears the naming state kept in system properties.
 */
package com.ElmeRen.j2ee.jndi;

import com.ElmeRen.HttpSrv.ServerConfig;
import com.ElmeRen.HttpSrv.Task;
import com.ElmeRen.util.AttributeParser;
import com.ElmeRen.util.NodeList;
import com.ElmeRen.util.NodeMap;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class jndiStarter implements Task {
    /**
     * Static, so it is shared by every starter instance; keys come from getPool callers such as
     * myDataSource.
     */
    private static final Hashtable pools;
    /**
     * Captured when the starter is created, so later loads use the loader of the constructing
     * thread; myDataSource reads it through getClassLoader to find driver classes.
     */
    private final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    /**
     * Builds the binding path, creates an instance of type, applies the first ResourceParams
     * block's parameter entries as bean properties and binds the result; a parameter with no name
     * aborts with NamingException, while a failure setting one property is only printed and the
     * remaining parameters are still applied.
     */
    private final void bindResource(InitialContext context, String name, String type, NodeList resourceParams) throws Exception {
        // Example: a name of \jdbc\db becomes /jdbc/db, then jdbc/db once the leading slash is
        // dropped, and finally java:comp/env/jdbc/db.
        String path = name.replace('\\', '/');
        if (path.startsWith("/")) {
         path = path.substring(1);
        }

        path = "java:comp/env/" + path;
        NodeList parameters = null;
        if (resourceParams != null && resourceParams.size() > 0) {
         // Only the first ResourceParams element is read.
         parameters = resourceParams.getFirst().getNode("parameter");
        }

        // Trimmed so whitespace around the type text in the XML does not break the match or the
        // class lookup.
        type = type.trim();
        Object instance = null;
        Class beanClass = null;
        // DataSource is an interface and cannot be instantiated, so it is mapped to myDataSource,
        // which needs this starter for its pools and class loader.
        if (type.equals("javax.sql.DataSource")) {
         beanClass = myDataSource.class;
         instance = new myDataSource(this);
        }

        try {
         // Tried first with this class's own loader; any failure leaves instance null so the
         // context loader gets a turn.
         if (instance == null) {
            beanClass = Class.forName(type);
            instance = beanClass.newInstance();
         }
        } catch (Exception e) {
         // falls back to the context class loader below
        }

        if (instance == null) {
         // Second attempt through the loader captured at construction; a class it cannot find
         // propagates as ClassNotFoundException.
         beanClass = this.contextClassLoader.loadClass(type);
         if (beanClass != null) {
            instance = beanClass.newInstance();
         }
        }

        if (instance == null) {
         throw new NamingException("Can't init object " + path + " of type " + type + " ");
        } else {
         if (parameters != null) {
            // Descriptors are fetched once per resource and reused for every parameter.
            PropertyDescriptor[] descriptors = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();

            for(int i = 0; i < parameters.size(); ++i) {
               NodeMap parameter = parameters.getNode(i);
               NodeList nameList = parameter.getNode("name");
               NodeList valueList = parameter.getNode("value");
               // Stays empty when the value element is missing; setBeanProperty accepts an empty
               // value only for String properties.
               String value = "";
               if (nameList != null && nameList.size() != 0) {
                  String propertyName = nameList.getFirst().getLabel();
                  if (valueList != null && valueList.size() != 0) {
                     value = valueList.getFirst().getLabel();
                  }

                  try {
                     setBeanProperty(path, instance, descriptors, propertyName, value);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } else {
                  throw new NamingException("object name " + path + " type=" + type + " parameter don't have name field");
               }
            }
         }

         // Bound only after every parameter has been applied.
         NamingContext.bindObject(context, path, instance);
        }
    }

    /**
     * Finds the descriptor named propertyName by linear search, converts value from text to the
     * property's type and calls its write method reflectively. String takes the text as is,
     * Character takes its first char, and numeric wrappers and primitives are built with their
     * String constructors. An empty value fails for any non-String type, and numeric text that
     * does not parse throws NumberFormatException.
     */
    private static final void setBeanProperty(String objectName, Object bean, PropertyDescriptor[] descriptors, String propertyName, String value) throws Exception {
        // Single-element argument array for the one-parameter setter invoked below.
        Object[] args = new Object[]{null};

        int index;
        // Empty loop body; index stops at the first match, or at descriptors.length when nothing
        // matches.
        for(index = 0; index < descriptors.length && !descriptors[index].getName().equals(propertyName); ++index) {
        }

        if (index < descriptors.length) {
         Class propertyType = descriptors[index].getPropertyType();
         if (propertyType.equals(String.class)) {
            args[0] = value;
         } else {
            if (value.length() == 0) {
               throw new NamingException("value is null for object " + objectName + " method " + propertyName);
            }

            // Example: for an int property with value "42" the checks fall through to the Integer
            // branch and args[0] becomes Integer 42, which Method.invoke unboxes for a primitive
            // setter.
            if (!propertyType.equals(Character.class) && !propertyType.equals(Character.TYPE)) {
               if (!propertyType.equals(Byte.class) && !propertyType.equals(Byte.TYPE)) {
                  if (!propertyType.equals(Short.class) && !propertyType.equals(Short.TYPE)) {
                     if (!propertyType.equals(Integer.class) && !propertyType.equals(Integer.TYPE)) {
                        if (!propertyType.equals(Long.class) && !propertyType.equals(Long.TYPE)) {
                           if (!propertyType.equals(Float.class) && !propertyType.equals(Float.TYPE)) {
                              if (!propertyType.equals(Double.class) && !propertyType.equals(Double.TYPE)) {
                                 throw new NamingException("jndi Ojbect " + objectName + ": String conversion for property type '" + propertyType.getName() + "' not available");
                              }

                              args[0] = new Double(value);
                           } else {
                              args[0] = new Float(value);
                           }
                        } else {
                            args[0] = new Long(value);
                        }
                     } else {
                        args[0] = new Integer(value);
                     }
                  } else {
                     args[0] = new Short(value);
                  }
               } else {
                  args[0] = new Byte(value);
               }
            } else {
                // Only the first character is used, so "abc" sets 'a'.
                args[0] = new Character(value.charAt(0));
            }
         }

         Method writeMethod = descriptors[index].getWriteMethod();
         // A read-only property has a getter but no setter, which leaves the write method null.
         if (writeMethod == null) {
            throw new NamingException("jndi init: Obj " + objectName + ": Write not allowed for method: " + propertyName);
         }

         writeMethod.invoke(bean, args);
        }

        // index equals the length only when the search loop found no descriptor named
        // propertyName.
        if (index == descriptors.length) {
         throw new NamingException("No set method found for property: " + propertyName + " object name=" + objectName);
        }
    }

    /**
     * Returns the stored pool for key, or creates one and stores it for later calls; synchronized
     * on this instance, so concurrent calls through it cannot create two pools for one key.
     */
    public synchronized ConnectionPool getPool(String key) {
        ConnectionPool pool = (ConnectionPool)pools.get(key);
        if (pool == null) {
         pool = new ConnectionPool(this, 20);
         pools.put(key, pool);
        }

        return pool;
    }

    /**
     * Closes every pooled connection, then empties the shared pool table and the binding table
     * that myContextFactory placed in system properties.
     */
    public final void execute() {
        Enumeration keys = pools.keys();

        while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         ConnectionPool pool = (ConnectionPool)pools.get(key);
         if (pool != null) {
            pool.closeAll();
         }
        }

        pools.clear();
        Hashtable table = (Hashtable)System.getProperties().get(myContextFactory.TABLE_KEY);
        if (table != null) {
         table.clear();
        }

        // With the cached context removed, myContextFactory builds a new context with a new table
        // on its next call.
        System.getProperties().remove(myContextFactory.CONTEXT_KEY);
    }

    /**
     * Installs myContextFactory as the initial context factory, then parses the config and binds
     * each entry in order. A malformed entry or failed binding aborts construction with an
     * exception, and entries bound before it stay bound.
     */
    public jndiStarter() throws Exception {
        System.setProperty("java.naming.factory.initial", "com.ElmeRen.j2ee.jndi.myContextFactory");
        InitialContext context = new InitialContext();
        String configFile = ServerConfig.CONFIG_DIR;
        // The file name is appended directly, so CONFIG_DIR must end with a path separator.
        configFile = configFile + "jndiConfig.xml";
        // Closed in the finally block below whether parsing succeeds or throws.
        InputStreamReader reader = new FileReader(configFile);

        try {
         // The first jndiCfg node holds both lists: resource-env-ref entries are bound first, then
         // resource-ref entries.
         NodeMap config = (new AttributeParser(reader, configFile, false)).parse().getNode("jndiCfg").getFirst();
         NodeList envRefs = config.getNode("resource-env-ref");
         if (envRefs != null) {
            for(int i = 0; i < envRefs.size(); ++i) {
               NodeMap envRef = envRefs.getNode(i);
               NodeList typeList = envRef.getNode("res-env-ref-type");
               // A missing type or name element is reported as a ParseException; only the first
               // element of each list is used.
               if (typeList == null) {
                  throw new ParseException("empty res-env-ref-type", 0);
               }

               NodeList nameList = envRef.getNode("res-env-ref-name");
               if (nameList == null) {
                  throw new ParseException("empty res-env-ref-name", 0);
               }

               String refType = typeList.getFirst().getLabel();
               this.bindResource(context, nameList.getFirst().getLabel(), refType, envRef.getNode("ResourceParams"));
            }
         }

         NodeList resourceRefs = config.getNode("resource-ref");
         if (resourceRefs != null) {
            for(int i = 0; i < resourceRefs.size(); ++i) {
               NodeMap resourceRef = resourceRefs.getNode(i);
               NodeList typeList = resourceRef.getNode("res-type");
               if (typeList == null) {
                  throw new ParseException("empty res-type", 0);
               }

               NodeList nameList = resourceRef.getNode("res-ref-name");
               if (nameList == null) {
                  throw new ParseException("empty res-name", 0);
               }

               String refType = typeList.getFirst().getLabel();
               this.bindResource(context, nameList.getFirst().getLabel(), refType, resourceRef.getNode("ResourceParams"));
            }
         }
        } finally {
         reader.close();
        }

    }

    /**
     * Static accessor that lets myDataSource read its owner's captured class loader.
     */
    static ClassLoader getClassLoader(jndiStarter starter) {
        return starter.contextClassLoader;
    }

    static {
     // Runs once per class load, so pools outlive individual starters until execute clears them.
     pools = new Hashtable();
    }
}
