package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServletRequestDispatcher;

/**
 * Holds one dispatcher, reached only through static accessors. The owner passed to the constructor
 * is not stored.
 */
final class ConfigHolder {
    private ServletRequestDispatcher dispatcher;

    private ConfigHolder() {
    }

    ConfigHolder(StaticIncludeCompiler owner) {
      this();
    }

    static ServletRequestDispatcher getDispatcher(ConfigHolder t) {
      return t.dispatcher;
    }

    static ServletRequestDispatcher setDispatcher(ConfigHolder t, ServletRequestDispatcher dispatcher) {
      // Returns the value just assigned.
      return t.dispatcher = dispatcher;
    }
  }
