/*
 * Declares two regex options for filtering compilation command arguments: one removes macro
 * definitions, the other removes include path arguments. Both default to a pattern that never
 * matches. When the analysed languages include C or a derived language, registerQualityIndicators
 * exposes both as global options. configureProject changes nothing.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.Language;

/**
 * Configuration of the compilation command filter options.
 */
public class CompilationDatabasesConfiguration extends AnalysisConfigurationBase {
	public static final String MACRO_FILTER_OPTION = "Compilation Command: Macro Filter";
	public static final String SEARCH_PATH_FILTER_OPTION = "Compilation Command: Search Path Filter";

	/**
	 * (?!) is an empty negative lookahead, which fails at every position, so a filter left at this
	 * default removes no argument.
	 */
	@Language("RegExp")
	public static final String MATCH_NOTHING_PATTERN = "(?!)";

	@ConfigExposed(name = MACRO_FILTER_OPTION, description = "Pattern that is applied on " +
			"arguments of a compilation command.\nIt filters out macro definitions that are matched by this pattern " +
			"before storing them in the database.\nFor example, when the option is set to `.*MACRO.*`, an " +
			"argument like `-DMACRO=1` would be filtered.\nSetting this option may speed up the analysis, as changes" +
			" to a compilation command lead to a full re-analysis of the source code.\n", visibility =
			ConfigExposed.EConfigVisibility.ADVANCED)
	private String macroFilter = MATCH_NOTHING_PATTERN;

	@ConfigExposed(name = SEARCH_PATH_FILTER_OPTION, description = "Pattern that is applied on " +
			"arguments of a compilation command.\nIt filters out include path arguments that are matched by this " +
			"pattern before storing them in the database.\nFor example, when the option is set to `.*/path.*`, an " +
			"argument like `-I/src/main/path/headers` would be filtered.\nSetting this option may speed up the " +
			"analysis, as changes to a compilation command lead to a full re-analysis of the source code.\n",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private String searchPathFilter = MATCH_NOTHING_PATTERN;

	public CompilationDatabasesConfiguration() {
		// Runs at construction, so it always happens before registerQualityIndicators looks up
		// options by field name.
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Runs before the language check, so the configuration is registered for every language
		// set, even one without C languages.
		template.registerConfiguration(this);

		// A language set with no member in the C group gives an empty intersection, so the method
		// returns before either filter option is registered.
		if (CollectionUtils.intersectionSet(languages, LanguageGroups.C_AND_DERIVATIVES).isEmpty()) {
			return;
		}

		// These strings must equal the field names exactly, so renaming a field without updating
		// its string breaks the lookup.
		template.registerGlobalOption(getOptionForField("macroFilter"));
		template.registerGlobalOption(getOptionForField("searchPathFilter"));
	}

	/**
	 * Nothing to apply to the project here, because the filters only take effect as registered
	 * options.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// empty
	}
}
