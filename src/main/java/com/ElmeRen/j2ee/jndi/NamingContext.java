/*
 * Names are resolved one component at a time: a context looks up the first component in its own
 * table and hands the rest of the name to the context found there. Binding, rebinding and
 * unbinding first find the context that holds the last component through parentOf, then change
 * that context's table directly. createSubcontext builds a child with its own empty table and a
 * namespace position composed from its parent's, then binds it. bindObject walks or creates the
 * chain of sub-contexts for a slash-separated path, and the list methods copy a table into a
 * Vector before enumerating it.
 */
package com.ElmeRen.j2ee.jndi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * In-memory naming context. Names are composite names split at '/', so "java:comp/env/jdbc/main"
 * is the chain of sub-contexts "java:comp", "env" and "jdbc" holding the object bound as "main".
 * Each context keeps its bindings in a Hashtable; the initial context uses the table handed in by
 * myContextFactory, so clearing that table unbinds everything.
 */
public class NamingContext implements Context, NameParser {
    private final Hashtable environment;
    private final String label;
    private final Hashtable bindings;
    /**
     * Position of this context in the namespace; empty for a context made by the public
     * constructor.
     */
    private final Name prefix;

    public NamingContext(Hashtable environment, String label, Hashtable bindings) {
        this(environment, label, bindings, new CompositeName());
    }

    private NamingContext(Hashtable environment, String label, Hashtable bindings, Name prefix) {
        // The environment is cloned, so addToEnvironment on one context or view never changes the
        // caller's table or another view's; a null environment starts empty.
        this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        this.label = label;
        // The bindings table is not copied, so every view made from it by lookup of an empty name
        // sees the same bindings.
        this.bindings = bindings;
        this.prefix = prefix;
    }

    /**
     * Binds object under path, creating the missing sub-contexts on the way; an object already
     * bound under the full path is replaced.
     */
    static void bindObject(Context context, String path, Object object) throws NamingException {
        Name name = new CompositeName(path);
        Context current = context;
        // Walks every component but the last: for "jdbc/pool/main" it visits "jdbc" and "pool",
        // then binds "main" in the context it reached.
        for (int i = 0; i < name.size() - 1; i++) {
            Object next;
            try {
                next = current.lookup(name.get(i));
            } catch (NameNotFoundException e) {
                // A missing component becomes a new empty sub-context of the current one.
                next = current.createSubcontext(name.get(i));
            }
            if (!(next instanceof Context)) {
                throw new NotContextException(name.get(i) + " in " + path + " is not a context");
            }
            current = (Context) next;
        }
        // rebind, not bind, so a second call with the same path replaces the earlier object
        // instead of throwing.
        current.rebind(name.get(name.size() - 1), object);
    }

    public Name parse(String name) throws InvalidNameException {
        return new CompositeName(name);
    }

    /**
     * The context that holds the last component of name.
     */
    private final NamingContext parentOf(Name name) throws NamingException {
        if (name.isEmpty()) {
            throw new InvalidNameException("empty name in " + label);
        }
        // A single-component name is held by this context itself.
        if (name.size() == 1) {
            return this;
        }
        // For "a/b/c", getPrefix(2) is "a/b", looked up from this context; it must be a
        // NamingContext and not just any Context because callers reach into its bindings table.
        Object parent = lookup(name.getPrefix(name.size() - 1));
        if (!(parent instanceof NamingContext)) {
            throw new NotContextException(name.getPrefix(name.size() - 1) + " is not a context");
        }
        return (NamingContext) parent;
    }

    private static final String lastOf(Name name) {
        return name.get(name.size() - 1);
    }

    /**
     * An empty name gives a new view of this context, as the Context contract asks.
     */
    public Object lookup(Name name) throws NamingException {
        if (name.isEmpty()) {
            // The view gets the same bindings and prefix, plus its own copy of the environment.
            return new NamingContext(environment, label, bindings, prefix);
        }
        Object found = bindings.get(name.get(0));
        // A Hashtable cannot hold null values, so null here always means unbound.
        if (found == null) {
            throw new NameNotFoundException(name + " not bound in " + label);
        }
        if (name.size() == 1) {
            return found;
        }
        if (!(found instanceof Context)) {
            throw new NotContextException(name.get(0) + " is not a context");
        }
        // getSuffix(1) drops the first component, so "a/b" looks up "a" here and asks that context
        // for "b".
        return ((Context) found).lookup(name.getSuffix(1));
    }

    public Object lookup(String name) throws NamingException {
        return lookup(parse(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        NamingContext parent = parentOf(name);
        // Unlike rebind, bind refuses a name that is already taken.
        if (parent.bindings.get(lastOf(name)) != null) {
            throw new NameAlreadyBoundException(name + " already bound");
        }
        parent.bindings.put(lastOf(name), obj);
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(parse(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        parentOf(name).bindings.put(lastOf(name), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebind(parse(name), obj);
    }

    public void unbind(Name name) throws NamingException {
        // Removing a name that is not bound does nothing; a missing parent context still throws
        // from parentOf.
        parentOf(name).bindings.remove(lastOf(name));
    }

    public void unbind(String name) throws NamingException {
        unbind(parse(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        Object obj = lookup(oldName);
        // Binding before unbinding means a newName that is already taken throws and leaves oldName
        // bound.
        bind(newName, obj);
        unbind(oldName);
    }

    public void rename(String oldName, String newName) throws NamingException {
        rename(parse(oldName), parse(newName));
    }

    private final Hashtable bindingsOf(Name name) throws NamingException {
        // An empty name yields a view of this context, so list("") lists this context's own
        // bindings.
        Object target = lookup(name);
        if (!(target instanceof NamingContext)) {
            throw new NotContextException(name + " is not a context");
        }
        return ((NamingContext) target).bindings;
    }

    public NamingEnumeration list(Name name) throws NamingException {
        Hashtable table = bindingsOf(name);
        Vector pairs = new Vector();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Each pair gives the class name of the bound object itself.
            pairs.addElement(new NameClassPair(key, table.get(key).getClass().getName()));
        }
        return new ListEnumeration(pairs.elements());
    }

    public NamingEnumeration list(String name) throws NamingException {
        return list(parse(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        Hashtable table = bindingsOf(name);
        Vector pairs = new Vector();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            pairs.addElement(new Binding(key, table.get(key)));
        }
        return new ListEnumeration(pairs.elements());
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(parse(name));
    }

    public void destroySubcontext(Name name) throws NamingException {
        NamingContext parent = parentOf(name);
        Object sub = parent.bindings.get(lastOf(name));
        // A missing name is not an error; a bound object that is not a context is refused and
        // stays bound.
        if (sub != null && !(sub instanceof Context)) {
            throw new NotContextException(name + " is not a context");
        }
        parent.bindings.remove(lastOf(name));
    }

    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(parse(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        // composeName puts this context's prefix first: creating "jdbc" in a context at
        // "java:comp/env" gives "java:comp/env/jdbc" as both the label and the prefix of the
        // child.
        Name subPrefix = composeName(name, prefix);
        NamingContext sub = new NamingContext(environment, subPrefix.toString(), new Hashtable(), subPrefix);
        // bind goes through parentOf, so a multi-component name creates the child in the context
        // holding its last component, and an existing binding makes it throw.
        bind(name, sub);
        return sub;
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(parse(name));
    }

    /**
     * No links are kept, so this is lookup.
     */
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return this;
    }

    public NameParser getNameParser(String name) throws NamingException {
        return this;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Cloning keeps addAll from changing the prefix passed in, which createSubcontext passes
        // as this context's own prefix.
        return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(parse(name), parse(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Only this view's cloned environment changes.
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        return (Hashtable) environment.clone();
    }

    /**
     * The bindings are shared by every InitialContext and are dropped by jndiStarter.execute, so
     * closing one view has nothing of its own to release.
     */
    public void close() throws NamingException {
        return;
    }

    public String getNameInNamespace() throws NamingException {
        return prefix.toString();
    }

    public String toString() {
        return label;
    }

    /**
     * Walks a snapshot of a context's names or bindings; close ends the walk.
     */
    private static final class ListEnumeration implements NamingEnumeration {
        /**
         * Not final because close replaces it.
         */
        private Enumeration elements;

        ListEnumeration(Enumeration elements) {
            this.elements = elements;
        }

        public boolean hasMore() {
            return elements.hasMoreElements();
        }

        public boolean hasMoreElements() {
            return elements.hasMoreElements();
        }

        public Object next() {
            return elements.nextElement();
        }

        public Object nextElement() {
            return elements.nextElement();
        }

        public void close() {
            // An empty enumeration makes hasMore and hasMoreElements answer false from now on.
            elements = new Vector().elements();
        }
    }
}
