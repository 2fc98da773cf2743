/*
 * Callback interface whose single handle method receives a ServerContext.
 */
package com.ElmeRen.HttpSrv;

public interface ResultCallback {
  void handle(ServerContext ctx);
}
