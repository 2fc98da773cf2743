/*
 * Answers server and client questions for one connection from three sources. The socket gives
 * addresses and ports, the request's Host header gives the server name, and the scheme source
 * gives the scheme and security. The socket and request must be set before their getters are used,
 * or those getters throw NullPointerException.
 */
package com.ElmeRen.HttpSrv;

import java.net.Socket;

import javax.servlet.http.HttpServletRequest;

/**
 * 保存一个连接的请求信息，基于socket及请求头
 */
final class RequestInfo implements RequestInfo2
{

  private final StringSource schemeSource;
  private Socket socket;
  private int serverPort;
  private HttpServletRequest request;

  RequestInfo(StringSource schemeSource)
  {
    this.schemeSource = schemeSource;
  }

  private final void setSocket(Socket socket)
  {
    this.socket = socket;
  }

  public final void setRequest(HttpServletRequest request)
  {
    this.request = request;
  }

  public final String getHost()
  {
    return request.getHeader("host");
  }

  public final void setServerPort(int port)
  {
    this.serverPort = port;
  }

  public final int getServerPort()
  {
    // Returns whatever setServerPort stored.
    return serverPort;
  }

  public final String getLocalAddr()
  {
    // Returns the text before the first colon of the local address, or all of it when there is no
    // colon.
    String name = socket.getLocalAddress().getHostAddress();
    int index = name.indexOf(':');
    return index < 0 ? name : name.substring(0, index);
  }

  public final String getServerName()
  {
    String host = getHost();
    if (host != null) {
      final int index = host.indexOf(':');
      // The Host header without its port, e.g. "host:8080" gives "host"; without the header it
      // falls back to getLocalAddr.
      return index < 0 ? host : host.substring(0, index);
    }
    return getLocalAddr();
  }

  public final int getRemotePort()
  {
    return socket.getPort();
  }

  public final String getRemoteAddr()
  {
    return socket.getInetAddress().getHostAddress();
  }

  public final String getRemoteHost()
  {
    // getHostName may perform a reverse DNS lookup, unlike getRemoteAddr.
    return socket.getInetAddress().getHostName();
  }

  public final boolean isSecure()
  {
    // The connection counts as secure only when the scheme name is exactly "https", compared
    // case-sensitively.
    return schemeSource.getName().equals("https");
  }

  public final String getScheme()
  {
    return schemeSource.getName();
  }

  /**
   * Gives package code static access to the private setSocket.
   */
  static void setSocketOf(RequestInfo requestInfo, Socket socket)
  {
    requestInfo.setSocket(socket);
  }
}
