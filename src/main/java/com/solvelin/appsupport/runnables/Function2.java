package com.solvelin.appsupport.runnables;

/**
 * A function of two arguments; the result type comes first.
 */
public interface Function2<R, A, B> {
	/**
	 * Function2<R, A, B> returns R from an A and a B.
	 */
	R run(A a, B b);
}
