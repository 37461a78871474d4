/*
 * Turns the grammar strings below into LALR(1) parse tables once, when the class is initialized,
 * and answers table lookups for the parse drivers. In build, the GRAMMAR lines are expanded and
 * parsed into symbol arrays and passed with the PRECEDENCE levels to LALRGenerator. Its rules and
 * states are then renumbered and packed into short arrays. Every static table is written only by
 * build and read by tAction, lineBreakAction, explicitAction and ntAction. Those lookups take
 * external state numbers and map them to internal indexes through stateIndex.
 */
package com.rallemex.as.internal.compiler.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The grammar of JavaScript and of the ActionScript declarations of the profiles, and the
 * LALR(1) tables generated from it at first use. Rules and states are renumbered the way the
 * parse drivers expect: rules 1..NUM_RULES (unused numbers are empty dummy rules), shift targets
 * (states) above NUM_RULES, START_STATE for the start, EXPRESSION_STATE after a complete
 * expression under the expression goal, and the empty statement ends (automatic semicolons) at
 * rules 265, 399 and 402.
 *
 * Rule syntax: "Lhs ::= symbols /action". Quoted or lower case symbols are terminals, a '$' in
 * a line makes two rules: one plain and one "NB" variant that cannot start with '{' or
 * 'function' (expression statements). "#n" pins the rule number.
 */
public final class ParserTables implements TerminalTokens {

	/**
	 * Size of the rule tables: the expanded grammar, pinned numbers included, must fit in
	 * 1..NUM_RULES, or build throws "too many rules".
	 */
	public static final int NUM_RULES = 521;
	/**
	 * External number of internal state 0; build skips this number when it numbers the other
	 * states.
	 */
	public static final int START_STATE = 913;
	public static final int EXPRESSION_STATE = 544;
	/**
	 * Both sit above every state number, and build throws "too many states" otherwise, so a shift
	 * target can never be mistaken for accept or error.
	 */
	public static final int ACCEPT_ACTION = 9469;
	public static final int ERROR_ACTION = 9470;
	/**
	 * Added to a nonterminal's index to form the values in lhs and the symbols that ntAction
	 * takes; Goal, the first nonterminal met, becomes 200.
	 */
	static final int NT_OFFSET = 200;

	/**
	 * List order matters: after expansion, each unpinned rule takes the next free number in this
	 * order. The first symbol met must be Goal. The Attributes, Primary identifier, Semi2,
	 * return/break/continue and Postfix rules are found in build by the start of their text, so
	 * rewording those lines changes behavior without an error.
	 */
	private static final String[] GRAMMAR = {
		"Goal ::= '%' AssignmentExpression",
		"Goal ::= ')' Program",
		"Program ::= SourceElementsOpt /program",
		"SourceElementsOpt ::= /emptyAstList",
		"SourceElementsOpt ::= SourceElements",
		"SourceElements ::= Statement /astList1",
		"SourceElements ::= SourceElements Statement /astListAdd",
		// attributes come first: they win the conflicts with an identifier statement
		"Attributes ::= Identifier /exprList1Identifier",
		"Attributes ::= Attributes Identifier /exprListAddIdentifier",

		"Statement ::= Block",
		"Block ::= '{' SourceElementsOpt '}' /block",
		"Statement ::= VarKind BindingList VarSemi /variableDeclaration",
		"Statement ::= Attributes VarKind BindingList VarSemi /variableDeclarationAttr",
		"VarKind ::= var /varKind",
		"VarKind ::= const /constKind",
		"BindingList ::= Binding /astList1",
		"BindingList ::= BindingList ',' Binding /astListAdd",
		"Binding ::= Identifier TypeOpt InitOpt /binding",
		"TypeOpt ::= /nullExpression",
		"TypeOpt ::= ':' Type",
		"InitOpt ::= /nullExpression",
		"InitOpt ::= '=' AssignmentExpression",
		"Type ::= TypeName",
		"Type ::= '*' /wildcard",
		"Type ::= void /identifier",
		"Type ::= Type '[' ']' /arrayType",
		"TypeName ::= Identifier /identifier",
		"TypeName ::= TypeName '.' IdentifierName /member",
		"Statement ::= ';' /emptyStatement",
		"Statement ::= Expression_NB Semi /expressionStatement",
		"Statement ::= if '(' Expression ')' Statement /ifThen",
		"Statement ::= if '(' Expression ')' Statement else Statement /ifThenElse",
		"Statement ::= do Statement while '(' Expression ')' Semi2 /doStatement",
		"Statement ::= while '(' Expression ')' Statement /whileStatement",
		"Statement ::= for '(' ForInit ';' ExpressionOpt ';' ExpressionOpt ')' Statement /forStatement",
		"Statement ::= for '(' Expression ')' Statement /forInStatement",
		"Statement ::= for '(' VarKind Identifier TypeOpt in Expression ')' Statement /forInVarStatement",
		"Statement ::= for Identifier '(' Expression ')' Statement /forEachStatement",
		"Statement ::= for Identifier '(' VarKind Identifier TypeOpt in Expression ')' Statement /forEachVarStatement",
		"ForInit ::= /nullStatement",
		"ForInit ::= Expression /forInitExpression",
		"ForInit ::= VarKind BindingList /forInitVariables",
		"ExpressionOpt ::= /nullExpression",
		"ExpressionOpt ::= Expression",
		"Statement ::= continue Semi2 /continueStatement",
		"Statement ::= continue Identifier Semi2 /continueLabel",
		"Statement ::= break Semi2 /breakStatement",
		"Statement ::= break Identifier Semi2 /breakLabel",
		"Statement ::= return Semi2 /returnVoid",
		"Statement ::= return Expression Semi2 /returnStatement",
		"Statement ::= with '(' Expression ')' Statement /withStatement",
		"Statement ::= switch '(' Expression ')' '{' CaseClausesOpt '}' /switchStatement",
		"CaseClausesOpt ::= /emptyAstList",
		"CaseClausesOpt ::= CaseClauses",
		"CaseClauses ::= CaseLabel /astList1",
		"CaseClauses ::= CaseClauses CaseLabel /astListAdd",
		"CaseClauses ::= CaseClauses Statement /astListAdd",
		"CaseLabel ::= case Expression ':' /caseLabel",
		"CaseLabel ::= default ':' /defaultLabel",
		"Statement ::= Identifier ':' Statement /labelStatement",
		"Statement ::= throw Expression Semi2 /throwStatement",
		"Statement ::= try Block Catches /tryStatement",
		"Statement ::= try Block Finally /tryFinally",
		"Statement ::= try Block Catches Finally /tryCatchFinally",
		"Catches ::= Catch /astList1",
		"Catches ::= Catches Catch /astListAdd",
		"Catch ::= catch '(' Identifier TypeOpt ')' Block /catchClause",
		"Finally ::= finally Block",
		"Statement ::= debugger Semi2 /debuggerStatement",
		"Statement ::= function FunctionName '(' ParametersOpt ')' TypeOpt FunctionBody /functionDeclaration",
		"Statement ::= Attributes function FunctionName '(' ParametersOpt ')' TypeOpt FunctionBody /functionDeclarationAttr",
		"FunctionName ::= Identifier /functionName",
		"FunctionName ::= Identifier IdentifierName /accessorName",
		"FunctionBody ::= Block",
		"FunctionBody ::= Semi2 /nullStatement",
		"ParametersOpt ::= /emptyAstList",
		"ParametersOpt ::= Parameters",
		"Parameters ::= Parameter /astList1",
		"Parameters ::= Parameters ',' Parameter /astListAdd",
		"Parameter ::= Identifier TypeOpt InitOpt /parameter",
		"Parameter ::= '...' Identifier TypeOpt /restParameter",
		"Statement ::= class Identifier ExtendsOpt ImplementsOpt Block /classDeclaration",
		"Statement ::= Attributes class Identifier ExtendsOpt ImplementsOpt Block /classDeclarationAttr",
		"Statement ::= interface Identifier InterfaceExtendsOpt Block /interfaceDeclaration",
		"Statement ::= Attributes interface Identifier InterfaceExtendsOpt Block /interfaceDeclarationAttr",
		"ExtendsOpt ::= /nullExpression",
		"ExtendsOpt ::= extends TypeName",
		"ImplementsOpt ::= /emptyExpressionList",
		"ImplementsOpt ::= implements TypeList",
		"InterfaceExtendsOpt ::= /emptyExpressionList",
		"InterfaceExtendsOpt ::= extends TypeList",
		"TypeList ::= TypeName /exprList1",
		"TypeList ::= TypeList ',' TypeName /exprListAdd",
		"Statement ::= package Block /packageDeclaration",
		"Statement ::= package PackageName Block /packageDeclarationName",
		"PackageName ::= Identifier /name1",
		"PackageName ::= PackageName '.' Identifier /nameAdd",
		"Statement ::= import ImportName Semi2 /importStatement",
		"Statement ::= import ImportName '.' '*' Semi2 /importOnDemand",
		"ImportName ::= Identifier /name1",
		"ImportName ::= ImportName '.' Identifier /nameAdd",
		"Statement ::= include StringLiteral Semi2 /includeStatement",
		"Statement ::= use namespace Expression Semi2 /useStatement",
		"Statement ::= use Expression Semi2 /useStatement",
		"Statement ::= namespace Identifier InitOpt Semi2 /namespaceDeclaration",
		"Statement ::= Attributes namespace Identifier InitOpt Semi2 /namespaceDeclarationAttr",
		"Statement ::= default Identifier namespace '=' Expression Semi2 /defaultXMLNamespace",
		"Statement ::= default Identifier Identifier '=' Expression Semi2 /defaultXMLNamespace",
		"Statement ::= error /errorStatement",
		"Semi ::= ';'",
		"Semi ::= #265 /automaticSemicolon",
		"VarSemi ::= ';'",
		"VarSemi ::= #399 /automaticSemicolon",
		"Semi2 ::= ';'",
		"Semi2 ::= #402 /automaticSemicolon",

		// expressions
		"Primary$ ::= this /thisReference",
		"Primary$ ::= Identifier /identifier",
		"Primary$ ::= null /nullLiteral",
		"Primary$ ::= true /trueLiteral",
		"Primary$ ::= false /falseLiteral",
		"Primary$ ::= NumberLiteral /numberLiteral",
		"Primary$ ::= StringLiteral /stringLiteral",
		"Primary$ ::= RegExpLiteral /regExpLiteral",
		"Primary$ ::= ArrayLiteral",
		"Primary$ ::= '(' Expression ')' /parenthesized",
		"Primary ::= ObjectLiteral",
		"Primary ::= FunctionExpression",
		"ArrayLiteral ::= '[' Elements ']' /arrayInitializer",
		"Elements ::= ElementOpt /exprList1",
		"Elements ::= Elements ',' ElementOpt /exprListAdd",
		"ElementOpt ::= /nullExpression",
		"ElementOpt ::= AssignmentExpression",
		"ObjectLiteral ::= '{' '}' /emptyObjectInitializer",
		"ObjectLiteral ::= '{' PropertyList '}' /objectInitializer",
		"ObjectLiteral ::= '{' PropertyList ',' '}' /objectInitializerComma",
		"PropertyList ::= Property /exprList1",
		"PropertyList ::= PropertyList ',' Property /exprListAdd",
		"Property ::= PropertyName ':' AssignmentExpression /fieldLiteral",
		"Property ::= Identifier PropertyName '(' ParametersOpt ')' Block /accessorLiteral",
		"PropertyName ::= IdentifierName",
		"PropertyName ::= StringLiteral /stringLiteral",
		"PropertyName ::= NumberLiteral /numberLiteral",
		"IdentifierName ::= Identifier /identifier",
		"FunctionExpression ::= function '(' ParametersOpt ')' TypeOpt Block /functionExpression",
		"FunctionExpression ::= function FunctionName '(' ParametersOpt ')' TypeOpt Block /functionExpressionName",
		"Member$ ::= Primary$",
		"Member$ ::= Member$ '[' Expression ']' /index",
		"Member$ ::= Member$ '.' IdentifierName /member",
		"Member$ ::= super '.' IdentifierName /superMember",
		"Member$ ::= new Member Arguments /newArguments",
		"New$ ::= Member$",
		"New$ ::= new New /newExpression",
		"Call$ ::= Member$ Arguments /call",
		"Call$ ::= super Arguments /superCall",
		"Call$ ::= Call$ Arguments /call",
		"Call$ ::= Call$ '[' Expression ']' /index",
		"Call$ ::= Call$ '.' IdentifierName /member",
		"Arguments ::= '(' ')' /emptyExpressionList",
		"Arguments ::= '(' ArgumentList ')'",
		"ArgumentList ::= AssignmentExpression /exprList1",
		"ArgumentList ::= ArgumentList ',' AssignmentExpression /exprListAdd",
		"LHS$ ::= New$",
		"LHS$ ::= Call$",
		"Postfix$ ::= LHS$",
		"Postfix$ ::= LHS$ '++' /postfix:32",
		"Postfix$ ::= LHS$ '--' /postfix:33",
		"Unary$ ::= Postfix$",
		"Unary$ ::= delete Unary /unary:41",
		"Unary$ ::= void Unary /unary:42",
		"Unary$ ::= typeof Unary /unary:43",
		"Unary$ ::= '++' Unary /prefix:32",
		"Unary$ ::= '--' Unary /prefix:33",
		"Unary$ ::= '+' Unary /unary:14",
		"Unary$ ::= '-' Unary /unary:13",
		"Unary$ ::= '~' Unary /unary:12",
		"Unary$ ::= '!' Unary /unary:11",
		"Binary$ ::= Unary$",
		"Binary$ ::= Binary$ '||' Binary /binary:1",
		"Binary$ ::= Binary$ '&&' Binary /binary:0",
		"Binary$ ::= Binary$ '|' Binary /binary:3",
		"Binary$ ::= Binary$ '^' Binary /binary:8",
		"Binary$ ::= Binary$ '&' Binary /binary:2",
		"Binary$ ::= Binary$ '==' Binary /binary:18",
		"Binary$ ::= Binary$ '!=' Binary /binary:29",
		"Binary$ ::= Binary$ '===' Binary /binary:24",
		"Binary$ ::= Binary$ '!==' Binary /binary:25",
		"Binary$ ::= Binary$ '<' Binary /binary:4",
		"Binary$ ::= Binary$ '>' Binary /binary:6",
		"Binary$ ::= Binary$ '<=' Binary /binary:5",
		"Binary$ ::= Binary$ '>=' Binary /binary:7",
		"Binary$ ::= Binary$ instanceof Binary /binary:21",
		"Binary$ ::= Binary$ in Binary /binary:22",
		"Binary$ ::= Binary$ '<<' Binary /binary:10",
		"Binary$ ::= Binary$ '>>' Binary /binary:17",
		"Binary$ ::= Binary$ '>>>' Binary /binary:19",
		"Binary$ ::= Binary$ '+' Binary /binary:14",
		"Binary$ ::= Binary$ '-' Binary /binary:13",
		"Binary$ ::= Binary$ '*' Binary /binary:15",
		"Binary$ ::= Binary$ '/' Binary /binary:9",
		"Binary$ ::= Binary$ '%' Binary /binary:16",
		"Conditional$ ::= Binary$",
		"Conditional$ ::= Binary$ '?' AssignmentExpression ':' AssignmentExpression /conditional",
		"AssignmentExpression$ ::= Conditional$",
		"AssignmentExpression$ ::= LHS$ '=' AssignmentExpression /assignment",
		"AssignmentExpression$ ::= LHS$ '*=' AssignmentExpression /compound:15",
		"AssignmentExpression$ ::= LHS$ '/=' AssignmentExpression /compound:9",
		"AssignmentExpression$ ::= LHS$ '%=' AssignmentExpression /compound:16",
		"AssignmentExpression$ ::= LHS$ '+=' AssignmentExpression /compound:14",
		"AssignmentExpression$ ::= LHS$ '-=' AssignmentExpression /compound:13",
		"AssignmentExpression$ ::= LHS$ '<<=' AssignmentExpression /compound:10",
		"AssignmentExpression$ ::= LHS$ '>>=' AssignmentExpression /compound:17",
		"AssignmentExpression$ ::= LHS$ '>>>=' AssignmentExpression /compound:19",
		"AssignmentExpression$ ::= LHS$ '&=' AssignmentExpression /compound:2",
		"AssignmentExpression$ ::= LHS$ '^=' AssignmentExpression /compound:8",
		"AssignmentExpression$ ::= LHS$ '|=' AssignmentExpression /compound:3",
		"Expression$ ::= AssignmentExpression$",
		"Expression$ ::= Expression$ ',' AssignmentExpression /expressionList",
	};

	/**
	 * Maps each terminal spelling used in GRAMMAR and PRECEDENCE to its token number. A quoted or
	 * lower case symbol missing here makes build throw "unknown terminal". A missing PRECEDENCE
	 * entry makes symbols.get return null and intValue throw a NullPointerException.
	 */
	private static final Object[][] TERMINALS = {
		{"'*'", Integer.valueOf(TokenNameMULTIPLY)}, {"'+'", Integer.valueOf(TokenNamePLUS)},
		{"'-'", Integer.valueOf(TokenNameMINUS)}, {"'('", Integer.valueOf(TokenNameLPAREN)},
		{"'['", Integer.valueOf(TokenNameLBRACKET)}, {"'!'", Integer.valueOf(TokenNameNOT)},
		{"'~'", Integer.valueOf(TokenNameTWIDDLE)}, {"'++'", Integer.valueOf(TokenNamePLUS_PLUS)},
		{"'%'", Integer.valueOf(TokenNameREMAINDER)}, {"'/'", Integer.valueOf(TokenNameDIVIDE)},
		{"'.'", Integer.valueOf(TokenNameDOT)}, {"'--'", Integer.valueOf(TokenNameMINUS_MINUS)},
		{"'<'", Integer.valueOf(TokenNameLESS)}, {"'>'", Integer.valueOf(TokenNameGREATER)},
		{"'<='", Integer.valueOf(TokenNameLESS_EQUAL)}, {"'>='", Integer.valueOf(TokenNameGREATER_EQUAL)},
		{"'=='", Integer.valueOf(TokenNameEQUAL_EQUAL)}, {"'!='", Integer.valueOf(TokenNameNOT_EQUAL)},
		{"'!=='", Integer.valueOf(TokenNameNOT_EQUAL_EQUAL)}, {"'<<'", Integer.valueOf(TokenNameLEFT_SHIFT)},
		{"'>>'", Integer.valueOf(TokenNameRIGHT_SHIFT)}, {"'>>>'", Integer.valueOf(TokenNameUNSIGNED_RIGHT_SHIFT)},
		{"'?'", Integer.valueOf(TokenNameQUESTION)}, {"instanceof", Integer.valueOf(TokenNameinstanceof)},
		{"in", Integer.valueOf(TokenNamein)}, {"'&'", Integer.valueOf(TokenNameAND)},
		{"typeof", Integer.valueOf(TokenNametypeof)}, {"'^'", Integer.valueOf(TokenNameXOR)},
		{"'|'", Integer.valueOf(TokenNameOR)}, {"'&&'", Integer.valueOf(TokenNameAND_AND)},
		{"','", Integer.valueOf(TokenNameCOMMA)}, {"delete", Integer.valueOf(TokenNamedelete)},
		{"'||'", Integer.valueOf(TokenNameOR_OR)}, {"'==='", Integer.valueOf(TokenNameEQUAL_EQUAL_EQUAL)},
		{"void", Integer.valueOf(TokenNamevoid)}, {"';'", Integer.valueOf(TokenNameSEMICOLON)},
		{"Identifier", Integer.valueOf(TokenNameIdentifier)}, {"'*='", Integer.valueOf(TokenNameMULTIPLY_EQUAL)},
		{"'/='", Integer.valueOf(TokenNameDIVIDE_EQUAL)}, {"'%='", Integer.valueOf(TokenNameREMAINDER_EQUAL)},
		{"'+='", Integer.valueOf(TokenNamePLUS_EQUAL)}, {"'-='", Integer.valueOf(TokenNameMINUS_EQUAL)},
		{"'<<='", Integer.valueOf(TokenNameLEFT_SHIFT_EQUAL)}, {"'}'", Integer.valueOf(TokenNameRBRACE)},
		{"EOF", Integer.valueOf(TokenNameEOF)}, {"'{'", Integer.valueOf(TokenNameLBRACE)},
		{"'>>='", Integer.valueOf(TokenNameRIGHT_SHIFT_EQUAL)}, {"')'", Integer.valueOf(TokenNameRPAREN)},
		{"'>>>='", Integer.valueOf(TokenNameUNSIGNED_RIGHT_SHIFT_EQUAL)}, {"function", Integer.valueOf(TokenNamefunction)},
		{"StringLiteral", Integer.valueOf(TokenNameStringLiteral)}, {"NumberLiteral", Integer.valueOf(TokenNameNumberLiteral)},
		{"':'", Integer.valueOf(TokenNameCOLON)}, {"new", Integer.valueOf(TokenNamenew)},
		{"'&='", Integer.valueOf(TokenNameAND_EQUAL)}, {"super", Integer.valueOf(TokenNamesuper)},
		{"this", Integer.valueOf(TokenNamethis)}, {"'^='", Integer.valueOf(TokenNameXOR_EQUAL)},
		{"RegExpLiteral", Integer.valueOf(TokenNameRegExpLiteral)}, {"'|='", Integer.valueOf(TokenNameOR_EQUAL)},
		{"null", Integer.valueOf(TokenNamenull)}, {"true", Integer.valueOf(TokenNametrue)},
		{"false", Integer.valueOf(TokenNamefalse)}, {"if", Integer.valueOf(TokenNameif)},
		{"else", Integer.valueOf(TokenNameelse)}, {"while", Integer.valueOf(TokenNamewhile)},
		{"const", Integer.valueOf(TokenNameconst)}, {"var", Integer.valueOf(TokenNamevar)},
		{"']'", Integer.valueOf(TokenNameRBRACKET)}, {"'='", Integer.valueOf(TokenNameEQUAL)},
		{"class", Integer.valueOf(TokenNameclass)}, {"interface", Integer.valueOf(TokenNameinterface)},
		{"do", Integer.valueOf(TokenNamedo)}, {"break", Integer.valueOf(TokenNamebreak)},
		{"continue", Integer.valueOf(TokenNamecontinue)}, {"with", Integer.valueOf(TokenNamewith)},
		{"for", Integer.valueOf(TokenNamefor)}, {"switch", Integer.valueOf(TokenNameswitch)},
		{"return", Integer.valueOf(TokenNamereturn)}, {"case", Integer.valueOf(TokenNamecase)},
		{"default", Integer.valueOf(TokenNamedefault)}, {"throw", Integer.valueOf(TokenNamethrow)},
		{"try", Integer.valueOf(TokenNametry)}, {"catch", Integer.valueOf(TokenNamecatch)},
		{"finally", Integer.valueOf(TokenNamefinally)}, {"debugger", Integer.valueOf(TokenNamedebugger)},
		{"extends", Integer.valueOf(TokenNameextends)}, {"implements", Integer.valueOf(TokenNameimplements)},
		{"package", Integer.valueOf(TokenNamepackage)}, {"import", Integer.valueOf(TokenNameimport)},
		{"include", Integer.valueOf(TokenNameinclude)}, {"use", Integer.valueOf(TokenNameuse)},
		{"namespace", Integer.valueOf(TokenNamenamespace)}, {"'...'", Integer.valueOf(TokenNameELLIPSIS)},
		{"error", Integer.valueOf(TokenNameERROR)},
	};

	/** binary operator precedence, lowest first; all left associative except '?' */
	private static final String[][] PRECEDENCE = {
		{"'?'"}, {"'||'"}, {"'&&'"}, {"'|'"}, {"'^'"}, {"'&'"},
		{"'=='", "'!='", "'==='", "'!=='"},
		{"'<'", "'>'", "'<='", "'>='", "instanceof", "in"},
		{"'<<'", "'>>'", "'>>>'"},
		{"'+'", "'-'"},
		{"'*'", "'/'", "'%'"},
	};

	// the generated tables, indexed by the internal state index
	public static final int[] lhs = new int[NUM_RULES + 1];
	/**
	 * Right-hand side length per rule number: 0 for empty rules such as the pinned automatic
	 * semicolons and for unused numbers.
	 */
	public static final int[] rhs = new int[NUM_RULES + 1];
	/** rule number -> action name and argument of consumeRule */
	static final String[] ruleAction = new String[NUM_RULES + 1];
	/**
	 * The number after ':' in an action, e.g. "/binary:14" yields action "binary" and argument 14;
	 * 0 when the action has none.
	 */
	static final int[] ruleArgument = new int[NUM_RULES + 1];
	/** the name of each terminal, for messages */
	static final String[] terminalNames = new String[TERMINAL_COUNT];

	/**
	 * actions[index][token]: 0 means no entry of its own, so the default applies; otherwise it
	 * holds a rule number, an external state number or ACCEPT_ACTION.
	 */
	private static short[][] actions;
	/**
	 * Per internal index: the external number of the default reduction, or ERROR_ACTION.
	 */
	private static short[] defaults;
	/**
	 * gotos[index][nonterminal index]: external target state, 0 when there is none; real state
	 * numbers start at NUM_RULES + 1, so 0 is free for that.
	 */
	private static short[][] gotos;
	/**
	 * Sized to the highest number handed out, with -1 for numbers that are not states, which
	 * includes every rule number.
	 */
	private static int[] stateIndex; // state number -> index
	/** Attributes ::= Identifier, and the rule of an identifier that starts an expression statement */
	private static int attributeRule, identifierStatementRule;
	/** per state: the empty statement end taken at a line break (return, break, continue), or 0 */
	private static short[] lineBreakEnd;
	/** per state: a line break before '++' or '--' ends the operand */
	private static boolean[] noPostfix;
	/**
	 * Conflict count reported by the generator, copied for callers to inspect.
	 */
	public static int conflicts;
	public static int stateCount;

	static {
		// Runs once at class initialization; an IllegalStateException thrown there reaches the
		// caller as an ExceptionInInitializerError, and the class is then unusable.
		build();
	}

	/**
	 * Only static tables and lookups; never instantiated.
	 */
	private ParserTables() {
	}

	/**
	 * Works in stages: symbol names, grammar line expansion, parsing into symbol arrays, checks,
	 * LALR generation, rule renumbering, state renumbering, line break flags and table packing.
	 * Later stages depend on the maps built earlier: ruleNumber and stateNumber from the
	 * generator's indexes to the external numbers used by the drivers.
	 */
	private static void build() {
		// Spelling to symbol id: terminals use their token numbers, and nonterminals get
		// TERMINAL_COUNT, TERMINAL_COUNT + 1, ... in the order they are first met.
		Map<String, Integer> symbols = new HashMap<String, Integer>();
		for (int i = 0; i < TERMINALS.length; i++) {
			symbols.put((String) TERMINALS[i][0], (Integer) TERMINALS[i][1]);
			String name = (String) TERMINALS[i][0];
			// Strips the quotes for messages: "'('" is stored as "(" at index TokenNameLPAREN,
			// while "instanceof" is stored unchanged.
			terminalNames[((Integer) TERMINALS[i][1]).intValue()] = name.charAt(0) == '\'' ? name.substring(1, name.length() - 1) : name;
		}
		// expand the '$' lines and the keyword property names
		List<String> lines = new ArrayList<String>();
		// Each '$' line becomes two lines: "Member$ ::= Member$ '.' IdentifierName /member" yields
		// "Member ::= Member '.' ..." and "Member_NB ::= Member_NB '.' ...". Lines without '$',
		// such as "Primary ::= ObjectLiteral", get no NB copy, so Primary_NB cannot start with '{'
		// or 'function'.
		for (int i = 0; i < GRAMMAR.length; i++) {
			String line = GRAMMAR[i];
			if (line.indexOf('$') >= 0) {
				lines.add(line.replace("$", "")); //$NON-NLS-1$ //$NON-NLS-2$
				lines.add(line.replace("$", "_NB")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				lines.add(line);
			}
		}
		// Adds one IdentifierName rule per terminal that ScannerHelper.isKeywrod accepts, so a
		// keyword can follow '.' or serve as a property name; token 0 is skipped.
		for (int t = 1; t < TERMINAL_COUNT; t++) {
			if (ScannerHelper.isKeywrod(t))
				lines.add("IdentifierName ::= " + terminalName(t) + " /identifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// the NB variants: no object literal, no function expression at the start
		List<int[]> rules = new ArrayList<int[]>();
		List<String> actionNames = new ArrayList<String>();
		List<Integer> pinned = new ArrayList<Integer>();
		List<String> ntNames = new ArrayList<String>();
		for (String line : lines) {
			// Prints the index of the line in the expanded list, not its final rule number.
			if (LALRGenerator.DEBUG)
				System.out.println(rules.size() + ": " + line);
			// Uses the last " /" so that a quoted '/' terminal is not taken for the action: in
			// "Binary$ ::= Binary$ '/' Binary /binary:9" only "binary:9" is taken.
			int slash = line.lastIndexOf(" /"); //$NON-NLS-1$
			String action = null;
			if (slash >= 0) {
				action = line.substring(slash + 2).trim();
				line = line.substring(0, slash);
			}
			// parts[0] is the left-hand side and becomes element 0 of the rule array, so the
			// right-hand length is the array length minus one.
			String[] parts = line.trim().split("\\s+"); //$NON-NLS-1$
			List<Integer> rule = new ArrayList<Integer>();
			int pin = 0;
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i];
				if (i == 1)
					continue; // ::=
				if (p.startsWith("#")) { //$NON-NLS-1$
					// A "#n" token pins the rule number and adds no symbol, so "Semi ::= #265" is
					// an empty rule numbered 265.
					pin = Integer.parseInt(p.substring(1));
					continue;
				}
				Integer id = symbols.get(p);
				if (id == null) {
					// Unknown names that look like terminals are rejected; any other name is taken
					// as a new nonterminal.
					if (p.charAt(0) == '\'' || Character.isLowerCase(p.charAt(0)))
						throw new IllegalStateException("unknown terminal " + p); //$NON-NLS-1$
					id = Integer.valueOf(TERMINAL_COUNT + ntNames.size());
					ntNames.add(p);
					symbols.put(p, id);
				}
				rule.add(id);
			}
			int[] r = new int[rule.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = rule.get(i).intValue();
			rules.add(r);
			actionNames.add(action);
			pinned.add(Integer.valueOf(pin));
		}
		// A nonterminal used on a right-hand side but never defined would leave a dead symbol, so
		// every such symbol must start at least one rule.
		int symbolCount = TERMINAL_COUNT + ntNames.size();
		for (int[] r : rules) {
			for (int s : r) {
				if (s >= TERMINAL_COUNT && !hasRule(rules, s))
					throw new IllegalStateException("no rule for " + ntNames.get(s - TERMINAL_COUNT)); //$NON-NLS-1$
			}
		}
		// Level 0 means no precedence. '?' gets level 1 and right associativity, and each later
		// row is one level higher, up to '*', '/' and '%' at 11.
		int[] termPrec = new int[TERMINAL_COUNT];
		int[] termAssoc = new int[TERMINAL_COUNT];
		for (int level = 0; level < PRECEDENCE.length; level++) {
			for (int j = 0; j < PRECEDENCE[level].length; j++) {
				int t = symbols.get(PRECEDENCE[level][j]).intValue();
				termPrec[t] = level + 1;
				termAssoc[t] = level == 0 ? LALRGenerator.RIGHT : LALRGenerator.LEFT;
			}
		}
		int[][] ruleArray = rules.toArray(new int[rules.size()][]);
		// The generator's Goal has two alternatives, and the first terminal, '%' or ')', chooses
		// between the expression goal and the program goal.
		int goal = symbols.get("Goal").intValue(); //$NON-NLS-1$
		LALRGenerator generator = new LALRGenerator(TERMINAL_COUNT, symbolCount, TokenNameEOF, goal, ruleArray,
				termPrec, termAssoc);
		generator.generate();
		conflicts = generator.conflicts;

		// rule numbers: pinned ones first, then the others in order, skipping the pinned numbers
		int[] ruleNumber = new int[ruleArray.length];
		// Filled during renumbering with the number of the empty Semi2 rule, pinned as 402, for
		// use by lineBreakEnd.
		int emptySemicolon2 = 0;
		boolean[] taken = new boolean[NUM_RULES + 1];
		// Pinned numbers are reserved first so that the sequential numbering below can step over
		// them.
		for (int r = 0; r < ruleArray.length; r++) {
			int pin = pinned.get(r).intValue();
			if (pin > 0) {
				ruleNumber[r] = pin;
				taken[pin] = true;
			}
		}
		// Example: unpinned rules take 1..264, then 265 is taken, so the next unpinned rule gets
		// 266.
		int next = 1;
		for (int r = 0; r < ruleArray.length; r++) {
			if (ruleNumber[r] != 0)
				continue;
			while (taken[next])
				next++;
			if (next > NUM_RULES)
				throw new IllegalStateException("too many rules"); //$NON-NLS-1$
			ruleNumber[r] = next;
			taken[next] = true;
		}
		// Writes the external tables by rule number; the generator's rule index r is used only
		// through ruleNumber.
		for (int r = 0; r < ruleArray.length; r++) {
			int n = ruleNumber[r];
			lhs[n] = ruleArray[r][0] - TERMINAL_COUNT + NT_OFFSET;
			rhs[n] = ruleArray[r].length - 1;
			String action = actionNames.get(r);
			if (action != null) {
				// Only a colon after the first character counts as an argument separator.
				int colon = action.indexOf(':');
				if (colon > 0) {
					ruleArgument[n] = Integer.parseInt(action.substring(colon + 1));
					action = action.substring(0, colon);
				}
			}
			ruleAction[n] = action;
			// Finds the rule numbers that lineBreakAction swaps, and the empty Semi2 rule, by the
			// text of the expanded line.
			if (lines.get(r).startsWith("Attributes ::= Identifier ")) //$NON-NLS-1$
				attributeRule = n;
			else if (lines.get(r).startsWith("Primary_NB ::= Identifier ")) //$NON-NLS-1$
				identifierStatementRule = n;
			else if (lines.get(r).startsWith("Semi2 ::= #")) //$NON-NLS-1$
				emptySemicolon2 = n;
		}
		// unused rule numbers stay empty rules of a symbol that is never used
		for (int n = 1; n <= NUM_RULES; n++) {
			// Unused numbers keep rhs 0 and a null action, and their lhs is one past the last
			// nonterminal index. ntAction then sees nt equal to the goto row length and returns
			// ERROR_ACTION.
			if (!taken[n])
				lhs[n] = NT_OFFSET + ntNames.size();
		}

		// state numbers: the start state and the expression goal state get their fixed numbers
		int count = generator.stateCount;
		stateCount = count;
		// A positive generator action a shifts to internal state a - 1. From state 0, '%' leads to
		// the state after the '%' of the expression goal, and the goto on AssignmentExpression
		// there is the state reached after a complete expression.
		int exprState = generator.gotos[generator.action[0][TokenNameREMAINDER] - 1][symbols.get("AssignmentExpression").intValue() - TERMINAL_COUNT]; //$NON-NLS-1$
		int[] stateNumber = new int[count];
		// The other states are numbered upward from NUM_RULES + 1 (522), skipping 544 and 913, so
		// every state number is above every rule number.
		int number = NUM_RULES + 1;
		for (int st = 0; st < count; st++) {
			if (st == 0) {
				stateNumber[st] = START_STATE;
			} else if (st == exprState) {
				stateNumber[st] = EXPRESSION_STATE;
			} else {
				while (number == START_STATE || number == EXPRESSION_STATE)
					number++;
				stateNumber[st] = number++;
			}
		}
		if (number >= ACCEPT_ACTION)
			throw new IllegalStateException("too many states"); //$NON-NLS-1$
		// Sized to include START_STATE even when fewer states are numbered, so the start state can
		// always be looked up.
		int max = Math.max(number, START_STATE + 1);
		stateIndex = new int[max];
		java.util.Arrays.fill(stateIndex, -1);
		for (int st = 0; st < count; st++)
			stateIndex[stateNumber[st]] = st;

		// Both arrays are indexed by internal state and are read only by lineBreakAction.
		lineBreakEnd = new short[count];
		noPostfix = new boolean[count];
		for (int r = 0; r < ruleArray.length; r++) {
			String line = lines.get(r);
			// Matches only the forms with nothing between the keyword and Semi2, such as "return
			// Semi2" but not "return Expression Semi2"; postfix matches both the plain and the NB
			// Postfix rules.
			boolean end = line.startsWith("Statement ::= return Semi2") || line.startsWith("Statement ::= break Semi2") //$NON-NLS-1$ //$NON-NLS-2$
					|| line.startsWith("Statement ::= continue Semi2"); //$NON-NLS-1$
			boolean postfix = line.startsWith("Postfix") && (line.indexOf("'++'") > 0 || line.indexOf("'--'") > 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!end && !postfix)
				continue;
			for (int st = 0; st < count; st++) {
				// Marks the states that hold rule r with one symbol already read, just after
				// return, break or continue, or just after the operand of '++' or '--'.
				if (generator.hasKernelItem(st, r, 1)) {
					if (end)
						lineBreakEnd[st] = (short) emptySemicolon2;
					else
						noPostfix[st] = true;
				}
			}
		}
		// Packs the generator's int rows into short tables; every external number stays below
		// ACCEPT_ACTION (9469), which fits a short.
		actions = new short[count][TERMINAL_COUNT];
		defaults = new short[count];
		gotos = new short[count][ntNames.size()];
		for (int st = 0; st < count; st++) {
			int[] row = generator.action[st];
			for (int t = 0; t < TERMINAL_COUNT; t++) {
				int a = row[t];
				// Generator encoding, as read here: Integer.MAX_VALUE accepts, a > 0 shifts to
				// internal state a - 1, a < 0 reduces rule index -a - 1, and 0 leaves the entry 0.
				if (a == Integer.MAX_VALUE)
					actions[st][t] = (short) ACCEPT_ACTION;
				else if (a > 0)
					actions[st][t] = (short) stateNumber[a - 1];
				else if (a < 0)
					actions[st][t] = (short) ruleNumber[-a - 1];
			}
			// no default reduction where a statement may start: an error there is found before
			// the statements are reduced away
			int d = row[TokenNameERROR] > 0 ? -1 : generator.defaultReduce[st];
			// The generator's defaultReduce holds a rule index, or a negative value when there is
			// no default; it is stored as an external rule number or ERROR_ACTION.
			defaults[st] = (short) (d < 0 ? ERROR_ACTION : ruleNumber[d]);
			for (int nt = 0; nt < ntNames.size(); nt++) {
				int target = generator.gotos[st][nt];
				// A negative generator target means no goto and is stored as 0.
				gotos[st][nt] = (short) (target < 0 ? 0 : stateNumber[target]);
			}
		}
	}

	/**
	 * Checks only element 0 of each rule, the left-hand side.
	 */
	private static boolean hasRule(List<int[]> rules, int symbol) {
		for (int[] r : rules) {
			if (r[0] == symbol)
				return true;
		}
		return false;
	}

	/**
	 * Returns the spelling as listed in TERMINALS, quotes included, or null when no entry has that
	 * token number.
	 */
	private static String terminalName(int t) {
		for (int i = 0; i < TERMINALS.length; i++) {
			if (((Integer) TERMINALS[i][1]).intValue() == t)
				return (String) TERMINALS[i][0];
		}
		return null;
	}

	/**
	 * The action of a state on a terminal: a rule to reduce (&lt;= NUM_RULES), a state to shift
	 * to, ACCEPT_ACTION or ERROR_ACTION. Tokens without their own entry take the default
	 * reduction of the state.
	 */
	public static int tAction(int state, int token) {
		// The external number is mapped to an internal index first; a number that is not a state,
		// such as a rule number, yields ERROR_ACTION.
		int st = state < stateIndex.length ? stateIndex[state] : -1;
		if (st < 0)
			return ERROR_ACTION;
		if (token < 0 || token >= TERMINAL_COUNT)
			return defaults[st];
		int a = actions[st][token];
		// Example: a result of 265 or below is a rule to reduce; one of 522 or more, other than
		// the two action codes, is a state to shift to.
		return a != 0 ? a : defaults[st];
	}

	/**
	 * The action of a state on a token that follows a line break, where that differs from
	 * tAction: "return", "break" and "continue" end there, '++' and '--' do not apply to the
	 * operand before, an attribute list does not go on. 0 when the same.
	 */
	static int lineBreakAction(int state, int token, int act) {
		// The checks run in order, and the first that applies wins.
		int st = state < stateIndex.length ? stateIndex[state] : -1;
		if (st < 0)
			return 0;
		// ';', '}' and end of file already end the statement, so only other tokens force the empty
		// Semi2 reduction. After "return" and a line break, an Identifier reduces Semi2 ::= (rule
		// 402) instead of starting a return value.
		if (lineBreakEnd[st] != 0 && token != TokenNameSEMICOLON && token != TokenNameRBRACE && token != TokenNameEOF)
			return lineBreakEnd[st];
		// Returns the state's default, which in these states is expected to reduce the operand, so
		// the '++' or '--' is left to start the next statement.
		if (noPostfix[st] && (token == TokenNamePLUS_PLUS || token == TokenNameMINUS_MINUS))
			return defaults[st];
		// When the normal action would start an attribute list from the identifier before the
		// break, it reduces that identifier as the start of an expression statement instead.
		if (act == attributeRule)
			return identifierStatementRule;
		return 0;
	}

	/**
	 * The action of a state on a terminal without the default reduction: 0 when none.
	 */
	static int explicitAction(int state, int token) {
		// 0 means the state has no entry of its own for the token, although tAction may still give
		// it the default reduction.
		int st = state < stateIndex.length ? stateIndex[state] : -1;
		if (st < 0 || token < 0 || token >= TERMINAL_COUNT)
			return 0;
		return actions[st][token];
	}

	/**
	 * Goto on a nonterminal given as an lhs value (index + NT_OFFSET), as after a reduction. The
	 * result is an external state number, or ERROR_ACTION for an unknown state, an out of range
	 * symbol or a missing goto.
	 */
	public static int ntAction(int state, int lhsSymbol) {
		int st = state < stateIndex.length ? stateIndex[state] : -1;
		int nt = lhsSymbol - NT_OFFSET;
		if (st < 0 || nt < 0 || nt >= gotos[st].length)
			return ERROR_ACTION;
		int target = gotos[st][nt];
		return target == 0 ? ERROR_ACTION : target;
	}
}
