package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.Collection;

/**
 * Interface defining the language-specific exception support.
 * It passes the further language-specific exceptions in the same algorithm where the
 * exceptions in the source code are stored without introducing additional processing logic.
 * <p>
 * In addition, implementations should be registered for their
 * {@link eu.galriro.check.framework.scanner.ELanguage} in
 * {@link LanguageSpecificExceptionSupportFactory}.
 */
public interface ILanguageSpecificExceptionSupport {

	/**
	 * Returns <code>true</code> iff the given simple name is a root exception,
	 * i.e., it has no parent exception.
	 */
	boolean isRootException(String simpleExceptionName);

	/** Method to add further language-specific exceptions.  */
	Collection<ExceptionsTreeEdge> getLanguageSpecificExceptions();


}
