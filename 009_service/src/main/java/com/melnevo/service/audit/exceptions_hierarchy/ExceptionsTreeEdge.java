/*
 * Holds one link from an exception to its parent, with both names cut to simple class names so
 * qualified and unqualified inputs share a key. Equality and hashing use only the child name, so a
 * set of edges keeps at most one edge per exception.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents an edge in an exceptions tree between an exception and its parent
 * exception, both identified by their simple class names. Edges are equal if
 * their exception names are equal.
 */
public class ExceptionsTreeEdge {

	private final String parentExceptionSimpleName;
	private final String exceptionSimpleName;
	private final EExceptionSource exceptionSource;

	public ExceptionsTreeEdge(String exceptionName, String parentExceptionName, EExceptionSource exceptionSource) {
		// Example: "System.SystemException" becomes "SystemException"; a name with no dot is kept
		// unchanged.
		exceptionSimpleName = toSimpleClassName(exceptionName);
		parentExceptionSimpleName = toSimpleClassName(parentExceptionName);
		this.exceptionSource = exceptionSource;
	}

	public ExceptionsTreeEdge(String exceptionName, Class<?> parentException, EExceptionSource exceptionSource) {
		// Class overloads pass getSimpleName(), which has no dots, so the conversion returns it
		// unchanged.
		this(exceptionName, parentException.getSimpleName(), exceptionSource);
	}

	public ExceptionsTreeEdge(Class<?> exception, Class<?> parentException, EExceptionSource exceptionSource) {
		this(exception.getSimpleName(), parentException.getSimpleName(), exceptionSource);
	}

	public String getParentExceptionName() {
		return parentExceptionSimpleName;
	}

	public String getExceptionName() {
		return exceptionSimpleName;
	}

	public EExceptionSource getExceptionSource() {
		return exceptionSource;
	}

	/** Converts a fully qualified class name into a simple class name. */
	public static String toSimpleClassName(String qualifiedClassName) {
		// The last dot is used, so every package segment drops off: "org.xml.sax.SAXException"
		// gives "SAXException".
		int dotPosition = qualifiedClassName.lastIndexOf(".");
		if (dotPosition == -1) {
			return qualifiedClassName;
		}

		CCSMAssert.isFalse(dotPosition + 1 > qualifiedClassName.length(),
				"Class name cannot terminate with a dot: " + qualifiedClassName);
		return qualifiedClassName.substring(dotPosition + 1);
	}

	@Override
	public int hashCode() {
		// Only the child name is hashed, matching equals; edges naming the same exception with
		// different parents count as equal.
		return exceptionSimpleName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExceptionsTreeEdge)) {
			return false;
		}
		ExceptionsTreeEdge other = (ExceptionsTreeEdge) obj;
		return Objects.equals(exceptionSimpleName, other.exceptionSimpleName);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
