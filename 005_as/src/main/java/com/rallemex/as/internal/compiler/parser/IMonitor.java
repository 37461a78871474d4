package com.rallemex.as.internal.compiler.parser;

/**
 * Cancel flag a parse polls.
 */
public interface IMonitor {

	void reset();

	void cancel();

	boolean isCancelled();
}
