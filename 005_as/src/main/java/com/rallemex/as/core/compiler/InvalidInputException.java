package com.rallemex.as.core.compiler;

/**
 * Thrown by the scanner on input it cannot tokenize.
 */
public class InvalidInputException extends Exception {

	private static final long serialVersionUID = 2909732853499731592L;

	public InvalidInputException() {
		super();
	}

	public InvalidInputException(String message) {
		super(message);
	}
}
