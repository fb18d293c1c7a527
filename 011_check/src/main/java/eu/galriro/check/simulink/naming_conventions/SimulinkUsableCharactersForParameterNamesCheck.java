package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.ESimulinkReservedNameType;
import eu.galriro.check.simulink.SimulinkNameChecker;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks if parameter names used in a Simulink model or declared in a Simulink
 * Data Dictionary are allowed.
 */
@Check(id = "cqse.jmaab.jc_0232", languages = {
	ELanguage.SIMULINK }, phases = { SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class,
			SimulinkModelBlockIdListingPhase.class })
public class SimulinkUsableCharactersForParameterNamesCheck extends CheckImplementationBase {

	/**
	 * Recommended action for this check. See
	 * {@link #createFinding(String, String, QualifiedNameLocation, String)}.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Modify the parameter name so that it does not start with a digit or an underscore, "
					+ "end with an underscore, have more than one consecutive underscore or "
					+ "consist of either a restricted keyword or MATLAB function name.");

	/**
	 * Set that contains types of the checks that are to be performed based on the
	 * configurations. Initialized in {@link #initialize()}. See
	 * {@link SimulinkNameChecker#createTypesToCheckSetFromConfigurations(boolean, boolean, boolean, boolean, boolean, boolean, boolean)}
	 */
	private final Set<ESimulinkNameCheckType> typesToCheck = new HashSet<>();

	/**
	 * String to display that a parameter is part of the model workspace.
	 */
	private static final String LOCATION_MODEL_WORKSPACE = " (model workspace)";

	/**
	 * Message pattern for findings for parameters that are declared on Simulink
	 * blocks.
	 */
	private static final String FINDING_MESSAGE_PATTERN_BLOCK = "Simulink parameter name {0}{1} {2}";

	/**
	 * Message pattern for findings for parameters that are declared in a Simulink
	 * Data Dictionary.
	 */
	private static final String FINDING_MESSAGE_PATTERN_DICTIONARY = "Simulink parameter name {0} {1}";

	/**
	 * Flag to enable check of parameter name for allowed single-byte alphanumeric
	 * characters (a-z, A-Z, 0-9) only.
	 */
	@CheckOption(name = "Disallow non-alphanumeric characters in parameter names", description = "If set, parameter names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/**
	 * Flag to enable check of parameter name for digit at the beginning.
	 */
	@CheckOption(name = "Disallow leading numbers in parameter names", description = "If set, parameter names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/**
	 * Flag to enable check of parameter name for multiple consecutive underscores.
	 */
	@CheckOption(name = "Disallow consecutive underscores in parameter names", description = "If set, parameter names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/**
	 * Flag to enable check of parameter name for underscore at the beginning.
	 */
	@CheckOption(name = "Disallow leading underscores in parameter names", description = "If set, parameter names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/**
	 * Flag to enable check of parameter name for underscore at the end.
	 */
	@CheckOption(name = "Disallow trailing underscores in parameter names", description = "If set, parameter names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/**
	 * Flag to enable check of parameter name for being a reserved MATLAB keyword.
	 */
	@CheckOption(name = "Disallow parameter names as reserved MATLAB keywords", description = "If set, parameter names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/**
	 * Flag to enable check of parameter name for being a MATLAB function name.
	 */
	@CheckOption(name = "Disallow parameter names as MATLAB function names", description = "If set, parameter names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/**
	 * Comma-separated parameter names that are ignored by this check.
	 */
	@CheckOption(name = "Whitelisted parameter names", description = "List of all parameter names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	// Runs before execute so the check options are already applied; typesToCheck is only added to,
	// never cleared, which relies on initialize running once per instance.
	@Override
	public void initialize() {
		// Fill typesToCheck Set with ESimulinkNameCheckTypes that are to be checked.
		// Used when checking multiple names.
		typesToCheck.addAll(
				SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters,
						disallowStartWithNumbers, disallowConsecutiveUnderscores, disallowStartWithUnderscore,
						disallowEndWithUnderscore, disallowReservedMatlabKeyword, disallowMatlabFunctionName));
	}

	@Override
	public void execute() {
		// A file can be a dictionary or a model; each branch runs only when the matching object is
		// present, so dictionary entries and block usages are reported from separate files.
		context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile().ifPresent(this::checkDataDictionary);
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(this::checkModel);
	}

	/**
	 * Checks whether all parameter names declared in a dictionary are valid.
	 */
	private void checkDataDictionary(SimulinkDataDictionary dataDictionary) {
		// Only SimulinkParameter entries are checked; other dictionary entry types are ignored.
		List<ISimulinkDataDictionaryEntry> parameters = dataDictionary.getEntries().stream()
				.filter(entry -> entry instanceof SimulinkParameter).collect(Collectors.toList());

		for (ISimulinkDataDictionaryEntry parameter : parameters) {
			checkIfParameterNameIsValid(parameter);
		}
	}

	/**
	 * Analyzes parameter names used in a Simulink {@link SimulinkModel} and checks
	 * whether used names for parameters are valid depending on set check options.
	 * Identifiers are collected from the parameter value expressions of blocks;
	 * identifiers declared in a referenced Simulink Data Dictionary are skipped.
	 * Parameter names which are declared in the model workspace or are not
	 * reserved names are checked on the block level, while the remaining
	 * parameter names declared in the model workspace are checked on the model
	 * level. This ensures a correct location for findings. Based on the result of
	 * the previous checks, findings according the restrictions are created.
	 */
	private void checkModel(SimulinkModel model) {

		// List of parameters from the model workspace
		Set<String> parameterNamesInModelWorkspace = new HashSet<>(SimulinkUtils.getSimulinkParameterNames(model));

		// List of parameters checked on blocks
		Set<String> parameterNamesCheckedOnBlocks = new HashSet<>();

		// List of parameters declared in dictionaries
		Set<String> parameterNamesInDictionaries = SimulinkUtils
				.getAllNamesOfDictionaryType(
						new SimulinkCheckFileReferencesResolver(context).getSimulinkDataDictionariesForModel(model,
								context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class)),
						SimulinkParameter.class);

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			List<IToken> extractedIdentifierTokens = getIdentifiersFromParameterValueExpression(block,
					context.getUniformPath());

			for (IToken token : extractedIdentifierTokens) {

				String parameterName = token.getText();

				// Names declared in a referenced data dictionary are skipped here because they are
				// checked when the dictionary file itself is analyzed, which avoids duplicate
				// findings for the same declaration.
				if (parameterNamesInDictionaries.contains(parameterName)) {
					continue;
				}

				// Determine parameter origin to include it in the finding message
				String parameterOrigin = getParameterOrigin(parameterName, parameterNamesInModelWorkspace);

				/*
				 * For every parameter used on blocks, the check to be performed is determined.
				 * Names not identified as reserved names are checked on this level. Reserved
				 * names are only considered if they are declared in the model workspace.
				 */
				if (SimulinkNameChecker.getNameType(parameterName) == ESimulinkReservedNameType.NON_RESERVED_NAME
						|| parameterOrigin.equals(LOCATION_MODEL_WORKSPACE)) {
					checkIfParameterNameIsValid(parameterName, block, parameterOrigin);

					// Store which parameters have already been checked on block level
					parameterNamesCheckedOnBlocks.add(parameterName);
				}
			}
		}

		// Handle parameters that are only declared in the model workspace but were not
		// yet considered on block level
		for (String parameterName : CollectionUtils.differenceSet(parameterNamesInModelWorkspace,
				parameterNamesCheckedOnBlocks)) {
			// This always yields the workspace origin here, since every name comes from the
			// workspace set.
			String parameterOrigin = getParameterOrigin(parameterName, parameterNamesInModelWorkspace);
			checkIfParameterNameIsValid(parameterName, model, parameterOrigin);
		}
	}

	/**
	 * Checks if given parameterName for a {@link SimulinkBlock} violates any of
	 * the enabled checks and generates findings.
	 *
	 * @param parameterName   Name of the parameter to be checked.
	 * @param findingsBlock   Block, where the parameter is used.
	 * @param parameterOrigin Parameter origin needed for the finding message.
	 */
	private void checkIfParameterNameIsValid(String parameterName, SimulinkBlock findingsBlock,
			String parameterOrigin) {
		// Each failed check type yields its own finding, so one name such as "_a__" can produce
		// several findings at the same location.
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(parameterName, typesToCheck,
				whitelistedNames);

		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			createFindingFromNameCheckType(failedCheck, parameterName, buildLocation().forSimulinkBlock(findingsBlock),
					parameterOrigin);
		}
	}

	/**
	 * Checks if the name of a {@link SimulinkDataDictionary} entry violates any
	 * of the enabled checks and generates findings.
	 *
	 * @param parameter Entry object of the parameter to be checked.
	 */
	private void checkIfParameterNameIsValid(ISimulinkDataDictionaryEntry parameter) {
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(parameter.getName(), typesToCheck,
				whitelistedNames);

		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			// A null origin selects the dictionary message pattern in createFinding, which has no
			// origin placeholder.
			createFindingFromNameCheckType(failedCheck, parameter.getName(),
					buildLocation().forSimulinkDataDictionaryEntry(parameter), null);
		}
	}

	/**
	 * Creates findings depending on the {@link ESimulinkNameCheckType} which was
	 * not passed from the parameterName.
	 *
	 * @param checkType        Passed {@link ESimulinkNameCheckType} to generate a
	 *                         Finding.
	 * @param parameterName    Name of the parameter for which a finding is
	 *                         generated.
	 * @param findingsLocation {@link QualifiedNameLocation} for correct finding
	 *                         location.
	 * @param parameterOrigin  Parameter origin needed for the finding message.
	 */
	private void createFindingFromNameCheckType(ESimulinkNameCheckType checkType, String parameterName,
			QualifiedNameLocation findingsLocation, String parameterOrigin) {
		String findingMessagePattern;
		switch (checkType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			findingMessagePattern = "shall contain only letters, digits, and underscores";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;

		case NAME_STARTS_WITH_NUMBER:
			findingMessagePattern = "starts with a digit";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;

		case CONSECUTIVE_UNDERSCORES_USAGE:
			findingMessagePattern = "contains consecutive underscores";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;

		case NAME_STARTS_WITH_UNDERSCORE:
			findingMessagePattern = "starts with an underscore";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;

		case NAME_ENDS_WITH_UNDERSCORE:
			findingMessagePattern = "ends with an underscore";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;

		case NAME_IS_MATLAB_FUNCTION_NAME:
			findingMessagePattern = "is a MATLAB function name";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;

		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			findingMessagePattern = "is a reserved MATLAB keyword";
			createFinding(parameterName, findingMessagePattern, findingsLocation, parameterOrigin);
			break;
		// Check types without a message here create no finding.
		default:
			return;
		}
	}

	/**
	 * Creates a finding based on {@link ESimulinkNameCheckType} with a variable
	 * message pattern and attaches the recommended action.
	 *
	 * @param parameterName      Name of the parameter for which a finding is
	 *                           generated.
	 * @param findingMessagePart Part of determined finding message which contains
	 *                           the details of the occurred problem dependent on
	 *                           which {@link ESimulinkNameCheckType} is evoked.
	 * @param findingsLocation   {@link QualifiedNameLocation} for correct finding
	 *                           location.
	 * @param parameterOrigin    Parameter origin needed for the finding message,
	 *                           or {@code null} for dictionary entries.
	 */
	private void createFinding(String parameterName, String findingMessagePart, QualifiedNameLocation findingsLocation,
			String parameterOrigin) {
		String findingMessage;
		// Example: for parameter "k" with an empty origin, the block pattern gives "Simulink
		// parameter name `k` starts with a digit"; the workspace origin inserts " (model
		// workspace)" directly after the name, which is why that constant starts with a space.
		if (parameterOrigin == null) {
			findingMessage = MessageFormat.format(FINDING_MESSAGE_PATTERN_DICTIONARY,
					MarkupUtils.formatAsSourceCode(parameterName), findingMessagePart);
		} else {
			findingMessage = MessageFormat.format(FINDING_MESSAGE_PATTERN_BLOCK,
					MarkupUtils.formatAsSourceCode(parameterName), parameterOrigin, findingMessagePart);
		}
		// Every finding carries the same recommended action regardless of which check failed.
		buildFinding(findingMessage, findingsLocation).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
	}

	/**
	 * Extracts the parameter value expression from a {@link SimulinkBlock}
	 * depending on its type and returns a list of identifier tokens. Considered
	 * are the "Value" of Constant blocks, the "Gain" of Gain blocks, the
	 * "InitialCondition" of Delay blocks and the "ICPrevInput" of blocks with
	 * source type Difference.
	 *
	 * The expression is tokenized with the MATLAB scanner, as it is assumed that
	 * parameter value expressions are MATLAB-style expressions.
	 *
	 * @param block {@link SimulinkBlock} of which the parameter name is extracted.
	 * @return A {@link List} of identifier {@link IToken}. If the block is not of
	 *         interest or has no such parameter, an empty list is returned.
	 */
	public static List<IToken> getIdentifiersFromParameterValueExpression(SimulinkBlock block, String uniformPath) {
		String rawParameterNameFromBlock = null;

		if (block.isOfType("Constant")) {
			rawParameterNameFromBlock = block.getDeclaredParameter("Value");
		} else if (block.isOfType("Gain")) {
			rawParameterNameFromBlock = block.getDeclaredParameter("Gain");
		} else if (block.isOfType("Delay")) {
			rawParameterNameFromBlock = block.getDeclaredParameter("InitialCondition");
		} else if (block.isOfSourceType("Difference")) {
			rawParameterNameFromBlock = block.getDeclaredParameter("ICPrevInput");
		}

		// The null check covers both a block of another type and a considered block without the
		// declared parameter; the order of the type tests above decides which parameter is read if
		// a block matches more than one.
		if (rawParameterNameFromBlock == null) {
			// Block is not of a considered type or does not have a declared parameter
			return Collections.emptyList();
		}

		// Only IDENTIFIER tokens are kept, so literals, operators and numbers in an expression
		// such as "2*k + 1" yield just "k". A MATLAB function called in the expression also comes
		// back as an identifier.
		return ScannerUtils.getTokens(rawParameterNameFromBlock, ELanguage.MATLAB, uniformPath).stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER).collect(Collectors.toList());
	}

	/**
	 * Returns the origin of the Simulink parameter.
	 *
	 * @param parameterName                  Name of the parameter for which the
	 *                                       origin is detected.
	 * @param parameterNamesInModelWorkspace Set of parameters declared in the
	 *                                       model workspace.
	 * @return String that describes the origin of a given parameter,
	 *         {@link #LOCATION_MODEL_WORKSPACE} for model workspace parameters,
	 *         otherwise an empty string.
	 */
	public static String getParameterOrigin(String parameterName, Set<String> parameterNamesInModelWorkspace) {
		if (parameterNamesInModelWorkspace.contains(parameterName)) {
			return LOCATION_MODEL_WORKSPACE;
		}
		// An empty origin leaves the block message without an origin suffix, unlike null, which
		// selects the dictionary pattern.
		return "";
	}
}
