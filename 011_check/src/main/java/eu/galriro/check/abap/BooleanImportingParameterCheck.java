/*
 * Flags importing parameters of type abap_bool in ABAP method declarations. The base class selects
 * METHOD entities through the XPath string, and filterEntities keeps only those of subtype "method
 * declaration". processEntity then resolves the parameter types, keeps the importing ones and
 * passes each to checkParameter, which places any finding on the parameter's name token.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Checks for ABAP method parameters of type `abap_bool` that may be used as boolean importing parameters. 
 * This does not consider setter-methods (method names starting with `set_` with one parameter).
 */
@Check(id = "cqse-boolean-importing-parameter", languages = { ELanguage.ABAP }, 
       parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class BooleanImportingParameterCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		return CollectionUtils.filter(entities, e -> e.getSubtype().equals("method declaration"));
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<TypedVariable> parameters = LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(entity, entity.includedTokens());

		// A method whose name starts with "set_" and that has exactly one parameter is exempt.
		// startsWith is case-sensitive on the name as getName returns it, and a null name never
		// exempts.
		if (entity.getName() != null && entity.getName().startsWith("set_") && parameters.size() == 1) {
			return;
		}
		parameters
			.stream()
			.filter(this::isImporting)
			.forEach(this::checkParameter);
	}

	private boolean isImporting(TypedVariable typedVariable) {
		// A parameter counts as importing only if its first modifier token is IMPORTING. If there
		// are no modifiers, the Optional is empty and the result is false.
		return typedVariable.getModifiers().stream().findFirst().map(token -> token.getType() == ETokenType.IMPORTING).orElse(false);
	}

	private void checkParameter(TypedVariable parameter) {
		// The type name is compared ignoring case, so ABAP_BOOL and Abap_Bool match too.
		if (parameter.getTypeName().equalsIgnoreCase("abap_bool")) {
			buildFinding("Importing parameter %s of type `abap_bool`".formatted(MarkupUtils.formatAsSourceCode(parameter.getVariableName())),
					buildLocation().forToken(determineToken(parameter))).createAndStore();
		}
	}

	private IToken determineToken(TypedVariable parameter) {
		// The location is the first token in the declaring entity whose normalized text equals the
		// parameter name. If no token matches, orElseThrow throws NoSuchElementException instead
		// of reporting.
		return parameter.getDeclaringEntity().includedTokens().stream()
				.filter(token -> LanguageFeatureParser.ABAP.normalizeVariable(token.getText()).equals(parameter.getVariableName())).findFirst().orElseThrow();
	}

}
