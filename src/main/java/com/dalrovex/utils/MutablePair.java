package com.dalrovex.utils;

/** Two values that callers read and change in place. */
public class MutablePair<F, S> {
	public F first;
	public S second;

	public MutablePair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
