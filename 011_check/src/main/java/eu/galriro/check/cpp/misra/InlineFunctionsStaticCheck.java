package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * <h2>cqse-inline-functions-static</h2>
 *
 * <h3>Summary</h3>
 * <p>Checks inline functions for the static modifier for C files.</p>
 *
 * <h3>Description</h3>
 * <p>This check flags top-level functions that are declared inline without also being declared
 * static.</p>
 *
 * <h3>Example</h3>
 * <p>Examples of <b>problematic</b> methods:</p>
 *
 * <ul>
 *   <li><code>inline void f() {<br>
 *        &nbsp;&nbsp;return;<br>
 *      }</code></li>
 * </ul>
 *
 * <p>Examples of <b>non-problematic</b> methods:</p>
 *
 * <ul>
 *   <li><code>inline static void f() {<br>
 *        &nbsp;&nbsp;return;<br>
 *      }</code></li>
 * </ul>
 *
 * <h3>Configuration</h3>
 * <p>No configuration options.</p>
 *
 * <h3>Exclusion Pattern Support</h3>
 * <p>This is a Single File Check. When excluding files, you can either include the entire file or
 * explicitly include only the lines that represent a violation. In the first case, violations will
 * be suppressed when their start line is contained in the excluded text region. In the second case,
 * violations will be suppressed when their covered line range fully encloses the given excluded
 * text region.</p>
 *
 */
@Check(id = "cqse-inline-functions-static", languages = ELanguage.C, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class InlineFunctionsStaticCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Only top-level entities are examined, so methods nested in other entities are never
		// reported.
		List<ShallowEntity> topLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		for (ShallowEntity topLevelEntity : topLevelEntities) {
			if (topLevelEntity.getType() == EShallowEntityType.METHOD) {
				processEntity(topLevelEntity);
			}
		}
	}

	private void processEntity(ShallowEntity entity) {

		// Only the entity's own start tokens are searched, so keywords inside the body do not
		// count.
		boolean staticModifier = TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.STATIC);
		boolean inlineModifier = TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.INLINE);

		if (inlineModifier && !staticModifier) {
			buildFinding("`" + entity.getName() + "` is declared inline, but not static",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
