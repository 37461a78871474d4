/*
 * Keeps ints in an array whose first size slots are live, with the top at size - 1; push doubles
 * the array when it is full.
 */
package com.rallemex.util;

import java.util.EmptyStackException;

/**
 * A growable stack of ints.
 */
public class IntStack {

	private int[] elements;
	private int size;

	public IntStack() {
		this(16);
	}

	public IntStack(int capacity) {
		// A capacity of zero or less becomes 16, because doubling an empty array in push would
		// leave it empty.
		elements = new int[capacity > 0 ? capacity : 16];
	}

	public void push(int value) {
		if (size == elements.length) {
			int[] temp = new int[size * 2];
			System.arraycopy(elements, 0, temp, 0, size);
			elements = temp;
		}
		elements[size++] = value;
	}

	public int pop() {
		if (size == 0) {
			throw new EmptyStackException();
		}
		return elements[--size];
	}

	public int peek() {
		if (size == 0) {
			throw new EmptyStackException();
		}
		return elements[size - 1];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}
}
