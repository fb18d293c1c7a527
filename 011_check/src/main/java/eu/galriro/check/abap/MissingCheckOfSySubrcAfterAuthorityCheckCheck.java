/*
 * Reports AUTHORITY-CHECK statements, and calls to the AUTHORITY_CHECK_TCODE or AUTHORITY_CHECK
 * function modules, when no SY-SUBRC test follows them. execute pre-filters all statements by
 * subtype. The inherited processEntity then asks isEntityToCheck to narrow the call statements to
 * those two function names, and it asks getFindingsMessage for the text of the finding.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;

/**
 * Checks, that a check of {@code SY-SUBRC} after {@code AUTHORITY-CHECK} is
 * performed and reports any findings based on parsed code.
 */
@Check(id = "cqse-missing-check-of-sy-subrc-after-authority-check", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MissingCheckOfSySubrcAfterAuthorityCheckCheck extends MissingCheckOfSySubrcCheckBase {

	/** The name of the called function. */
	private static final String FUNCTION_AUTHORITY_CHECK = "AUTHORITY_CHECK";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {		
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// This is a coarse filter. Every "call" statement still passes here, whatever it
			// calls, and is only narrowed later by isEntityToCheck.
			if (!"authority-check".equals(statement.getSubtype()) && !"call".equals(statement.getSubtype())) {
				continue;
			}
			processEntity(statement);
		}
	}

	@Override
	protected boolean isEntityToCheck(ShallowEntity entity) throws CheckException {
		// An AUTHORITY-CHECK statement always qualifies, while a call qualifies only if it is a
		// function call of one of the two listed names.
		return entity.getSubtype().equals("authority-check") || AbapCheckUtils.isFunctionCallOfAny(entity,
				"AUTHORITY_CHECK_TCODE", FUNCTION_AUTHORITY_CHECK);
	}

	@Override
	protected String getFindingsMessage(ShallowEntity entity) {
		// The message is chosen from the statement subtype alone, not from which function was
		// called.
		if (entity.getSubtype().equals("call")) {
			return "Improper authorization: Missing check of `SY-SUBRC` after `CALL FUNCTION` 'AUTHORITY_CHECK_TCODE'";
		} else {
			return "Improper authorization: Missing check of `SY-SUBRC` after `AUTHORITY-CHECK`";
		}
	}
}
