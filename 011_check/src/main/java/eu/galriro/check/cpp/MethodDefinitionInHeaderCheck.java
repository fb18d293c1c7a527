/*
 * Reports function definitions in header files that are neither inline nor templates, by selecting
 * matching METHOD entities with a query built from three conditions and creating one finding per
 * match.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * <p>
 * A header must not define methods without explicitly declaring the method as inline.
 * </p>
 */
@Check(id = "cqse-method-definition-in-header", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_CPP, ELanguage.OBJECTIVE_C},
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MethodDefinitionInHeaderCheck extends HeaderFileCheckBase {

	private static final String IS_NOT_TEMPLATE = "not(preceding-sibling::*[1][subtype('template')])";
	private static final String IS_NOT_INLINE = "not(anytoken('" + ETokenType.INLINE.name() + "'))";
	private static final String IS_FUNCTION = "subtype('function')";
	// Selects function-subtyped METHOD children whose nearest preceding sibling is not a template
	// entity and that contain no INLINE token; all three conditions must hold.
	private static final String WRONG_FUNCTION = "./METHOD[" + IS_FUNCTION + " and " + IS_NOT_TEMPLATE + " and " + IS_NOT_INLINE + "]";

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// The query runs on the filtered preprocessed view, so it matches code as it stands after
		// preprocessing.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void executeHeaderCheck() throws CheckException {
		for (ShallowEntity entity : select(WRONG_FUNCTION)) {
			// The entity name is wrapped in backticks so it renders as code in the message.
			buildFinding("`" + entity.getName() + "` should not be defined in the header", buildLocation().forEntity(entity)).createAndStore();
		}
	}
}
