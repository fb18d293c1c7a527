/*
 * Reports every syntax entity whose own start tokens contain the C# dynamic keyword. The file is
 * skipped entirely when it has a using directive that mentions the Office interop namespace.
 * execute lists all entities once, gives that list to ignoreFile for the whole-file decision, and
 * then scans the same list for findings.
 */
package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Check that looks for usages of the {@link ETokenType#DYNAMIC} token.
 * The check is implemented independent of the parse status (parse or shallow parse).
 */
@Check(id = "cqse-dynamic-keyword", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DynamicKeywordCheck extends CheckImplementationBase {

	private static final String MICROSOFT_OFFICE_INTEROP = "Microsoft.Office.Interop";

	/** Name of the check */
	public static final String NAME = "Avoid using dynamic keyword";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()));

		// The using-directive test runs before any finding is built, so a single matching using
		// anywhere in the file suppresses all of its findings.
		if (ignoreFile(entities)) {
			return;
		}

		for (ShallowEntity entity : entities) {
			// Only the entity's own start tokens are searched, so a dynamic inside a nested entity
			// is reported on that entity rather than on its parents.
			if (TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.DYNAMIC)) {
				buildFinding(getFindingMessage(entity), buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}

	private boolean ignoreFile(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			// Matching is a substring test on the joined texts of all tokens the using entity
			// includes, rather than an exact namespace comparison.
			if (entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("using")
					&& TokenStreamTextUtils.concatTokenTexts(entity.includedTokens()).contains(MICROSOFT_OFFICE_INTEROP)) {
				return true;
			}
		}
		return false;
	}

	private String getFindingMessage(ShallowEntity entity) {
		// Names the entity that carries the keyword. For example, a field named cache gives "Avoid
		// `dynamic` on cache".
		return "Avoid `dynamic` on " + entity.getName();
	}

}
