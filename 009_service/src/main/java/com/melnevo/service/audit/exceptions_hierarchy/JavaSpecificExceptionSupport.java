package com.melnevo.service.audit.exceptions_hierarchy;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class JavaSpecificExceptionSupport implements ILanguageSpecificExceptionSupport {

	@Override
	public Collection<ExceptionsTreeEdge> getLanguageSpecificExceptions() {
		// A HashSet of edges keyed by exception name means the first edge collected for an
		// exception wins, so core edges take precedence.
		Set<ExceptionsTreeEdge> result = new HashSet<>();

		collectCoreExceptions(result);

		collectFurtherExceptions(result);

		collectLibraryExceptions(result);

		return result;
	}

	/**
	 * Add exceptions that are defined directly in the source code from the
	 * programming language.
	 */
	protected void collectCoreExceptions(Set<ExceptionsTreeEdge> result) {
		result.add(new ExceptionsTreeEdge(Error.class, Throwable.class, EExceptionSource.CORE_OF_LANGUAGE));
		result.add(new ExceptionsTreeEdge(Exception.class, Throwable.class, EExceptionSource.CORE_OF_LANGUAGE));
		result.add(new ExceptionsTreeEdge(RuntimeException.class, Exception.class, EExceptionSource.CORE_OF_LANGUAGE));
	}

	/**
	 * Add further notable exceptions from the programming language.
	 */
	protected void collectFurtherExceptions(Set<ExceptionsTreeEdge> result) {
		Class<?>[] furtherExceptionClasses = {
				IOException.class,
				IllegalStateException.class,
				SQLException.class
		};

		for (Class<?> cls : furtherExceptionClasses) {
			this.collectExceptionAndSuperExceptions(result, cls, EExceptionSource.LANGUAGE);
		}
	}

	/**
	 * Add exceptions from widely-used libraries.
	 */
	protected void collectLibraryExceptions(Set<ExceptionsTreeEdge> result) {
		result.add(new ExceptionsTreeEdge("org.xml.sax.SAXException", Exception.class, EExceptionSource.POPULAR_LIBRARY));
		result.add(new ExceptionsTreeEdge("com.fasterxml.jackson.core.JsonProcessingException",  IOException.class, EExceptionSource.POPULAR_LIBRARY));
	}

	/**
	 * Add exception and its super exceptions iteratively, till the superclass
	 * of the current exception is {@link Throwable}.
	 * If a class of the hierarchy cannot be loaded, the collection stops.
	 */
	protected void collectExceptionAndSuperExceptions(Set<ExceptionsTreeEdge> result,
			Class<?> cls,
			EExceptionSource exceptionSource) {
		try {
			// As long as the superclass isn't Throwable, we add extension point to set
			// If the superclass is Throwable, it is the boundary
			for (Class<?> superCls = cls.getSuperclass(); superCls != Throwable.class; superCls = superCls
					.getSuperclass()) {
				ExceptionsTreeEdge edge = new ExceptionsTreeEdge(cls, superCls, exceptionSource);

				// The rest of the hierarchy has already been collected.
				if (result.contains(edge)) {
					return;
				}

				result.add(edge);
				// Next iteration step we look at the super class.
				cls = superCls;
			}
		} catch (NoClassDefFoundError e) {
			// class hierarchy not available, nothing more to collect
		}

	}

	@Override
	public boolean isRootException(String simpleExceptionName) {
		// Only "Throwable" is a root; every other top node goes under the synthetic unknown-root
		// node.
		return Throwable.class.getSimpleName().equals(simpleExceptionName);
	}

}
