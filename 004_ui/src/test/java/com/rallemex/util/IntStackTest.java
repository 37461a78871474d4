package com.rallemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EmptyStackException;

import org.junit.Test;

public class IntStackTest {

	@Test
	public void popsInReverseOrderAcrossGrowth() {
		IntStack stack = new IntStack();
		for (int i = 0; i < 100; i++)
			stack.push(i);
		for (int i = 99; i >= 0; i--)
			assertEquals(i, stack.pop());
		assertTrue(stack.isEmpty());
		stack.push(7);
		assertFalse(stack.isEmpty());
	}

	@Test(expected = EmptyStackException.class)
	public void popOfEmptyStackFails() {
		new IntStack().pop();
	}
}
