/*
 * Holds include and exclude pattern lists filled from step parameters and compiles them lazily
 * with the function given at construction. get() compiles once and caches the result. addPatterns
 * extends both the raw lists and, if compilation already happened, the cached object, so later
 * get() calls see the new patterns without recompiling.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.StepParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;

public class IncludeExcludeStepParameter<T extends IncludeExcludePatternSupportBase> {

	public static final String INCLUDE_PATTERN_PARAMETER = "include-pattern";

	public static final String EXCLUDE_PATTERN_PARAMETER = "exclude-pattern";

	@StepParameter(value = INCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> includePatterns = new ArrayList<>();

	@StepParameter(value = EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> excludePatterns = new ArrayList<>();

	private T compiledPatterns;

	private final BiFunction<List<String>, List<String>, T> compileFunction;

	public IncludeExcludeStepParameter(BiFunction<List<String>, List<String>, T> compileFunction) {
		this.compileFunction = compileFunction;
	}

	public T get() {
		// Compilation waits for the first get(), after step parameters have been injected into the
		// lists; later calls return the same instance.
		if (compiledPatterns == null) {
			compiledPatterns = compileFunction.apply(includePatterns, excludePatterns);
		}
		return compiledPatterns;
	}

	public void addPatterns(List<String> includePatterns, List<String> excludePatterns) {
		this.includePatterns.addAll(includePatterns);
		this.excludePatterns.addAll(excludePatterns);
		if (compiledPatterns != null) {
			// Uses the parameters, not the fields, so only the newly added patterns reach the
			// compiled object, which was built from the earlier field contents.
			includePatterns.forEach(compiledPatterns::addIncludePattern);
			excludePatterns.forEach(compiledPatterns::addExcludePattern);
		}
	}

	/**
	 * Checks the raw lists, so it never triggers compilation.
	 */
	public boolean isEmpty() {
		return includePatterns.isEmpty() && excludePatterns.isEmpty();
	}
}
