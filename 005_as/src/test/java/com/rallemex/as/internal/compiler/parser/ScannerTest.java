/*
 * Checks the buffered scanner, which tokenizes the source in prepare so that tests can read token
 * kinds and text by index, and which fills the comment, task and line-end tables as it goes.
 */
package com.rallemex.as.internal.compiler.parser;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScannerTest implements TerminalTokens {

	private static BufferedScanner lexer(int sourceLevel, String source) {
		BufferedScanner lexer = new BufferedScanner(sourceLevel);
		lexer.setSource(source.toCharArray());
		lexer.prepare();
		return lexer;
	}

	private static int[] kinds(BufferedScanner lexer) {
		int[] result = new int[lexer.getSize()];
		for (int i = 0; i < result.length; i++)
			result[i] = lexer.getToken(i);
		return result;
	}

	@Test
	public void regExpOrDivision() {
		BufferedScanner lexer = lexer(6, "x = a / b / c; r = /[/]x/g.exec(s); y = (1) / 2");
		int[] k = kinds(lexer);
		// Counting x, =, a, /, b, /, c, ;, r, = puts the two slashes at 3 and 5 and the literal
		// after r = at 10; the slash inside [/] does not end it.
		assertEquals(TokenNameDIVIDE, k[3]);
		assertEquals(TokenNameDIVIDE, k[5]);
		assertEquals(TokenNameRegExpLiteral, k[10]);
		assertEquals("/[/]x/g", new String(lexer.getTokenSource(10)));
		// After a closing parenthesis, a slash is division again.
		assertEquals(TokenNameDIVIDE, k[k.length - 2]);
	}

	@Test
	public void commentTables() {
		String src = "/** doc\n * @param a x */\nfunction f() {} // TODO later\n/* block */ x";
		BufferedScanner lexer = new BufferedScanner(6, new char[][] {"TODO".toCharArray()}, new char[][] {"NORMAL".toCharArray()}, true);
		lexer.recordLineSeparator = true;
		lexer.setSource(src.toCharArray());
		lexer.prepare();
		// There are three comments, so the last index is 2; only the doc comment gets a
		// non-negative stop.
		assertEquals(2, lexer.commentPtr);
		assertEquals(0, lexer.commentStarts[0]);
		assertEquals(src.indexOf("*/") + 2, lexer.commentStops[0]);
		assertEquals(src.indexOf("@param"), lexer.commentTagStarts[0]);
		assertEquals(src.indexOf("//"), lexer.commentStarts[1]);
		assertTrue(lexer.commentStops[1] < 0);
		assertTrue(lexer.commentStops[2] < 0);
		assertEquals(0, lexer.commentTagStarts[2]);
		assertEquals(1, lexer.foundTaskCount);
		assertEquals("later", new String(lexer.foundTaskMessages[0]));
		assertEquals(3, lexer.getLineEnds().length);
		// a caller may overwrite the tables; prepare restores them
		lexer.commentPtr = -1;
		lexer.prepare();
		assertEquals(2, lexer.commentPtr);
	}

	@Test
	public void escapedLineBreakInAStringEndsALine() {
		String src = "s = 'a\\\nb' + 'c\\\r\nd';\nx";
		BufferedScanner lexer = new BufferedScanner(6);
		lexer.recordLineSeparator = true;
		lexer.setSource(src.toCharArray());
		lexer.prepare();
		// An escaped break inside a string still ends a line, and for CR LF the position of the LF
		// is recorded.
		assertArrayEquals(new int[] {src.indexOf('\n'), src.indexOf("\r\n") + 1, src.lastIndexOf('\n')}, lexer.getLineEnds());
	}

	@Test
	public void declarationKeywordsOnlyInProfiles() {
		String src = "static function f(...r) {} class interface include use";
		int[] as = kinds(lexer(5139, src));
		// static stays an identifier even at level 5139; the ( after f is index 3, so the ellipsis
		// of ...r is index 4.
		assertEquals(TokenNameIdentifier, as[0]);
		assertEquals(TokenNameELLIPSIS, as[4]);
		assertEquals(TokenNameclass, as[as.length - 4]);
		assertEquals(TokenNameinterface, as[as.length - 3]);
		assertEquals(TokenNameinclude, as[as.length - 2]);
		assertEquals(TokenNameuse, as[as.length - 1]);
		int[] js = kinds(lexer(6, src));
		assertEquals(TokenNameIdentifier, js[js.length - 1]);
		assertTrue(ScannerHelper.isKeywrod(TokenNamevar) && !ScannerHelper.isKeywrod(TokenNameIdentifier));
	}

	@Test
	public void serverSideSegments() {
		char oldStart = Scanner.SST_START;
		try {
			// The markers are static, so they are reset in finally; with S and E set, the marked
			// segment scans as one identifier, giving x, =, that token and ;.
			Scanner.SST_START = 'S';
			Scanner.SST_END = 'E';
			int[] k = kinds(lexer(6, "x = /*S*/<%= v %>/*E*/;"));
			assertEquals(4, k.length);
			assertEquals(TokenNameIdentifier, k[2]);
		} finally {
			Scanner.SST_START = oldStart;
			Scanner.SST_END = 0;
		}
	}
}
