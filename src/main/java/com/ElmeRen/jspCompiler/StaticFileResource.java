package com.ElmeRen.jspCompiler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A statically included file, opened through the owner's context and resolved again on every open.
 */
class StaticFileResource extends ResourceSource {
  private final StaticIncludeCompiler owner;
  private final String path;

  StaticFileResource(StaticIncludeCompiler compiler, String path) throws
      FileNotFoundException {
    this.owner = compiler;
    this.path = path;
  }

  public InputStream openStream() throws IOException {
    InputStream in = StaticIncludeCompiler.
        getContext(owner).openResource(path);
    // A null stream means not found. It becomes an exception, so callers never receive null.
    if (in == null) {
      throw new FileNotFoundException("Can't find resource for static file " + path);
    }
    return in;
  }
}
