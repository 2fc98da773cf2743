package com.ElmeRen.HttpSrv;

import javax.servlet.http.HttpServletRequest;

/**
 * 日志接口
 */
public interface Logger
{

  /**
   * 记录http访问
   */
  public void httpMsg(HttpServletRequest request);

  /**
   * 记录servlet 运行日志
   */
  public void servletMsg(String servlet, String msg);

  /**
   * 记录错误日志
   */
  public void errMsg(String title, String msg, Throwable throwable);

  /**
   * 记录系统运行日志
   */
  public void srvMsg(String msg);

  /**
   * 普通日志
   */
  public void outLog(String msg);

  /**
   * 使缓存中的日志写到文件
   */
  public void flush();

  /**
   * 关闭日志
   */
  public void close();

  /**
   * 重新初始化日志
   */
  public void reinit();

  /**
   * 记录端口日志
   */
  public void portLog(int port, boolean success);
};
