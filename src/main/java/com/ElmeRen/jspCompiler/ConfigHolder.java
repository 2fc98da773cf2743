package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServletRequestDispatcher;

/**
 * Holds one dispatcher, reached only through static accessors. The owner passed to the constructor
 * is not stored.
 */
final class ConfigHolder {
    private ServletRequestDispatcher config;

    private ConfigHolder() {
    }

    ConfigHolder(StaticIncludeCompiler owner) {
      this();
    }

    static ServletRequestDispatcher getConfig(ConfigHolder t) {
      return t.config;
    }

    static ServletRequestDispatcher setConfig(ConfigHolder t, ServletRequestDispatcher config) {
      // Returns the value just assigned.
      return t.config = config;
    }
  }
