package com.ElmeRen.HttpSrv;

/**
 * A piece of code that can be run by a caller.
 */
public interface Task {
	/**
	 * Executes this task. The way execution occurs, concurrent or
	 * synchronous, is determined by the caller.
	 */
	public void execute() throws Exception;
}
