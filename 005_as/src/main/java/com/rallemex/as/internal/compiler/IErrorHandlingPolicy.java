package com.rallemex.as.internal.compiler;

/**
 * Tells the problem reporter whether to go on after an error.
 */
public interface IErrorHandlingPolicy {

	boolean stopOnFirstError();
}
