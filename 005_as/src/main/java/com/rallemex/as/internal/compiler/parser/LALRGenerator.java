/*
 * Builds LALR(1) action and goto tables from a grammar given as integer rules. generate numbers
 * every item, computes FIRST and nullable sets, builds the LR(0) states by closing and advancing
 * kernels, then propagates lookaheads between states until no set grows. It finally fills the
 * action rows, goto rows and default reductions, counting the conflicts that precedence does not
 * settle. The kernel, transition and lookahead lists are indexed by state number and grow together
 * as addState finds new kernels. generate must therefore run before any table or hasKernelItem is
 * read.
 */
package com.rallemex.as.internal.compiler.parser;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small LALR(1) table generator: LR(0) states, lookaheads propagated to a fixpoint, shift
 * preferred in shift/reduce conflicts unless operator precedence decides, the earlier rule in
 * reduce/reduce conflicts. Symbols 0..terminalCount-1 are terminals, the others nonterminals.
 * The rules of the goal symbol are not reduced: their completion accepts on EOF.
 */
class LALRGenerator {

	/**
	 * Read once from the lalr.debug system property; when set, each conflict that precedence does
	 * not settle is printed.
	 */
	static final boolean DEBUG = Boolean.getBoolean("lalr.debug"); //$NON-NLS-1$
	/**
	 * Associativity codes kept in termAssoc; RIGHT needs no branch of its own in buildTables,
	 * because keeping the shift already groups to the right.
	 */
	static final int LEFT = 1, RIGHT = 2, NONASSOC = 3;

	final int terminalCount;
	final int symbolCount;
	final int eof;
	final int goal;
	/**
	 * The lhs of each rule must be a nonterminal, since rulesOf is allocated only for
	 * nonterminals.
	 */
	final int[][] rules; // {lhs, rhs...}
	/**
	 * Indexed by terminal; a precedence of 0 means none, and a shift/reduce conflict on such a
	 * terminal then keeps the shift and is counted.
	 */
	final int[] termPrec;
	final int[] termAssoc;

	// results
	int stateCount;
	/** shift: target+1, reduce: -(rule+1), accept: Integer.MAX_VALUE, none: 0 */
	int[][] action;
	/**
	 * The rule with the most reduce entries in the state's row. For example, reduces of rule 4 on
	 * tokens 3 and 7 and of rule 9 on token 5 give 4.
	 */
	int[] defaultReduce; // rule or -1
	int[][] gotos; // [state][nonterminal - terminalCount] target or -1
	int conflicts;

	/**
	 * Items are numbered rule by rule, one per dot position, so an item advanced over one symbol
	 * is its id plus one. A rule {E, E, +, T} starting at 10 owns ids 10 to 13, and 13 is
	 * complete.
	 */
	private int[] ruleStart; // first item id of each rule
	private int[] itemRule, itemDot;
	private BitSet[] first;
	private boolean[] nullable;
	private List<int[]> kernels = new ArrayList<int[]>();
	/**
	 * Dense rows, -1 where a state has no move on a symbol; the row index equals the state number
	 * because buildStates adds rows in state order.
	 */
	private List<int[]> transitions = new ArrayList<int[]>(); // per state: symbol -> target (dense)
	/**
	 * One set per kernel item, in the kernel's sorted order, so a binary search position in the
	 * kernel also indexes this array.
	 */
	private List<BitSet[]> lookaheads = new ArrayList<BitSet[]>();
	private int[][] rulesOf; // per nonterminal

	LALRGenerator(int terminalCount, int symbolCount, int eof, int goal, int[][] rules, int[] termPrec, int[] termAssoc) {
		this.terminalCount = terminalCount;
		this.symbolCount = symbolCount;
		this.eof = eof;
		this.goal = goal;
		this.rules = rules;
		this.termPrec = termPrec;
		this.termAssoc = termAssoc;
	}

	/**
	 * The steps depend on each other in this order: closures need rulesOf and ruleStart,
	 * propagation needs FIRST, nullable and the transitions, and the tables need the final
	 * lookaheads.
	 */
	void generate() {
		int items = 0;
		ruleStart = new int[rules.length];
		for (int r = 0; r < rules.length; r++) {
			ruleStart[r] = items;
			items += rules[r].length; // dots 0..rhsLength
		}
		itemRule = new int[items];
		itemDot = new int[items];
		for (int r = 0; r < rules.length; r++) {
			for (int d = 0; d < rules[r].length; d++) {
				itemRule[ruleStart[r] + d] = r;
				itemDot[ruleStart[r] + d] = d;
			}
		}
		// Counting first and filling second lists each nonterminal's rules in increasing rule
		// order, which also leaves the start kernel sorted.
		int[] counts = new int[symbolCount];
		for (int r = 0; r < rules.length; r++)
			counts[rules[r][0]]++;
		rulesOf = new int[symbolCount][];
		for (int s = terminalCount; s < symbolCount; s++)
			rulesOf[s] = new int[counts[s]];
		int[] fill = new int[symbolCount];
		for (int r = 0; r < rules.length; r++) {
			int l = rules[r][0];
			rulesOf[l][fill[l]++] = r;
		}
		computeFirst();
		buildStates();
		computeLookaheads();
		buildTables();
	}

	/**
	 * Binary search is valid because each kernel is stored sorted ascending.
	 */
	boolean hasKernelItem(int state, int rule, int dot) {
		return java.util.Arrays.binarySearch(kernels.get(state), ruleStart[rule] + dot) >= 0;
	}

	/**
	 * Sweeps all rules until no FIRST set or nullable flag grows. A rule adds the FIRST of each
	 * right-hand symbol up to and including the first non-nullable one, and an empty right-hand
	 * side makes its lhs nullable at once.
	 */
	private void computeFirst() {
		nullable = new boolean[symbolCount];
		first = new BitSet[symbolCount];
		for (int s = 0; s < symbolCount; s++) {
			first[s] = new BitSet(terminalCount);
			if (s < terminalCount)
				first[s].set(s);
		}
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int r = 0; r < rules.length; r++) {
				int[] rule = rules[r];
				int l = rule[0];
				boolean allNullable = true;
				for (int i = 1; i < rule.length && allNullable; i++) {
					int s = rule[i];
					int before = first[l].cardinality();
					first[l].or(first[s]);
					if (first[l].cardinality() != before)
						changed = true;
					allNullable = nullable[s];
				}
				if (allNullable && !nullable[l]) {
					nullable[l] = true;
					changed = true;
				}
			}
		}
	}

	/**
	 * Returns -1 for a complete item; the +1 skips the lhs at index 0 of the rule array.
	 */
	private int symbolAfterDot(int item) {
		int[] rule = rules[itemRule[item]];
		int d = itemDot[item] + 1;
		return d < rule.length ? rule[d] : -1;
	}

	/**
	 * LR(0) closure in list order: kernel items first, then the dot-0 item of each rule of any
	 * nonterminal that follows a dot, with each rule added at most once through added.
	 */
	private int[] closure0(int[] kernel) {
		boolean[] added = new boolean[rules.length];
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < kernel.length; i++)
			list.add(Integer.valueOf(kernel[i]));
		for (int i = 0; i < list.size(); i++) {
			int s = symbolAfterDot(list.get(i).intValue());
			if (s >= terminalCount) {
				int[] rs = rulesOf[s];
				for (int j = 0; j < rs.length; j++) {
					if (!added[rs[j]]) {
						added[rs[j]] = true;
						list.add(Integer.valueOf(ruleStart[rs[j]]));
					}
				}
			}
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i).intValue();
		return result;
	}

	/**
	 * Worklist over kernels: the loop bound grows as addState appends states, and state 0 is the
	 * kernel of all goal rules at dot 0.
	 */
	private void buildStates() {
		Map<String, Integer> index = new HashMap<String, Integer>();
		int[] startKernel = new int[rulesOf[goal].length];
		for (int i = 0; i < startKernel.length; i++)
			startKernel[i] = ruleStart[rulesOf[goal][i]];
		addState(startKernel, index);
		for (int st = 0; st < kernels.size(); st++) {
			int[] items = closure0(kernels.get(st));
			int[] trans = new int[symbolCount];
			java.util.Arrays.fill(trans, -1);
			// group the advanced items by symbol, in order of first appearance
			Map<Integer, List<Integer>> bySymbol = new java.util.LinkedHashMap<Integer, List<Integer>>();
			for (int i = 0; i < items.length; i++) {
				int s = symbolAfterDot(items[i]);
				if (s < 0)
					continue;
				List<Integer> l = bySymbol.get(Integer.valueOf(s));
				if (l == null)
					bySymbol.put(Integer.valueOf(s), l = new ArrayList<Integer>());
				l.add(Integer.valueOf(items[i] + 1));
			}
			for (Map.Entry<Integer, List<Integer>> e : bySymbol.entrySet()) {
				List<Integer> l = e.getValue();
				int[] kernel = new int[l.size()];
				for (int i = 0; i < kernel.length; i++)
					kernel[i] = l.get(i).intValue();
				// Sorting gives equal item sets the same key in addState and lets later binary
				// searches find items in the kernel.
				java.util.Arrays.sort(kernel);
				trans[e.getKey().intValue()] = addState(kernel, index);
			}
			transitions.add(trans);
		}
		stateCount = kernels.size();
	}

	/**
	 * Deduplicates kernels by their printed array; a new state starts with one empty lookahead set
	 * per kernel item.
	 */
	private int addState(int[] kernel, Map<String, Integer> index) {
		String key = java.util.Arrays.toString(kernel);
		Integer known = index.get(key);
		if (known != null)
			return known.intValue();
		kernels.add(kernel);
		BitSet[] la = new BitSet[kernel.length];
		for (int i = 0; i < la.length; i++)
			la[i] = new BitSet(terminalCount);
		lookaheads.add(la);
		index.put(key, Integer.valueOf(kernels.size() - 1));
		return kernels.size() - 1;
	}

	/**
	 * LR(1) closure of a state with its kernel lookaheads: item -> lookahead set.
	 */
	private Map<Integer, BitSet> closure1(int st) {
		int[] kernel = kernels.get(st);
		BitSet[] la = lookaheads.get(st);
		Map<Integer, BitSet> result = new java.util.LinkedHashMap<Integer, BitSet>();
		List<Integer> work = new ArrayList<Integer>();
		for (int i = 0; i < kernel.length; i++) {
			result.put(Integer.valueOf(kernel[i]), (BitSet) la[i].clone());
			work.add(Integer.valueOf(kernel[i]));
		}
		while (!work.isEmpty()) {
			Integer item = work.remove(work.size() - 1);
			int s = symbolAfterDot(item.intValue());
			if (s < terminalCount)
				continue;
			// For A -> x . B y with lookahead L, B's rules receive FIRST(y), plus L when y is
			// empty or nullable. i starts at itemDot+2 because itemDot+1 is the position of B in
			// the rule array.
			BitSet follow = new BitSet(terminalCount);
			int[] rule = rules[itemRule[item.intValue()]];
			boolean allNullable = true;
			for (int i = itemDot[item.intValue()] + 2; i < rule.length && allNullable; i++) {
				follow.or(first[rule[i]]);
				allNullable = nullable[rule[i]];
			}
			if (allNullable)
				follow.or(result.get(item));
			// A start item whose set grows is queued again so the growth reaches the rules it
			// closes over in turn.
			int[] rs = rulesOf[s];
			for (int j = 0; j < rs.length; j++) {
				Integer start = Integer.valueOf(ruleStart[rs[j]]);
				BitSet old = result.get(start);
				if (old == null) {
					result.put(start, (BitSet) follow.clone());
					work.add(start);
				} else {
					int before = old.cardinality();
					old.or(follow);
					if (old.cardinality() != before)
						work.add(start);
				}
			}
		}
		return result;
	}

	private void computeLookaheads() {
		// Only the start kernel is seeded, with EOF; every other lookahead arrives by propagation.
		BitSet[] startLa = lookaheads.get(0);
		for (int i = 0; i < startLa.length; i++)
			startLa[i].set(eof);
		boolean[] dirty = new boolean[stateCount];
		dirty[0] = true;
		boolean any = true;
		while (any) {
			any = false;
			// Each dirty state is closed with its current lookaheads, and each item with a symbol
			// after the dot passes its set to its advanced item in the target kernel. A target
			// that gains a terminal is marked dirty and the sweep repeats.
			for (int st = 0; st < stateCount; st++) {
				if (!dirty[st])
					continue;
				dirty[st] = false;
				Map<Integer, BitSet> items = closure1(st);
				int[] trans = transitions.get(st);
				for (Map.Entry<Integer, BitSet> e : items.entrySet()) {
					int item = e.getKey().intValue();
					int s = symbolAfterDot(item);
					if (s < 0)
						continue;
					int target = trans[s];
					int[] kernel = kernels.get(target);
					int k = java.util.Arrays.binarySearch(kernel, item + 1);
					BitSet la = lookaheads.get(target)[k];
					int before = la.cardinality();
					la.or(e.getValue());
					if (la.cardinality() != before) {
						dirty[target] = true;
						any = true;
					}
				}
			}
		}
	}

	/**
	 * The precedence of the rightmost terminal on the right-hand side, or 0 if the rule has no
	 * terminal.
	 */
	private int rulePrec(int r) {
		int[] rule = rules[r];
		for (int i = rule.length - 1; i > 0; i--) {
			if (rule[i] < terminalCount)
				return termPrec[rule[i]];
		}
		return 0;
	}

	private void buildTables() {
		// Cells start at 0, no action; gotos take the -1 of missing transitions.
		action = new int[stateCount][terminalCount];
		defaultReduce = new int[stateCount];
		gotos = new int[stateCount][symbolCount - terminalCount];
		for (int st = 0; st < stateCount; st++) {
			int[] trans = transitions.get(st);
			int[] row = action[st];
			for (int s = 0; s < symbolCount; s++) {
				if (s < terminalCount) {
					// A shift stores target+1, so a shift to state 0 stays distinct from the empty
					// cell.
					if (trans[s] >= 0)
						row[s] = trans[s] + 1;
				} else {
					gotos[st][s - terminalCount] = trans[s];
				}
			}
			int[] reduceCount = new int[rules.length];
			Map<Integer, BitSet> items = closure1(st);
			for (Map.Entry<Integer, BitSet> e : items.entrySet()) {
				int item = e.getKey().intValue();
				if (symbolAfterDot(item) >= 0)
					continue;
				int r = itemRule[item];
				BitSet la = e.getValue();
				// A completed goal rule accepts on EOF whatever its lookahead set holds, and is
				// never entered as a reduce.
				if (rules[r][0] == goal) {
					row[eof] = Integer.MAX_VALUE;
					continue;
				}
				for (int t = la.nextSetBit(0); t >= 0; t = la.nextSetBit(t + 1)) {
					int old = row[t];
					// An empty cell takes the reduce, a shift cell is settled below, and an accept
					// cell is left unchanged.
					if (old == 0) {
						row[t] = -(r + 1);
					} else if (old > 0 && old != Integer.MAX_VALUE) {
						// shift/reduce
						int rp = rulePrec(r), tp = termPrec[t];
						// With both precedences known, a higher rule precedence reduces, and so
						// does an equal one with LEFT. Equal with NONASSOC empties the cell so the
						// token becomes an error; otherwise the shift stays. For a - b - c, with
						// '-' LEFT at 5 and rule E -> E - E at 5, the first a - b is reduced.
						if (rp > 0 && tp > 0) {
							if (rp > tp || (rp == tp && termAssoc[t] == LEFT))
								row[t] = -(r + 1);
							else if (rp == tp && termAssoc[t] == NONASSOC)
								row[t] = 0;
						} else {
							conflicts++;
							if (DEBUG)
								System.out.println("S/R state " + st + " token " + t + " rule " + r);
						}
					} else if (old < 0) {
						// reduce/reduce: the earlier rule wins
						conflicts++;
						if (DEBUG)
							System.out.println("R/R state " + st + " token " + t + " rules " + r + " " + (-old - 1));
						// The lower rule index wins, and the conflict is counted either way.
						if (r < -old - 1)
							row[t] = -(r + 1);
					}
				}
			}
			// Ties go to the rule that reached the count first in terminal order, since only a
			// strictly larger count replaces best; -1 when the row has no reduce.
			int best = -1, bestCount = 0;
			for (int t = 0; t < terminalCount; t++) {
				if (row[t] < 0 && ++reduceCount[-row[t] - 1] > bestCount) {
					best = -row[t] - 1;
					bestCount = reduceCount[best];
				}
			}
			defaultReduce[st] = best;
		}
	}
}
