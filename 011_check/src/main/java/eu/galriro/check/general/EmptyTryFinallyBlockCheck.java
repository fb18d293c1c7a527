package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Reports empty try or finally blocks.
 */
@Check(id = EmptyTryFinallyBlockCheck.CHECK_ID, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.CS, ELanguage.JAVASCRIPT})
public class EmptyTryFinallyBlockCheck extends EmptyExceptionHandlingBlockCheckBase {

	/** ID for this check. */
	public static final String CHECK_ID = "cqse-empty-try-finally-block";

	/** Block types to check for. */
	public static final Set<String> BLOCK_TYPES = Set.of("try", "finally");

	@Override
	public Set<String> getSubtypesToReport() {
		// "try" and "finally" share this check, while "catch" has its own.
		return BLOCK_TYPES;
	}

}
