/*
 * Flags each method entity in the SQL Script syntax tree whose own start tokens contain no
 * LANGUAGE token. execute collects the method entities for the configured code view and passes
 * each one to processEntity. processEntity scans only those header tokens and reports a finding
 * spanning the first to the last start token.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * <p>
 * Defines a check for SQL Script to find missing language definition.
 * </p>
 *
 */
@Check(id = "cqse-missing-language-definition",
		languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MissingLanguageDefinitionCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		// Only the entity's own start tokens are searched, so a LANGUAGE token inside the method
		// body does not count. Building the location with tokens.get(0) requires at least one
		// start token.
		if (!TokenStreamUtils.containsAny(tokens, ETokenType.LANGUAGE)) {
			buildFinding("Missing LANGUAGE specification",
					buildLocation().betweenTokens(tokens.get(0), tokens.get(tokens.size() - 1))).createAndStore();
		}
	}
}
