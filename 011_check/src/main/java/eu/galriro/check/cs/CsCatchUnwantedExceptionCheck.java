package eu.galriro.check.cs;

import eu.galriro.check.clike.CatchUnwantedExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A check looks for specific catch-clauses in C# source code.
 */
@Check(id = "cqse-cs-catch-unwanted-exception", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CsCatchUnwantedExceptionCheck extends CatchUnwantedExceptionCheckBase {

	/** Name of option for list of exception names which findings should be created for. */
	public static final String CHECK_OPTION_NAME = "Unwanted catch of exception (C#): Exception names";

	/** Names of exceptions for which a finding should be created. */
	private static final UnmodifiableSet<String> SHOULD_NOT_BE_CAUGHT_EXCEPTION_NAMES = CollectionUtils.asUnmodifiable(CollectionUtils.asHashSet(
			// Critical failures - should not be caught
			"NullReferenceException",
			"StackOverflowException",
			"OutOfMemoryException",
			"ThreadAbortException",
			"ExecutionEngineException",
			// Typos for switch() or if() etc. statements, do not patch issue but adapt the logic.
			"IndexOutOfRangeException",
			"AccessViolationException",
			"DivideByZeroException",
			"InvalidCastException",
			"ArithmeticException",
			// Avoid handling resources, re-build object otherwise if outside object is corrupted.
			"TypeInitializationException",
			"ArgumentException"
			));

	/** Exception names from {@link #SHOULD_NOT_BE_CAUGHT_EXCEPTION_NAMES} */
	@CheckOption(name = CHECK_OPTION_NAME, description = "List of exception names for which a finding is generated.")
	private Set<String> exceptionNames = new HashSet<>(SHOULD_NOT_BE_CAUGHT_EXCEPTION_NAMES);

	@Override
	protected boolean createFindingForException(Optional<String> exceptionName, ShallowEntity catchEntity) {
		// An absent exception name never yields a finding; otherwise the name must match the
		// configured set exactly, so qualified names do not match.
		return exceptionName.filter(exceptionNames::contains).isPresent();
	}

}
