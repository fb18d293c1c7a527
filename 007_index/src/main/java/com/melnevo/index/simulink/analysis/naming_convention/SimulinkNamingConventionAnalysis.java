/*
 * Reports naming-convention findings for Simulink blocks by matching their names against regex
 * patterns taken from a parameter map. initialize must run before analyzeModel. It parses the
 * sub-expressions, builds one SubjectNamePattern per block category, and stores the ignored block
 * types, the reference-check switch and the global-library path pattern in fields. analyzeModel
 * then walks the blocks depth first and skips ignored types. analyzeBlock chooses a pattern from
 * the block type, whether the block sits directly under the model, and whether the model is a
 * library or a subsystem. The shared utility class turns a mismatch into a message that is
 * reported against the block.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.ENABLE_REFERENCE_BLOCK_CHECK_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.GLOBAL_LIBRARY_PATH_PATTERN_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.IGNORED_BLOCK_TYPES_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.ROOT_PORT_NAME_PATTERN_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.SIGNAL_NAME_PATTERN_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.STANDARD_PORT_NAME_PATTERN_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_NAME;
import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.SUB_EXPRESSIONS_PARAMETER_NAME;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.naming_convention.SubExpressionBasedNamingConventionAnalysisUtils.SubjectNamePattern;

import eu.galriro.check.framework.core.CheckException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the SimulinkNamingConventions of the model.
 * <p>
 * A complex analysis to allow diverting port names depending on if they are at the root level or not
 */
@SimulinkFindingAnalysis(name = "Simulink naming", description = "Marks names that violate the naming conventions.",
		group = "Naming", qualityIndicator = "Comprehensibility")
public class SimulinkNamingConventionAnalysis extends SimulinkFindingAnalysisBase {

	/**
	 * These patterns are assigned only in initialize and stay null until then, so analyzeModel
	 * depends on that call having run first.
	 */
	private SubjectNamePattern standardPortNamePattern;
	private SubjectNamePattern rootPortNamePattern;
	private SubjectNamePattern subsystemInstancePattern;
	private SubjectNamePattern signalNamePattern;
	private SubjectNamePattern librarySubsystemNamePattern;
	private SubjectNamePattern globalLibrarySubsystemNamePattern;
	private Pattern globalLibraryPathPattern;
	private Set<String> ignoredBlockTypes;
	/**
	 * Compiled from the $SYS sub-expression, and left null when no such sub-expression exists,
	 * which makes checkReferenceName return without reporting anything.
	 */
	private Pattern systemIdentifierPattern;
	private boolean enableReferenceCheck;

	/** Initializes Simulink naming patterns. */
	public void initialize(Map<String, String> parameters) throws SolmeRioException, CheckException {
		// Parsed first because every buildPattern call below injects these sub-expressions into
		// its regex; a line without '=' throws SolmeRioException.
		Map<String, String> subExpressionMap = SubExpressionBasedNamingConventionAnalysisUtils
				.parseSubExpressions(parameters.get(SUB_EXPRESSIONS_PARAMETER_NAME));

		// buildPattern asserts that the parameter is present and wraps a regex syntax error in
		// CheckException, so one bad pattern stops initialize before the later fields are set.
		standardPortNamePattern = buildPattern(STANDARD_PORT_NAME_PATTERN_PARAMETER_NAME, parameters,
				subExpressionMap);
		rootPortNamePattern = buildPattern(ROOT_PORT_NAME_PATTERN_PARAMETER_NAME, parameters, subExpressionMap);
		subsystemInstancePattern = buildPattern(SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_NAME, parameters,
				subExpressionMap);
		signalNamePattern = buildPattern(SIGNAL_NAME_PATTERN_PARAMETER_NAME, parameters, subExpressionMap);
		librarySubsystemNamePattern = buildPattern(LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME, parameters,
				subExpressionMap);
		globalLibrarySubsystemNamePattern = buildPattern(GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME, parameters,
				subExpressionMap);

		if (subExpressionMap.containsKey("$SYS")) {
			// The $SYS expression is compiled as written, and checkReferenceName later matches it
			// against a whole name prefix.
			systemIdentifierPattern = Pattern.compile(subExpressionMap.get("$SYS"));
		}

		// Boolean.valueOf gives true only for the text "true" in any letter case; a missing
		// parameter gives false.
		enableReferenceCheck = Boolean.valueOf(parameters.get(ENABLE_REFERENCE_BLOCK_CHECK_NAME));

		String globalLibraryPathPattern = parameters.get(GLOBAL_LIBRARY_PATH_PATTERN_NAME);
		if (!globalLibraryPathPattern.isEmpty()) {
			// An empty value leaves this field null, so isInGlobalLibraryPath returns false for
			// every path.
			this.globalLibraryPathPattern = Pattern.compile(globalLibraryPathPattern);
		}

		// The value is split on commas and each entry is trimmed, so "Inport, Outport" ignores
		// both types.
		ignoredBlockTypes = new HashSet<>(
				CollectionUtils.map(StringUtils.splitToList(parameters.get(IGNORED_BLOCK_TYPES_PARAMETER_NAME), ","),
						String::trim));
	}

	private static SubjectNamePattern buildPattern(String patternName, Map<String, String> analysisParameters,
			Map<String, String> subExpressionMap) throws CheckException {
		return SubExpressionBasedNamingConventionAnalysisUtils
				.buildPattern(patternName, analysisParameters.get(patternName), subExpressionMap);
	}

	/** Searches through the whole model to check the Simulink naming conventions. */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Block types are compared exactly, case included, against the trimmed entries.
			if (!ignoredBlockTypes.contains(block.getType())) {
				analyzeBlock(block, model);
			}
		}
	}

	private void analyzeBlock(SimulinkBlock block, SimulinkModel model) {
		// Only direct children of the model count as top level, and that choice separates root
		// ports and library subsystems from the other cases.
		boolean isTopLevelBlock = block.getParent() == model;
		switch (block.getType()) {
		case "SubSystem":
			// A top-level subsystem of a library model is checked as a library definition; it gets
			// the global-library pattern when the path pattern matches, and the library pattern
			// otherwise.
			if (isTopLevelBlock && model.isLibraryModel()) {
				if (isInGlobalLibraryPath(uniformPath)) {
					checkBlockName(block, globalLibrarySubsystemNamePattern);
				} else {
					checkBlockName(block, librarySubsystemNamePattern);
				}
			} else {
				// Nested subsystems, and every subsystem in a non-library model, are checked as
				// instances.
				checkBlockName(block, subsystemInstancePattern);
			}
			break;
		case "Inport":
		case "InportShadow":
		case "Outport":
			// Only ports directly under a model that is neither a library nor a subsystem use the
			// root pattern. Every other Inport, InportShadow or Outport uses the standard pattern.
			if (isTopLevelBlock && !model.isLibraryModel() && !model.isSubsystem()) {
				checkBlockName(block, rootPortNamePattern);
			} else {
				checkBlockName(block, standardPortNamePattern);
			}
			break;
		case "Reference":
			checkReferenceName(block);
			break;
		case "SignalSpecification":
			checkBlockName(block, signalNamePattern);
			break;
		// All other block types get no naming check.
		default:
			break;
		}
	}

	/**
	 * Checks that the name of a reference block starts with the system identifier of the referenced subsystem, if
	 * that subsystem name starts with a system identifier.
	 */
	private void checkReferenceName(SimulinkBlock block) {
		// Reference blocks produce no findings unless the enable parameter is true.
		if (!enableReferenceCheck) {
			return;
		}

		// For example: "libraryX/SYS_name/..."
		String referencedBlockName = block.getReferencedBlockInfo().getBlockName();
		// Example: "libraryX/SYS_name/inner" splits into three parts, and part one is "SYS_name".
		String[] referenceParts = referencedBlockName.split("/");

		// A reference without a '/' has no subsystem part and is not checked.
		if (referenceParts.length >= 2) {
			String referencedSubsystemName = referenceParts[1]; // "SYS_name"
			String subsystemName = StringUtils.getFirstPart(referencedSubsystemName, '_'); // "SYS"
			// If $SYS is undefined or the whole prefix is not a system identifier, the reference
			// imposes no naming rule.
			if (systemIdentifierPattern == null || !systemIdentifierPattern.matcher(subsystemName).matches()) {
				return;
			}

			// With the prefix "SYS", a block named "SYS_ctrl" passes and one named "ctrl" is
			// reported.
			if (!block.getName().startsWith(subsystemName + "_")) {
				String errorMessage = block.getName() + " must begin with \"" + subsystemName + "_\" because it " +
						"references " + referencedBlockName;
				createAndReportFindingForBlock(block, errorMessage);
			}
		}
	}

	private boolean isInGlobalLibraryPath(String uniformPath) {
		// find matches anywhere in the path, so the pattern covers the whole path only if it is
		// anchored.
		return globalLibraryPathPattern != null && globalLibraryPathPattern.matcher(uniformPath).find();
	}

	/**
	 * checkName first tries the complete regex, then walks the anchored regex components to find
	 * the first part of the name that does not match; the full highlighted message becomes the
	 * finding text.
	 */
	private void checkBlockName(SimulinkBlock block, SubjectNamePattern blockNamePattern) {
		String name = getBlockNameToCheck(block);
		var message = SubExpressionBasedNamingConventionAnalysisUtils.checkName(name, blockNamePattern);
		if (message.isPresent()) {
			createAndReportFindingForBlock(block, message.get().fullMessage());
		}
	}

	private static String getBlockNameToCheck(SimulinkBlock block) {
		if (SimulinkBusUtils.isBusElementPort(block)) {
			// bus element ports have a generic block name that does not indicate the connected bus element.
			// the name of the bus element is stored in the block parameter "InterfaceData.PortName".
			return block.getParameter("InterfaceData.PortName");
		}
		return block.getName();
	}

	@Override
	protected String getFindingIndexPartition() {
		// Findings of this analysis are grouped under the same name as the annotation's quality
		// indicator.
		return "Comprehensibility";
	}

}
