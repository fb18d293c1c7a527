package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkEnumeratedType;
import org.solmerio.lib.simulink.builder.SimulinkVariant;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Check to verify that the control variables of the simulink subsystems,
 * variant sinks and variant sources are defined.
 * <ul>
 * <li>The control condition must refer to the same Simulink.Variant object or to the same expression variable.</li>
 * <li>The used Simulink.Variant object / expression variable must exist</li>
 * </ul>
 */
@Check(id = "cqse.jmaab.na_0037", languages = ELanguage.SIMULINK, phases = { SimulinkDataDictionaryLoadingPhase.class,
		SimulinkFileReferencesPhase.class, SimulinkModelBlockIdListingPhase.class })
public class SimulinkVariantConditionCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_MULTIPLE_VARIABLES = "Conditional expression %s uses multiple variables";
	private static final FindingPropertyList RECOMMENDED_ACTION_MULTIPLE_VARIABLES = FindingPropertyList.singleton(
			"Recommended Action",
			"Update the variant so that only one variable is used.");

	private static final String FINDING_MESSAGE_NOT_FOUND = "Simulink.Variant object or expression variable with name %s cannot be found";
	private static final FindingPropertyList RECOMMENDED_ACTION_NOT_FOUND = FindingPropertyList.singleton(
			"Recommended Action",
			"Create a Simulink.Variant object.");

	private static final Logger LOGGER = LogManager.getLogger();

	/** Pattern for a Plain MATLAB identifier (e.g. not as part of a property name). */
	private static final Pattern MATLAB_IDENTIFIER_PATTERN = Pattern
			.compile("(?<!\\.)\\b([A-Za-z_]\\w+)\\b(?!\\.)");

	/**
	 * Pattern for a MATLAB identifier as part of an expression to access a property in a MATLAB enumeration
	 * (e.g. MyEnum.ItemOne)
	 */
	private static final Pattern MATLAB_IDENTIFIER_PROPERTY_ACCESS_PATTERN = Pattern
			.compile("([A-Za-z_]\\w+\\.[A-Za-z_]\\w+)");

	/** Set of identifiers which are ignored while parsing the expression */
	private static final Set<String> IGNORED_IDENTIFIERS = Set.of("true", "false");

	@Override
	public void execute() {
		// The model may be absent; the resolver call runs before the null check, so it receives
		// null in that case.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		List<SimulinkDataDictionary> dictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		// Without a model or any data dictionary there is nothing to resolve variables against, so
		// no findings are produced at all.
		if (model == null || dictionaries.isEmpty()) {
			return;
		}

		// Every block in the model is visited once; VariantSink and VariantSource blocks carry a
		// list of conditions, while variant subsystems carry one condition per child.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
		for (SimulinkBlock block : blocks) {
			if (block.isOfType("VariantSink") || block.isOfType("VariantSource")) {
				// Returns an empty array when the block has no 'VariantControls' parameter, so
				// such blocks yield no findings.
				String[] conditions = getVariantControlValuesFromVariantSinkOrSourceBlock(model, block);
				Arrays.stream(conditions).forEach(condition -> checkVariantCondition(condition, block, dictionaries));
			} else if (SimulinkUtils.isVariantSubsystem(block)) {
				checkVariantSubsystem(block, dictionaries);
			}
		}
	}

	/**
	 * Check each SubSystem / Model Reference that is within the given Variant Subsystem block
	 */
	private void checkVariantSubsystem(SimulinkBlock subsystem, List<SimulinkDataDictionary> dictionaries) {
		for (SimulinkBlock subBlock : subsystem.getSubBlocks()) {
			if (subBlock.isOfType("SubSystem") || subBlock.isOfType("ModelReference")) {
				checkVariantCondition(subBlock.getParameter("VariantControl"), subBlock, dictionaries);
			}
		}
	}

	/**
	 * Retrieve the variant control values from a block of the type VariantSink / VariantSource
	 *
	 * @param model the Simulink model
	 * @param block the VariantSink / VariantSource block
	 */
	public static String[] getVariantControlValuesFromVariantSinkOrSourceBlock(SimulinkModel model,
			SimulinkBlock block) {
		// The block parameter holds a name that is looked up again on the model, which stores the
		// actual condition values.
		String variantControlsParameter = block.getParameter("VariantControls");
		if (variantControlsParameter == null) {
			LOGGER.error("No 'VariantControls' parameter found in block " + block);
			return new String[0];
		}
		String variantControlValues = model.getParameter(variantControlsParameter);

		// Conditions are stored joined by '@'; for example "A==1@B==2" yields the two conditions
		// "A==1" and "B==2".
		return variantControlValues.split("@");
	}

	/**
	 * Check that the variant condition does not use multiple variable names and that the variable exists in one of the
	 * data dictionaries.
	 *
	 * @param variantCondition the variant condition string
	 * @param block            the block this condition is used in
	 * @param dictionaries     the data dictionaries for the model
	 */
	private void checkVariantCondition(String variantCondition, SimulinkBlock block,
			List<SimulinkDataDictionary> dictionaries) {
		// Empty or missing conditions are only logged, never reported as findings.
		if (StringUtils.isEmpty(variantCondition)) {
			LOGGER.warn("No or empty variant condition detected for block with ID " + block.getId() + ".");
			return;
		}

		// The default choice has no control variable to check.
		if ("(default)".equals(variantCondition)) {
			return;
		}

		// The condition may name a Simulink.Variant object in a dictionary; in that case its
		// stored expression replaces the name, so the variables inside that expression are checked
		// rather than the object name.
		Optional<SimulinkVariant> variant = SimulinkUtils.findDataDictionaryEntry(dictionaries, variantCondition,
				SimulinkVariant.class);

		if (variant.isPresent()) {
			// if the variant condition is a reference to a variant reference it is resolved here
			variantCondition = variant.get().getCondition();
		}

		// Plain identifiers feed both the single-variable rule and the existence check; "true" and
		// "false" are already removed here.
		List<String> plainIdentifiers = extractAllPlainMatlabIdentifiers(variantCondition);
		checkUseOfSingleVariable(plainIdentifiers, variantCondition, block);

		// Enum accesses such as MyEnum.ItemOne are collected separately because the plain pattern
		// skips both parts of a dotted name.
		List<String> propertyAccessExpressions = extractMatlabPropertyAccessExpressions(variantCondition);
		checkVariableDefinitions(plainIdentifiers, propertyAccessExpressions, dictionaries, block);
	}

	/** Extract any MATLAB identifiers that are part of expressions to access a property in a MATLAB enumeration. */
	private static List<String> extractMatlabPropertyAccessExpressions(String expression) {
		List<String> propertyAccessExpressions = getMatchedPatterns(MATLAB_IDENTIFIER_PROPERTY_ACCESS_PATTERN,
				expression);
		return propertyAccessExpressions;
	}

	/** Extract any MATLAB identifiers that are NOT part of expressions to access a property in a MATLAB enumeration. */
	private static List<String> extractAllPlainMatlabIdentifiers(String expression) {
		// Every occurrence is kept, so "A == 1 || A == 2" yields "A" twice and counts as two
		// identifiers.
		List<String> identifiers = getMatchedPatterns(MATLAB_IDENTIFIER_PATTERN, expression);
		return CollectionUtils.filter(identifiers, identifier -> !IGNORED_IDENTIFIERS.contains(identifier));
	}

	/** Iterate the expression and extract any occurrences of the given pattern. */
	private static List<String> getMatchedPatterns(Pattern pattern, String expression) {
		Matcher matcher = pattern.matcher(expression);
		List<String> matches = new ArrayList<>();
		while (matcher.find()) {
			// Both patterns wrap the whole match in group 1, so this returns the full identifier
			// or dotted expression.
			matches.add(matcher.group(1));
		}
		return matches;
	}

	/**
	 * Check whether the conditional expression uses multiple identifiers.
	 * If this is the case a finding is created.
	 *
	 * @param variableIdentifiers list of identifiers used in the variant condition
	 * @param variantCondition    the expression used in the condition
	 * @param block               the Simulink block in which the condition is located
	 */
	private void checkUseOfSingleVariable(List<String> variableIdentifiers, String variantCondition,
			SimulinkBlock block) {

		// Counts occurrences, not distinct names, so a repeated single variable also produces this
		// finding.
		if (variableIdentifiers.size() > 1) {
			String message = String.format(FINDING_MESSAGE_MULTIPLE_VARIABLES,
					MarkupUtils.formatAsSourceCode(variantCondition));
			buildFinding(message,
					buildLocation().forSimulinkBlock(block))
							.addFindingProperties(RECOMMENDED_ACTION_MULTIPLE_VARIABLES).createAndStore();
		}
	}

	/**
	 * Check that the given identifiers are defined in the data dictionaries of the model.
	 * The property access expressions are checked to refer to a valid property of an enumeration.
	 *
	 * @param identifiers                 The identifiers that may or directly refer to Simulink.Variant objects
	 * @param propertyAccessExpressions   Expressions of the type Enum.MyProperty to use a property from an
	 *                                    enumeration contained in the data dictionary
	 * @param dictionaries                The data dictionaries the variant objects should be defined in
	 * @param block                       The Simulink block that references the variant object in a condition
	 */
	private void checkVariableDefinitions(List<String> identifiers, List<String> propertyAccessExpressions,
			List<SimulinkDataDictionary> dictionaries, SimulinkBlock block) {

		// One finding is created per unresolved identifier occurrence, so a missing name used
		// twice is reported twice.
		identifiers.forEach(identifier -> {
			if (!CollectionUtils.anyMatch(dictionaries, dataDictionary -> dataDictionary.containsEntry(identifier))) {
				String message = String.format(FINDING_MESSAGE_NOT_FOUND,
						MarkupUtils.formatAsSourceCode(identifier));
				buildFinding(message, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_NOT_FOUND)
						.createAndStore();
			}
		});

		// An expression is accepted if any dictionary holds the enum with that item, or holds a
		// non-enum entry of that name.
		propertyAccessExpressions.forEach(propertyAccessExpression -> {
			if (!CollectionUtils.anyMatch(dictionaries,
					dataDictionary -> containsEnumWithValue(propertyAccessExpression, dataDictionary))) {
				String message = String.format(FINDING_MESSAGE_NOT_FOUND,
						MarkupUtils.formatAsSourceCode(propertyAccessExpression));
				buildFinding(message, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_NOT_FOUND)
						.createAndStore();
			}
		});
	}

	/**
	 * Check whether the dictionary contains the given MATLAB enumeration and whether the referenced property
	 * exists for this enumeration.
	 *
	 * @param propertyAccessExpression The expression in the format <enum-name>.<property-name>
	 * @param dataDictionary           The data dictionary that should be checked
	 * @return Whether the dictionary contains an enumeration with the given name and a property for the given value.
	 */
	private static boolean containsEnumWithValue(String propertyAccessExpression,
			SimulinkDataDictionary dataDictionary) {
		// The access pattern guarantees exactly one dot, so parts always has two elements:
		// "MyEnum.ItemOne" gives "MyEnum" and "ItemOne".
		String[] parts = propertyAccessExpression.split("\\.");
		Optional<ISimulinkDataDictionaryEntry> entryOptional = dataDictionary.findEntry(parts[0]);
		if (entryOptional.isEmpty()) {
			return false;
		}
		ISimulinkDataDictionaryEntry entry = entryOptional.get();
		// Only enumerations can be checked for the item; other entry kinds are accepted as they
		// are.
		if (entry instanceof SimulinkEnumeratedType) {
			return ((SimulinkEnumeratedType) entry).hasItemValue(parts[1]);
		}
		// if the entry in the dictionary does not refer to an enumeration we assume that the user
		// references it correctly
		return true;
	}

}
