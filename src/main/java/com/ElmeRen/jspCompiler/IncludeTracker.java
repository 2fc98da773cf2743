package com.ElmeRen.jspCompiler;

import java.text.ParseException;
import java.util.Vector;

/**
 *
 * <p>Description: A bean used to maintain infos for include procedure</p>
 *
 */
final class IncludeTracker {

    /*compiler that is told about compiled includes*/
    private IncludeCompiler owner;

    private Vector childChunks = new Vector();
    private Vector parentChunks = new Vector();
    /**
     * Shared with the caller when one is passed in, so a nested tracker sees every outer include;
     * each entry is a two-element array of file name and location.
     */
    private final Vector includeStack;

    private void setChildChunks(Vector childChunks) {
        this.childChunks = childChunks;
    }

    private void setParentChunks(Vector parentChunks) {
        this.parentChunks = parentChunks;
    }

    public IncludeTracker(IncludeCompiler compiler, Vector includeStack) {
        this.owner = compiler;
        if (includeStack != null) {
            this.includeStack = includeStack;
            this.includeStack.addElement(new String[] {
                                         null, null});
        }
        else {
            this.includeStack = new Vector();
            this.includeStack.addElement(new String[] {
                null, null});
        }
    }

    private void setTop(String fileName, String loc) {
        String[] buzy = (String[]) includeStack.lastElement();
        buzy[0] = fileName;
        buzy[1] = loc;
    }

    private void checkRecursion(String fileName) throws ParseException {
        int size = includeStack.size();
        // The bound size - 1 skips the top entry, which belongs to this tracker itself; entries
        // whose file name is not yet set are skipped.
        for (int i = 0, buzz = size - 1; i < buzz; i++) {
            String[] part = (String[]) includeStack.elementAt(i);
            if (part == null || part[0] == null)
                continue;
            if (part[0].equals(fileName)) {
                throw new ParseException("Error: jsp compile on staticly " +
                                         "included file " + fileName +
                                         " is recursivly included, previous inc at " +
                                         part[1], 0);
            }
        }
    }

    Vector getChildChunks() {
        return childChunks;
    }

    Vector getParentChunks() {
        return parentChunks;
    }

    /**
     * Report a compiled include to the owner with copies of the chunk lists and the include stack.
     */
    private void recordCompiled(String myName) throws Exception {
        owner.compileInclude(myName,
                                          (Vector) getChildChunks().clone(),
                                          (Vector) getParentChunks().clone(),
                                          (Vector) getIncludeStack().clone());
    }

    final Vector getIncludeStack() {
        return includeStack;
    }

    static void setChildChunksOf(IncludeTracker tracker, Vector chunks) {
      tracker.setChildChunks(chunks);
    }

    static void setParentChunksOf(IncludeTracker tracker, Vector chunks) {
      tracker.setParentChunks(chunks);
    }

    static Vector getParentChunksOf(IncludeTracker tracker) {
        return tracker.parentChunks;
      }

    static void setTopOf(IncludeTracker tracker, String fileName, String loc) {
      tracker.setTop(fileName, loc);
    }

    static void checkRecursionOf(IncludeTracker tracker, String fileName) throws ParseException {
      tracker.checkRecursion(fileName);
    }

    static void recordCompiledOf(IncludeTracker tracker, String fileName) throws Exception {
      tracker.recordCompiled(fileName);
    }

    static Vector getIncludeStackOf(IncludeTracker tracker) {
      return tracker.includeStack;
    }
}
