package com.rallemex.as.internal.compiler;

public class DefaultErrorHandlingPolicies {

	/**
	 * Stops at the first error.
	 */
	public static IErrorHandlingPolicy exitOnFirstError() {
		return new IErrorHandlingPolicy() {
			public boolean proceedOnErrors() {
				return false;
			}

			public boolean stopOnFirstError() {
				return true;
			}
		};
	}

	/**
	 * Records every problem and never aborts on one.
	 */
	public static IErrorHandlingPolicy proceedWithAllProblems() {
		return new IErrorHandlingPolicy() {
			public boolean proceedOnErrors() {
				return true;
			}

			public boolean stopOnFirstError() {
				return false;
			}
		};
	}
}
