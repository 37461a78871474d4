package com.rallemex.as.internal.compiler;

public class DefaultErrorHandlingPolicies {

	/**
	 * Records every problem and never aborts on one.
	 */
	public static IErrorHandlingPolicy proceedWithAllProblems() {
		return new IErrorHandlingPolicy() {
			public boolean stopOnFirstError() {
				return false;
			}
		};
	}
}
