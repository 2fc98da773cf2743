/*
 * Pairs an immutable name with a dispatcher field that other classes in the package can assign
 * directly.
 */
package com.ElmeRen.HttpSrv;

/**
 * 这个类保存servlet等的名称
 */
public final class NamedHolder
{
  /**
   * 名称
   */
  private final String name;
  /**
   * servlet分派器
   */
  protected ServletRequestDispatcher holder;

  /**
   * 构造函数，带名称参数
   */
  public NamedHolder(String name)
  {
    this.name = name;
  }

  /**
   * 获得其名称
   */
  public final String getName()
  {
    return name;
  }
}
