package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * <h2>cqse-encapsulated-assembler</h2>
 *
 * <h3>Summary</h3>
 * <p>Flags inline assembler usage which is not isolated and encapsulated in a function.</p>
 *
 * <h3>Description</h3>
 * <p>This check flags inline assembly blocks and statements inside a function that have sibling
 * entities, i.e. are not isolated in a function of their own.</p>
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
@Check(id = "cqse-encapsulated-assembler", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C},
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class EncapsulatedAssemblerCheck extends CheckImplementationBase {

	// Only entities whose subtype is exactly one of the two inline assembler subtypes are
	// examined.
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> allEntities = ShallowEntityTraversalUtils.getAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()));

		for (ShallowEntity entity : allEntities) {
			if (!"inline assembler call".equals(entity.getSubtype())
					&& !"inline assembler block".equals(entity.getSubtype())) {
				continue;
			}

			processEntity(entity);
		}
	}

	private void processEntity(ShallowEntity entity) {
		// A parent that is not the module means the assembler sits inside some enclosing entity,
		// typically a function body.
		boolean isInMethod = entity.getParent().getType() != EShallowEntityType.MODULE;
		// The entity counts as isolated only when it is its parent's sole child. Any sibling
		// statement breaks isolation.
		boolean isAlone = entity.getParent().getChildren().size() == 1;

		// Validate that entity is not based on a macro
		boolean hasMacroAsOrigin = entity.ownStartTokens().size() <= 1
				|| entity.ownStartTokens().get(0).getOriginId().equals("##macro##");

		// A finding needs all three conditions: the entity is nested, it has siblings, and it does
		// not come from a macro.
		if (isInMethod && (isAlone == false && hasMacroAsOrigin == false)) {
			buildFinding("Isolation and encapsulation of assembly language is expected",
					buildLocation().betweenLines(entity.getStartLine(), entity.getEndLine())).createAndStore();
		}
	}

}
