package eu.galriro.check.java;

import eu.galriro.check.clike.CatchUnwantedExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks for catching unwanted exceptions.
 * <p>
 * Background: Some errors should not be handled because they indicate a bug in
 * the code. E.g. a {@link NullPointerException} indicates an unwanted
 * {@code null} pointer which may should not be the case.
 * <p>
 * The set of unwanted exceptions is configurable through the
 * {@link #CHECK_OPTION_NAME} option.
 */
@Check(id = "cqse-java-catch-unwanted-exception", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaCatchUnwantedExceptionCheck extends CatchUnwantedExceptionCheckBase {

	/** Name of this option shown in the settings. */
	public static final String CHECK_OPTION_NAME = "Unwanted catch of exception (Java): Exception names";

	/** Exceptions which should cause a finding per default. */
	private static final Set<String> DEFAULT_EXCEPTION_NAMES = CollectionUtils.asUnmodifiable(
			JavaLanguageFeatureParser.generateExceptionNamesSet(new Class<?>[] { NullPointerException.class,
					ArithmeticException.class, IndexOutOfBoundsException.class, ClassCastException.class,
					IllegalArgumentException.class,
					IllegalStateException.class, UnsupportedOperationException.class }));

	/** List of exception names for which a finding is generated. */
	@CheckOption(name = CHECK_OPTION_NAME, description = "List of exception names for which a finding is generated.")
	private Set<String> exceptionNames = new HashSet<>(DEFAULT_EXCEPTION_NAMES);

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(Optional<String> className, ShallowEntity entity) {
		// A finding is raised only for a present class name contained in the configured set; an
		// empty name never causes one.
		return className.filter(exceptionNames::contains).isPresent();
	}

}
