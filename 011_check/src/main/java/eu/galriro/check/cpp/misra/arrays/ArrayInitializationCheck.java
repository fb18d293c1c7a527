/*
 * Reports three kinds of problems in C and C++ array definitions: elements left uninitialized,
 * elements initialized more than once, and nested aggregate initializers written without their own
 * braces. Each local or global variable entity from the shallow syntax tree is turned into an
 * ArrayAutomatonContext, which is empty for non-arrays, and then parsed into an ArrayAutomaton.
 * All three checks read that one parsed automaton, and a parse failure yields a single 'not valid'
 * finding instead.
 */
package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks array initializations for partial initialization, multiple
 * initialization of elements and missing enclosing braces.
 */
@Check(id = "cqse-array-initialization", languages = {
    ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ArrayInitializationCheck extends CheckImplementationBase {

	// Visits every entity in the tree of the filtered, preprocessed code, but only entities whose
	// subtype is exactly 'local variable' or 'global variable' go on, so parameters, fields and
	// other declarations are never examined.
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> allEntities = ShallowEntityTraversalUtils
				.getAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()));

		for (ShallowEntity entity : allEntities) {
			if (!"local variable".equals(entity.getSubtype()) && !"global variable".equals(entity.getSubtype())) {
				continue;
			}
			processEntity(entity);
		}
	}

	/** Returns the code view option to use. We use filtered, preprocessed code. */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Build automaton from tokens of the entity and check it.
	 */
	private void processEntity(ShallowEntity entity) {
		// An empty context means the variable is not handled as an array, so it is skipped without
		// any finding.
		Optional<ArrayAutomatonContext> arrayAutomatonContext = ArrayAutomatonContext.createArrayContext(entity);

		// Check arrays, skipping everything else.
		if (arrayAutomatonContext.isPresent()) {
			checkArray(arrayAutomatonContext.get(), entity);
		}
	}

	/**
	 * Checks the array given a context containing the necessary information.
	 */
	private void checkArray(ArrayAutomatonContext arrayAutomatonContext, ShallowEntity entity) {
		// The three checks run only on a successful parse and do not depend on each other, so one
		// definition can get several findings in one pass.
		Optional<ArrayAutomaton> parsedAutomation = ArrayAutomaton.parse(arrayAutomatonContext);

		if (parsedAutomation.isPresent()) {

			ArrayAutomaton automaton = parsedAutomation.get();
			checkPartialInitialization(automaton, entity);
			checkMultipleInitialization(automaton, entity);
			checkEnclosingBraces(automaton, arrayAutomatonContext);

		} else {
			// A failed parse gives this single finding spanning the entity's lines and suppresses
			// every other array finding for that entity.
			this.buildFinding("Array definition `" + entity.getName() + "` is not valid",
					buildLocation().betweenLines(entity.getStartLine(), entity.getEndLine())).createAndStore();
		}
	}

	/**
	 * Detects partially initialized arrays.
	 */
	private void checkPartialInitialization(ArrayAutomaton automaton, ShallowEntity entity) {
		if (automaton.isFullyInitialized()) {
			return;
		}

		this.buildFinding("Array `" + entity.getName()
				+ "` should not be partially initialized",
				buildLocation().betweenLines(entity.getStartLine(), entity.getEndLine())).createAndStore();
	}

	/**
	 * Detects multiple initializations of array elements.
	 */
	private void checkMultipleInitialization(ArrayAutomaton automaton, ShallowEntity entity) {
		if (!automaton.anyMultipleInitialization()) {
			return;
		}

		// Each entry is an index path with one int per bracket pair, so [1, 0] is shown as element
		// [1][0].
		List<int[]> indexes = automaton.getMultipleInitializations();

		List<String> indexTexts = new ArrayList<>(indexes.size());
		for (int[] multiplyInitializedElementIndexes : indexes) {
			StringBuilder text = new StringBuilder("`");
			// A number equal to a value in arrayOffsetAliasEnumNames is shown by that name
			// instead; if several names share the value, findAny may return any one of them.
			for (int indexItem : multiplyInitializedElementIndexes) {
				// Some guesswork to show nicer messages to the user
				Optional<Map.Entry<String, Integer>> alias = automaton.arrayOffsetAliasEnumNames.entrySet().stream()
						.filter(entry -> entry.getValue().equals(indexItem)).findAny();

				if (alias.isPresent()) {
					text.append("[").append(alias.get().getKey()).append("]");
				} else {
					text.append("[").append(indexItem).append("]");
				}
			}
			text.append("`");
			indexTexts.add(text.toString());
		}

		// Example: paths [0][1] and [2], where 2 maps to the name B, produce 'Elements `[0][1]`,
		// `[B]` should only be initialized once', while a single path keeps the singular
		// 'Element'.
		String inferredMessageInfo = "Element";
		// Plural form for more than one element
		if (indexes.size() > 1) {
			inferredMessageInfo += "s";
		}
		inferredMessageInfo += " " + String.join(", ", indexTexts);

		this.buildFinding(inferredMessageInfo + " should only be initialized once",
				buildLocation().betweenLines(entity.getStartLine(), entity.getEndLine())).createAndStore();
	}

	/**
	 * Detects the brief form of a subaggregate initializer, i.e. subaggregate
	 * initializations that are not enclosed in braces.
	 */
	private void checkEnclosingBraces(ArrayAutomaton automaton, ArrayAutomatonContext arrayAutomatonContext) {
		// Each token the automaton marks as the start of an unbraced subaggregate gets its own
		// finding.
		for (IToken token : automaton.getTokensToCreateCompoundFindingsFor()) {
			createCompoundFinding(arrayAutomatonContext, token);
		}
	}

	// Reports one brace finding from startToken to the last token of its compound, so the compound
	// token list must not be empty, or the lookup of the end token fails.
	private void createCompoundFinding(ArrayAutomatonContext arrayAutomatonContext, IToken startToken) {
		List<IToken> compoundTokens = arrayAutomatonContext.getCompoundTokens(startToken);

		// The message quotes the compound's joined token texts, shortened by truncateWithEllipsis
		// with a limit of 50 and wrapped in braces to show the expected form.
		String inferredMessage = "`{" + StringUtils.truncateWithEllipsis(
				TokenStreamTextUtils.concatTokenTexts(compoundTokens), 50) + "}`";

		this.buildFinding("The use of enclosing braces is expected for " + inferredMessage,
				buildLocation().betweenTokens(startToken, compoundTokens.get(compoundTokens.size() - 1)))
				.createAndStore();
	}
}
