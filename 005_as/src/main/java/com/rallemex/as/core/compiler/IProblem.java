/*
 * Contract for a parse problem with a message, inclusive start and end offsets and an error flag,
 * together with the ids of the syntax problem kinds.
 */
package com.rallemex.as.core.compiler;

/**
 * A problem found while parsing: positions are character offsets into the source, the end
 * inclusive.
 */
public interface IProblem {

	/** Problem ids. */
	int Syntax = 0x40000000;

	/**
	 * Each id adds a small number to the Syntax bit, 0x40000000, so every id here has that bit
	 * set.
	 */
	int ParsingError = Syntax + 200;
	int ParsingErrorNoSuggestion = Syntax + 201;
	int ParsingErrorInsertToComplete = Syntax + 202;
	int ParsingErrorUnexpectedEOF = Syntax + 203;
	int InvalidCharacterConstant = Syntax + 210;
	int UnterminatedString = Syntax + 211;
	int UnterminatedComment = Syntax + 212;
	int InvalidInput = Syntax + 213;
	int InvalidHexa = Syntax + 214;
	int InvalidUnicodeEscape = Syntax + 215;
	int InvalidFloat = Syntax + 216;
	int UnterminatedRegExp = Syntax + 217;
	int EndOfSource = Syntax + 218;
	int UnnecessaryTrailingComma = Syntax + 250;
	int UnnecessaryTrailingCommaInArray = Syntax + 251;
	int EmptyArrayElement = Syntax + 252;

	String getMessage();

	int getSourceStart();

	int getSourceEnd();

	boolean isError();
}
