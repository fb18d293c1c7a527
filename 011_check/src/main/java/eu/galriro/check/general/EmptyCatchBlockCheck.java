/*
 * Narrows the shared empty-block scan to catch statements; the general empty-block check also
 * reads this subtype set and skips those statements, so each empty catch is reported once.
 */
package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Reports empty catch blocks.
 */
@Check(id = EmptyCatchBlockCheck.CHECK_ID, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.CS, ELanguage.JAVASCRIPT }, defaultEnablement = EFindingEnablement.RED)
public class EmptyCatchBlockCheck extends EmptyExceptionHandlingBlockCheckBase {

	/** ID for this check. */
	public static final String CHECK_ID = "cqse-empty-catch-block";

	/** Block types to check for. */
	public static final Set<String> BLOCK_TYPES = Set.of("catch");

	// Any subtype added to this set is both reported here and suppressed in the general
	// empty-block check.
	@Override
	public Set<String> getSubtypesToReport() {
		return BLOCK_TYPES;
	}

}
