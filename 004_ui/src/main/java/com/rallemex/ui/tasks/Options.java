package com.rallemex.ui.tasks;

/**
 * What the task scanners look for: the task tags, the priority of each tag ("HIGH", "NORMAL" or
 * "LOW") and whether tags match case-sensitively. The defaults are TODO, FIXME (high) and XXX.
 */
public class Options {

	public char[][] taskTags = new char[][] { "TODO".toCharArray(), "FIXME".toCharArray(), "XXX".toCharArray() };

	public char[][] taskPriorities = new char[][] { "NORMAL".toCharArray(), "HIGH".toCharArray(), "NORMAL".toCharArray() };

	public boolean isTaskCaseSensitive = true;

	public Options() {
	}
}
