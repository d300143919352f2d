// Stand-in for the generic-type resolver the maker's code calls: hands on to typetools' TypeResolver,
// taking an instance where TypeResolver takes its class.
package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

public class GenericClasses {
	public static Class<?>[] resolveRawArguments(Class<?> genericType, Object instance) {
		return TypeResolver.resolveRawArguments((Class) genericType, (Class) instance.getClass());
	}
}
