/*
 * Reports ABAP statements that create, generate or delete program code: INSERT REPORT, GENERATE
 * SUBROUTINE POOL, GENERATE REPORT and DELETE REPORT. execute keeps the statements whose subtype
 * is insert, generate or delete. processEntity then tests the leading token types of each
 * statement's own start tokens and files a finding that names the matched form.
 */
package eu.galriro.check.abap;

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
import java.util.Set;

/**
 * Checks if ABAP statements are used that allow (automatic) manipulation of ABAP code.
 */
@Check(id = "cqse-no-automated-code-manipulation", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoAutomatedCodeManipulationCheck extends CheckImplementationBase {

	/** Message showing code snippet */
	private static final String FINDING_MESSAGE = "Found automated manipulation of ABAP code by statement '%s'";
	
	/** Target subtypes of statement */
	private static final Set<String> TARGET_SUBTYPES = Set.of("insert", "generate", "delete");

	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// The subtype set is broader than the target forms, so other INSERT, GENERATE or
			// DELETE statements reach processEntity and are dropped by its token-prefix tests.
			if (TARGET_SUBTYPES.contains(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// The four prefixes differ in their first or second token, so a single statement matches
		// at most one of them and gets at most one finding.
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.INSERT, ETokenType.REPORT })) {
			buildFinding(String.format(FINDING_MESSAGE, "INSERT REPORT"), buildLocation().forEntity(entity))
					.createAndStore();
		}
		if (TokenStreamUtils.startsWith(tokens,
				new ETokenType[] { ETokenType.GENERATE, ETokenType.SUBROUTINE, ETokenType.POOL })) {
			buildFinding(String.format(FINDING_MESSAGE, "GENERATE SUBROUTINE POOL"), buildLocation().forEntity(entity))
					.createAndStore();
		}
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.GENERATE, ETokenType.REPORT })) {
			buildFinding(String.format(FINDING_MESSAGE, "GENERATE REPORT"), buildLocation().forEntity(entity))
					.createAndStore();
		}
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.DELETE, ETokenType.REPORT })) {
			buildFinding(String.format(FINDING_MESSAGE, "DELETE REPORT"), buildLocation().forEntity(entity))
					.createAndStore();
		}
	}
}
