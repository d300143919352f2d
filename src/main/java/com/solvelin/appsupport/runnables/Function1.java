package com.solvelin.appsupport.runnables;

/**
 * A function of one argument; the result type comes first.
 */
public interface Function1<R, A> {
	/**
	 * The result type comes first: Function1<Boolean, LanguageItem> takes a LanguageItem.
	 */
	R run(A a);
}
