/*
 * Supplies the C# base exceptions that are merged with project edges: System.SystemException and
 * System.ApplicationException, both under System.Exception. Edges store simple names, so
 * "Exception" is the one name treated as a tree root.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.List;

public class CSharpSpecificExceptionSupport implements ILanguageSpecificExceptionSupport {

	@Override
	public List<ExceptionsTreeEdge> getLanguageSpecificExceptions() {
		// they are children of System.Exception
		List<ExceptionsTreeEdge> result = new ArrayList<>();
		result.add(new ExceptionsTreeEdge("System.SystemException", "System.Exception", EExceptionSource.CORE_OF_LANGUAGE));
		result.add(new ExceptionsTreeEdge("System.ApplicationException", "System.Exception", EExceptionSource.CORE_OF_LANGUAGE));
		return result;
	}

	@Override
	public boolean isRootException(String simpleExceptionName) {
		// Compares against a simple name, matching the dot-free names the edges store.
		return "Exception".equals(simpleExceptionName);
	}
}
