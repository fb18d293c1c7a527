/*
 * Configures the Simulink naming convention analysis. Exposed string options hold a set of sub
 * expressions and the naming patterns that may use them. The constructor pairs the analysis with a
 * finding descriptor that is off by default. configureProject builds one trigger for the analysis
 * runner. Before the findings are configured, it replaces that descriptor with a copy whose
 * description lists the sub expressions. It then gathers all option values into a map, which is
 * serialized, Base64-encoded and passed as a single trigger parameter. The same exposed fields are
 * registered as options in the "Naming" group.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionAnalysis;
import com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionAnalysisRunner;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for the Simulink naming convention analysis.
 */
public class SimulinkNamingConventionAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/**
	 * The default defines $AlphaNum, which every default pattern below uses as "$AlphaNum+".
	 */
	@ConfigExposed(name = "Sub Expressions", description = "Sub expressions that can be used in naming patterns. "
			+ "One sub expression per line:  <expressionName>=<pattern> . Whitespace-only lines and lines starting with"
			+ " // are ignored. Whitespace before/after <expressionName> and <pattern> is ignored. Sub expressions "
			+ "can't use other sub expressions.", visibility = EConfigVisibility.DEFAULT, multilineText = true)
	public String subExpressions = "$AlphaNum=[a-z|A-Z|0-9]";

	@ConfigExposed(name = "Enable checking of reference blocks", description = "When enabled, names of reference blocks "
			+ "are checked.\n"
			+ "If a reference block references, e.g., \"libraryX/SYS_name\", the block's name must start with \"SYS_\".\n"
			+ "This check uses the \"$SYS\" subexpression to identify system identifiers and only works if a "
			+ "subexpression named \"$SYS\" is set.", visibility = EConfigVisibility.DEFAULT)
	public Boolean enableReferenceBlockCheck = true;

	@ConfigExposed(name = "Signal-Name Pattern", description = "Pattern for Signal Names. Can use the configured sub "
			+ "expressions.", visibility = EConfigVisibility.DEFAULT)
	public String signalNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Port-Name Pattern (standard)", description = "Pattern for Standard Port Names. This includes"
			+ " all ports that are not top level, in a library or in a subsystem. Can use the configured sub expressions.", visibility = EConfigVisibility.DEFAULT)
	public String standardPortNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Port-Name Pattern (Root Ports)", description = "Pattern for Root Port Names. This includes " +
			"all ports that are top level, not in a library and not in a subsystem. Can use the configured sub "
			+ "expressions.", visibility = EConfigVisibility.DEFAULT)
	public String rootPortNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Subsystem Instance Pattern", description = "Pattern describing naming conventions for "
			+ "subsystem blocks.", visibility = EConfigVisibility.DEFAULT)
	public String subsystemInstanceNamePattern = "$AlphaNum+";

	/**
	 * Empty by default. Like the other fields, it is passed to the analysis as raw text through
	 * buildParameterMap.
	 */
	@ConfigExposed(name = "Ignored Block Types", description = "Ignored Block Types. Separated by a comma.",
			visibility = EConfigVisibility.DEFAULT)
	public String ignoredBlockTypes = "";

	@ConfigExposed(name = "Library Subsystem Pattern", description = "Pattern describing naming conventions for "
			+ "library subsystem blocks.", visibility = EConfigVisibility.DEFAULT)
	public String librarySubsystemNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Global Library Subsystem Pattern", description = "Pattern describing naming conventions for "
			+ "global-library subsystem blocks.", visibility = EConfigVisibility.DEFAULT)
	public String globalLibrarySubsystemNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Global Library Path Pattern", description = "Pattern describing the path(s)"
			+ " containing global libraries. An empty pattern matches on no path.", visibility = EConfigVisibility.DEFAULT)
	public String globalLibraryPathPattern = "$AlphaNum+";

	/**
	 * Creates a configuration with default settings.
	 */
	public SimulinkNamingConventionAnalysisConfiguration() {
		// Runs before the finding descriptor is created; it works on the annotated fields, whose
		// initial values are already set at this point.
		autoExpose();

		FindingDescriptor namingConventionFindingDescriptor = new FindingDescriptor("Simulink naming",
				EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK), EFindingEnablement.OFF,
				"Violation of the Simulink naming conventions.");
		// Registering the pair with findingAnalyses lets configureProject find the descriptor
		// again through indexOfFirst and swap it out.
		findingAnalyses.add(SimulinkNamingConventionAnalysis.class, namingConventionFindingDescriptor);
		addFindingDescriptor(namingConventionFindingDescriptor);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(SimulinkNamingConventionAnalysisRunner.class);

		configureMetrics(proxy, triggerBuilder);

		// The index is negative when the analysis is not in findingAnalyses; in that case the
		// description is left unchanged.
		int indexOfNamingConventionAnalysis =
				findingAnalyses.indexOfFirst(SimulinkNamingConventionAnalysis.class);
		if (indexOfNamingConventionAnalysis >= 0) {
			// Each sub expression line is placed on its own tab-indented paragraph. For example,
			// "$A=[a-z]\n$B=[0-9]" yields "...SubExpressions:  \n\n\t$A=[a-z]\n\n\t$B=[0-9]". The
			// text is rebuilt from the fixed prefix on every call.
			String enrichedFindingDescription = "Violation of the Simulink naming conventions.\nSubExpressions:  \n\n\t"
					+ String.join("\n\n\t", StringUtils.splitLinesAsList(subExpressions));
			FindingDescriptor findingDescriptorStub =
					findingAnalyses.getSecond(indexOfNamingConventionAnalysis);
			FindingDescriptor newFindingDescriptor =
					findingDescriptorStub.cloneWithUpdatedFindingDescription(enrichedFindingDescription);
			// This replacement must happen before configureFindings below, so that the enriched
			// description is the one used when the findings are configured.
			findingAnalyses.setSecond(indexOfNamingConventionAnalysis, newFindingDescriptor);
		}

		configureFindings(proxy, triggerBuilder, "Comprehensibility");
		HashMap<String, String> parameterMap = buildParameterMap();
		// The map is serialized with StorageUtils and Base64-encoded, so the whole option set
		// travels as one text parameter. A serialization failure is rethrown as a configuration
		// error, and no trigger is created.
		try {
			triggerBuilder.setTriggerParameter("serialized-parameter-map",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(parameterMap)));
		} catch (StorageException e) {
			throw new ProjectConfigurationException("IO Exception while serializing parameter to pass them to analysis.",
					e);
		}

		// The trigger is created last, after its metrics, findings and parameter have all been set
		// on the builder.
		proxy.createTrigger(triggerBuilder);
	}

	public HashMap<String, String> buildParameterMap() {
		HashMap<String, String> parameterMap = new HashMap<>();
		parameterMap.put("Sub Expressions", subExpressions);
		parameterMap.put("Port-Name Pattern (Root Ports)", rootPortNamePattern);
		parameterMap.put("Port-Name Pattern (standard)", standardPortNamePattern);
		parameterMap.put("Subsystem Instance Pattern", subsystemInstanceNamePattern);
		parameterMap.put("Signal-Name Pattern", signalNamePattern);
		parameterMap.put("Library Subsystem Pattern", librarySubsystemNamePattern);
		parameterMap.put("Global Library Subsystem Pattern", globalLibrarySubsystemNamePattern);
		parameterMap.put("Ignored Block Types", ignoredBlockTypes);
		parameterMap.put("Global Library Path Pattern", globalLibraryPathPattern);
		parameterMap.put("Enable checking of reference blocks",
				Boolean.toString(enableReferenceBlockCheck));
		return parameterMap;
	}

	@Override
	protected void addFindingsToAnalysisGroups(ConfigurationTemplate configurationTemplate) {
		super.addFindingsToAnalysisGroups(configurationTemplate);

		List<ConfigurationItemBase> items = new ArrayList<>();
		// getDeclaredFields returns only the fields declared by the runtime class, not inherited
		// ones. Java does not guarantee their order, so the order of the registered items is not
		// fixed.
		for (Field field : getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(ConfigExposed.class)) {
				items.add(getOptionForField(field.getName()));
			}
		}
		configurationTemplate.registerConfigurationItems("Naming", "Comprehensibility", items);
	}

}
