/*
 * Checks enumeration definitions found in MATLAB files, in MATLAB scripts embedded in Simulink
 * models, and in Simulink data dictionaries. execute picks the source from the context language.
 * Each source is turned into SimulinkEnumeratedType objects: from a classdef enumeration block,
 * from Simulink.defineIntEnumType calls found by token patterns, or from dictionary entries. All
 * of them go through checkEnumeration. That method stores at most one finding per enumeration. The
 * only instance state is the snippet parser, which is reused for every embedded script.
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.simulink.LocalCodeSnippetParser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkEnumeratedType;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks the definition of MATLAB enumeration types and Simulink integer enumeration types.
 * In particular, whether:
 * <ul>
 *   <li>they are not empty,</li>
 *   <li>they define at least two values,</li>
 *   <li>they define a sensible default value.</li>
 * </ul> 
 */
@Check(id = "cqse.maab.na_0031", languages = { ELanguage.SIMULINK, ELanguage.MATLAB })
public class SimulinkEnumDefinitionDefaultCheck extends CheckImplementationBase {

	// These are MessageFormat templates; each placeholder is filled with an enumeration name or a
	// default value, formatted as source code.
	private static final String MESSAGE_PATTERN_EMPTY_ENUMERATION = "Enumeration {0} is empty";
	private static final String MESSAGE_PATTERN_ENUMERATION_WITH_SINGLE_VALUE = "Enumeration {0} has only one value";
	private static final String MESSAGE_PATTERN_ENUMERATION_NO_DEFAULT_VALUE = "Enumeration {0} has no default value";
	private static final String MESSAGE_PATTERN_ENUMERATION_WRONG_DEFAULT_VALUE = "Default value {0} for enumeration {1} is not one of its members";

	private static final FindingPropertyList RECOMMENDED_ACTION_EMPTY_ENUMERATION = FindingPropertyList.singleton(
			"Recommended Action",
			"Add values to this enumeration or remove it.");
	private static final FindingPropertyList RECOMMENDED_ACTION_ENUMERATION_WITH_SINGLE_VALUE = FindingPropertyList
			.singleton(
					"Recommended Action",
					"Add more values to this enumeration and set a default value.");
	// Also attached to the finding for a default value that is not a member, since the recommended
	// action is the same.
	private static final FindingPropertyList RECOMMENDED_ACTION_ENUMERATION_NO_DEFAULT_VALUE = FindingPropertyList
			.singleton(
					"Recommended Action",
					"Set a member of the enumeration as its default value.");

	/** Parser for MATLAB code snippets embedded in Simulink models. */
	private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// A Simulink file with no model for its model file falls through to the data dictionary
		// branch, as does any other language; that branch does nothing if no dictionary is
		// present.
		if (ELanguage.MATLAB == context.getLanguage()) {
			// check MATLAB file for enumerations
			checkEnumerationsInMatlabFile(context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED));
		} else if (ELanguage.SIMULINK == context.getLanguage()
				&& context.getSimulinkContext().getSimulinkModelForModelFile().isPresent()) {
			// check MATLAB scripts in a Simulink model
			SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().get();
			for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
				// The location is built once per block and shared by all of its scripts, so
				// findings from several scripts in one block point to the same block.
				QualifiedNameLocation findingLocation = context.buildLocation().forSimulinkBlock(block);
				for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
					checkEnumerationsInMatlabScript(script, findingLocation);
				}
			}
			for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
				String script = StateflowUtils.extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
				// Each Stateflow MATLAB function state yields one script, and findings are located
				// at that state.
				QualifiedNameLocation findingLocation = buildLocation()
						.forStateflowNode(stateflowMatlabFunctionState);
				checkEnumerationsInMatlabScript(script, findingLocation);
			}
		} else {
			Optional<SimulinkDataDictionary> dataDictionary = context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile();
			dataDictionary.ifPresent(this::checkEnumerationsInDataDictionary);
		}
	}

	/** Checks all enumerations defined in the given data dictionary. */
	private void checkEnumerationsInDataDictionary(SimulinkDataDictionary dataDictionary) {
		for (ISimulinkDataDictionaryEntry entry : dataDictionary.getEntries()) {
			// Only enumerated-type entries are checked; all other dictionary entries are skipped.
			if (!(entry instanceof SimulinkEnumeratedType)) {
				continue;
			}
			checkEnumeration((SimulinkEnumeratedType) entry, buildLocation().forSimulinkDataDictionaryEntry(entry));
		}
	}

	/** Checks the enumeration class and inline-defined enumerations of a MATLAB file. */
	private void checkEnumerationsInMatlabFile(ShallowEntity rootEntity) {
		// At most one enumeration block is checked as a class. Inline defineIntEnumType calls are
		// checked in addition; their finding location is null when forEntity yields nothing.
		extractEnumerationEntity(rootEntity).ifPresent(this::checkEnumerationClass);
		checkInlineEnumerationsInStatements(rootEntity.getChildren(),
				entity -> buildLocation().forEntity(entity).orElse(null));
	}

	/** Checks the inline-defined enumerations of a MATLAB script embedded in a Simulink model. */
	private void checkEnumerationsInMatlabScript(String script, QualifiedNameLocation findingLocation) {
		// The parsed snippet entities are not used for locations; every finding is placed at the
		// fixed block or state location passed in.
		List<ShallowEntity> entities = matlabParser.parseTopLevel(script, context.getUniformPath());
		checkInlineEnumerationsInStatements(entities, entity -> findingLocation);
	}

	/**
	 * Checks all statements from the given list of ShallowEntities for (inline-defined) enumerations and triggers their check.
	 */
	private void checkInlineEnumerationsInStatements(List<ShallowEntity> statements,
			Function<ShallowEntity, ElementLocation> findingLocationGetter) {
		// Statements are collected recursively, so a defineIntEnumType call nested inside
		// functions or control blocks is also found.
		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listMatchingEntitiesRecursive(statements, entity -> EShallowEntityType.STATEMENT == entity.getType())) {
			List<SimulinkEnumeratedType> enums = extractInlineDeclaredEnumsFromStatements(statement);
			for (SimulinkEnumeratedType enumeration : enums) {
				checkEnumeration(enumeration, findingLocationGetter.apply(statement));
			}
		}
	}

	/**
	 * Checks the given {@link ShallowEntity} of type 'enumeration' meta entity.
	 */
	private void checkEnumerationClass(ShallowEntity enumerationEntity) {
		// The enumeration meta entity sits inside the class entity, so the parent supplies both
		// the class name and the methods blocks.
		ShallowEntity enumerationClass = enumerationEntity.getParent();
		String enumName = enumerationClass.getName();
		Map<String, String> enumValues = extractEnumValuesFromEnumerationEntity(enumerationEntity);
		String defaultValue = null;

		ShallowEntity defaultValueMethod = extractDefaultValueMethodFromEnumerationClass(enumerationClass);
		if (defaultValueMethod != null) {
			// The default is the first token anywhere in getDefaultValue whose text is a member
			// name. For example, the body "v = Colors.Red" with members Red and Green yields
			// "Red". If the method names no member, the default becomes "", which is reported like
			// a missing default.
			Optional<String> matchingDefaultValue = defaultValueMethod.includedTokens().stream()
					.map(IToken::getText)
					.filter(enumValues::containsKey)
					.findFirst();
			defaultValue = matchingDefaultValue.orElse("");
		}
		checkEnumeration(new SimulinkEnumeratedType(enumName, "Unknown", enumValues, defaultValue),
				buildLocation()
						.forEntityFirstLine(enumerationClass, ECodeViewOption.ETextViewOption.FILTERED_CONTENT)
						.orElse(null));
	}

	/**
	 * Checks one parsed {@link SimulinkEnumeratedType}.
	 */
	private void checkEnumeration(SimulinkEnumeratedType enumeration, ElementLocation findingLocation) {
		// The branches are exclusive and ordered. An enumeration with one member and no default
		// gets only the single-value finding; the default is checked only when there are at least
		// two members.
		int valuesCount = enumeration.getEnumerationItems().size();
		if (valuesCount == 0) {
			buildFinding(MessageFormat.format(MESSAGE_PATTERN_EMPTY_ENUMERATION,
					MarkupUtils.formatAsSourceCode(enumeration.getName())), findingLocation)
							.addFindingProperties(RECOMMENDED_ACTION_EMPTY_ENUMERATION)
							.createAndStore();
		} else if (valuesCount == 1) {
			buildFinding(MessageFormat.format(MESSAGE_PATTERN_ENUMERATION_WITH_SINGLE_VALUE,
					MarkupUtils.formatAsSourceCode(enumeration.getName())), findingLocation)
							.addFindingProperties(RECOMMENDED_ACTION_ENUMERATION_WITH_SINGLE_VALUE)
							.createAndStore();
		} else if (StringUtils.isEmpty(enumeration.getDefaultItem())) {
			buildFinding(MessageFormat.format(MESSAGE_PATTERN_ENUMERATION_NO_DEFAULT_VALUE,
					MarkupUtils.formatAsSourceCode(enumeration.getName())), findingLocation)
							.addFindingProperties(RECOMMENDED_ACTION_ENUMERATION_NO_DEFAULT_VALUE)
							.createAndStore();
		} else if (!enumeration.getEnumerationItems().contains(enumeration.getDefaultItem())) {
			// Reached only when the default is non-empty but does not appear among the
			// enumeration's items, for example a misspelled member name.
			buildFinding(MessageFormat.format(MESSAGE_PATTERN_ENUMERATION_WRONG_DEFAULT_VALUE,
					MarkupUtils.formatAsSourceCode(enumeration.getDefaultItem()),
					MarkupUtils.formatAsSourceCode(enumeration.getName())), findingLocation)
							.addFindingProperties(RECOMMENDED_ACTION_ENUMERATION_NO_DEFAULT_VALUE)
							.createAndStore();
		}
	}

	/**
	 * Extracts the 'enumeration' entity from the given root entity of a MATLAB file.
	 */
	private static Optional<ShallowEntity> extractEnumerationEntity(ShallowEntity rootEntity) {
		// Only the direct children of the root are searched, and the first enumeration meta entity
		// is taken; a file without one yields an empty Optional and no class check.
		return ShallowEntityTraversalUtils.selectEntities(rootEntity.getChildren(),
				entity -> entity.getType() == EShallowEntityType.META && "enumeration".equals(entity.getSubtype()))
				.stream()
				.findFirst();
	}

	/**
	 * Extracts the 'getDefaultValue' method from the given enumeration class, which provides the default value.
	 */
	private static ShallowEntity extractDefaultValueMethodFromEnumerationClass(ShallowEntity enumerationClass) {
		Optional<ShallowEntity> methodEntity = ShallowEntityTraversalUtils.selectEntities(enumerationClass.getChildren(),
				entity -> entity.getType() == EShallowEntityType.META && "methods".equals(entity.getSubtype()))
				.stream()
				.findAny();
		// Only one methods block is examined. A getDefaultValue declared in a different methods
		// block of the same class is not found, and the enumeration is treated as having no
		// default.
		if (methodEntity.isEmpty()) {
			return null;
		}
		for (ShallowEntity methodDeclaration : methodEntity.get().getChildrenOfType(EShallowEntityType.METHOD)) {
			if ("getDefaultValue".equals(methodDeclaration.getName())) {
				return methodDeclaration;
			}
		}
		return null;
	}

	/**
	 * Extracts all enumerations that are declared inline in the given statement.
	 */
	private static List<SimulinkEnumeratedType> extractInlineDeclaredEnumsFromStatements(ShallowEntity statement) {
		List<SimulinkEnumeratedType> declaredEnums = new ArrayList<>();
		List<IToken> tokens = statement.ownStartTokens();
		// Matches the token shape IDENTIFIER DOT IDENTIFIER LPAREN, as in
		// Simulink.defineIntEnumType( . Relative to startIndex, +2 is the method name and +3 is
		// the opening parenthesis.
		for (int startIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
			if (!"Simulink".equals(tokens.get(startIndex).getText())
					|| !"defineIntEnumType".equals(tokens.get(startIndex + 2).getText())) {
				continue;
			}
			int parameterStart = startIndex + 3;
			// The search starts just after the opening parenthesis; a result of -1 means no
			// closing parenthesis was found, and the call is skipped.
			int parameterEnd = TokenStreamUtils.findMatchingClosingToken(tokens, parameterStart + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (parameterEnd == -1 || tokens.size() < startIndex + 4) {
				continue;
			}
			// The first argument token is taken as the enumeration name with its single quotes
			// removed, so 'Colors' becomes Colors.
			String enumName = StringUtils.removeSingleQuotes(tokens.get(parameterStart + 1).getText());
			Map<String, String> enumValues = extractEnumValuesFromInlineDeclaration(tokens, parameterStart);
			String defaultValue = extractEnumDefaultValueFromInlineDeclaration(tokens, parameterStart, parameterEnd);
			declaredEnums.add(new SimulinkEnumeratedType(enumName, "Unknown", enumValues, defaultValue));
		}
		return declaredEnums;
	}

	/**
	 * Extracts an enumeration's names and values from the given 'enumeration' entity.
	 */
	private static Map<String, String> extractEnumValuesFromEnumerationEntity(ShallowEntity enumerationEntity) {
		if (enumerationEntity == null) {
			return Map.of();
		}
		// Names and values are paired by position: the i-th identifier gets the i-th integer
		// literal. For example, "Red (0) Green (1)" maps Red to 0 and Green to 1. A HashMap is
		// used, so a repeated name keeps its last value and the member order is lost.
		List<String> enumNames = enumerationEntity.includedTokens().stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.map(IToken::getText)
				.toList();
		List<String> enumValues = enumerationEntity.includedTokens().stream()
				.filter(token -> token.getType() == ETokenType.INTEGER_LITERAL)
				.map(IToken::getText)
				.toList();
		Map<String, String> enumNamesAndValues = new HashMap<>();
		for (int i = 0; i < enumNames.size(); i++) {
			enumNamesAndValues.put(enumNames.get(i), enumValues.get(i));
		}
		return enumNamesAndValues;
	}

	/**
	 * Extracts an enumeration's names and values that are declared inline.
	 */
	private static Map<String, String> extractEnumValuesFromInlineDeclaration(List<IToken> tokens, int start) {
		// Skips past the first top-level comma after the name argument to reach the cell array of
		// names, which ends at the matching closing brace. For
		// Simulink.defineIntEnumType('Colors', {'Red','Green'}, [0;1], 'DefaultValue','Red'), the
		// names are Red and Green.
		int startEnumNames = TokenStreamUtils.findFirstTopLevel(tokens, start + 1, ETokenType.ARRAY_SEPARATOR,
				List.of(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LBRACK),
				List.of(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.RBRACK)) + 1;
		int endEnumNames = TokenStreamUtils.findMatchingClosingToken(tokens, startEnumNames + 1, ETokenType.LBRACE,
				ETokenType.RBRACE);
		List<String> enumNames = tokens.subList(startEnumNames, endEnumNames).stream()
				.filter(token -> token.getType() == ETokenType.STRING_LITERAL)
				.map(token -> StringUtils.removeSingleQuotes(token.getText()))
				.toList();

		// The next comma after the names leads to the bracketed value vector. Its integer literals
		// are paired by position with the names, so in the example above Red maps to 0 and Green
		// maps to 1.
		int startEnumValues = TokenStreamUtils.findFirstTopLevel(tokens, endEnumNames + 1, ETokenType.ARRAY_SEPARATOR,
				List.of(), List.of()) + 1;
		int endEnumValues = TokenStreamUtils.findMatchingClosingToken(tokens, startEnumValues + 1, ETokenType.LBRACK,
				ETokenType.RBRACK);
		List<String> enumValues = tokens.subList(startEnumValues, endEnumValues).stream()
				.filter(token -> token.getType() == ETokenType.INTEGER_LITERAL)
				.map(IToken::getText)
				.toList();

		Map<String, String> enumNamesAndValues = new HashMap<>();
		for (int i = 0; i < enumNames.size(); i++) {
			enumNamesAndValues.put(enumNames.get(i), enumValues.get(i));
		}
		return enumNamesAndValues;
	}

	/**
	 * Extracts an enumeration's default value that is declared inline.
	 */
	private static String extractEnumDefaultValueFromInlineDeclaration(List<IToken> tokens, int start, int end) {
		// Looks for the token text 'DefaultValue', quotes included, within the call's argument
		// range; null means no default was given, which checkEnumeration reports.
		int index = TokenStreamTextUtils.findFirst(tokens, start, end, "'DefaultValue'");
		if (index == -1) {
			return null;
		}

		// The value is taken two tokens after the key, skipping the separating comma, so
		// "'DefaultValue', 'Red'" yields Red.
		return StringUtils.removeSingleQuotes(tokens.get(index + 2).getText());
	}
}
