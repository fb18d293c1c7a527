/*
 * Checks naming conventions in the added or changed content of an index delta for nine languages
 * and synchronizes the resulting findings. Each language has one analyzer instance and eight
 * pattern lists filled from step parameters, with a ninth list for JavaScript. execute first
 * copies the lists into the analyzers, then runs each analyzer over the paths and elements of its
 * own language and merges every analyzer's findings into one map. That map is handed to the base
 * class under the "naming-conventions" key. getParameterName rebuilds a step-parameter name from a
 * language and a token class.
 */
package com.melnevo.index.naming;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** {@link FindingsSynchronizingAnalyzingStepBase} for checking naming conventions. */
public class NamingConventionSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * One analyzer per supported language, created once with the step instance; execute sets their
	 * patterns anew on every call, and each analyzer's findings are read back from the analyzer
	 * itself after it runs.
	 */
	private final NamingConventionAnalyzer oscriptAnalyzer = new OScriptNamingConventionAnalyzer();
	private final NamingConventionAnalyzer gosuAnalyzer = new GosuNamingConventionAnalyzer();
	private final NamingConventionAnalyzer javaAnalyzer = new JavaNamingConventionAnalyzer();
	private final NamingConventionAnalyzer cppAnalyzer = new CppNamingConventionAnalyzer();
	private final NamingConventionAnalyzer cAnalyzer = new CNamingConventionAnalyzer();
	private final NamingConventionAnalyzer csAnalyzer = new CsNamingConventionAnalyzer();
	private final NamingConventionAnalyzer javascriptAnalyzer = new JavaScriptNamingConventionAnalyzer();
	private final NamingConventionAnalyzer matlabAnalyzer = new MatlabNamingConventionAnalyzer();
	private final NamingConventionAnalyzer phpAnalyzer = new PhpNamingConventionAnalyzer();

	// @formatter:off
	// OSCRIPT NAMING PATTERNS START
	@StepParameter("oscript-modules")
	private PatternList oscriptModules;
	/**
	 * Each list is filled from the step parameter named in its annotation, and the names follow
	 * the language-entity form that getParameterName builds, so a renamed parameter no longer
	 * matches the name that method returns for it.
	 */
	@StepParameter("oscript-types")
	private PatternList oscriptTypes;
	@StepParameter("oscript-methods")
	private PatternList oscriptMethods;
	@StepParameter("oscript-parameters")
	private PatternList oscriptParameters;
	@StepParameter("oscript-attributes")
	private PatternList oscriptAttributes;
	@StepParameter("oscript-global-variables")
	private PatternList oscriptGlobalVariables;
	@StepParameter("oscript-local-variables")
	private PatternList oscriptLocalVariables;
	@StepParameter("oscript-constants")
	private PatternList oscriptConstants;
	// OSCRIPT NAMING PATTERNS END

	// GOSU NAMING PATTERNS START
	@StepParameter("gosu-modules")
	private PatternList gosuModules;
	@StepParameter("gosu-types")
	private PatternList gosuTypes;
	@StepParameter("gosu-methods")
	private PatternList gosuMethods;
	@StepParameter("gosu-parameters")
	private PatternList gosuParameters;
	@StepParameter("gosu-attributes")
	private PatternList gosuAttributes;
	@StepParameter("gosu-global-variables")
	private PatternList gosuGlobalVariables;
	@StepParameter("gosu-local-variables")
	private PatternList gosuLocalVariables;
	@StepParameter("gosu-constants")
	private PatternList gosuConstants;
	// GOSU NAMING PATTERNS END

	// JAVA NAMING PATTERNS START
	@StepParameter("java-modules")
	private PatternList javaModules;
	@StepParameter("java-types")
	private PatternList javaTypes;
	@StepParameter("java-methods")
	private PatternList javaMethods;
	@StepParameter("java-parameters")
	private PatternList javaParameters;
	@StepParameter("java-attributes")
	private PatternList javaAttributes;
	@StepParameter("java-global-variables")
	private PatternList javaGlobalVariables;
	@StepParameter("java-local-variables")
	private PatternList javaLocalVariables;
	@StepParameter("java-constants")
	private PatternList javaConstants;
	// JAVA NAMING PATTERNS END

	// C++ NAMING PATTERNS START
	@StepParameter("cpp-modules")
	private PatternList cppModules;
	@StepParameter("cpp-types")
	private PatternList cppTypes;
	@StepParameter("cpp-methods")
	private PatternList cppMethods;
	@StepParameter("cpp-parameters")
	private PatternList cppParameters;
	@StepParameter("cpp-attributes")
	private PatternList cppAttributes;
	@StepParameter("cpp-global-variables")
	private PatternList cppGlobalVariables;
	@StepParameter("cpp-local-variables")
	private PatternList cppLocalVariables;
	@StepParameter("cpp-constants")
	private PatternList cppConstants;
	// C++ NAMING PATTERNS END

	// C NAMING PATTERNS START
	@StepParameter("c-modules")
	private PatternList cModules;
	@StepParameter("c-types")
	private PatternList cTypes;
	@StepParameter("c-methods")
	private PatternList cMethods;
	@StepParameter("c-parameters")
	private PatternList cParameters;
	@StepParameter("c-attributes")
	private PatternList cAttributes;
	@StepParameter("c-global-variables")
	private PatternList cGlobalVariables;
	@StepParameter("c-local-variables")
	private PatternList cLocalVariables;
	@StepParameter("c-constants")
	private PatternList cConstants;
	// C NAMING PATTERNS END

	// CS NAMING PATTERNS START
	@StepParameter("cs-modules")
	private PatternList csModules;
	@StepParameter("cs-types")
	private PatternList csTypes;
	@StepParameter("cs-methods")
	private PatternList csMethods;
	@StepParameter("cs-parameters")
	private PatternList csParameters;
	@StepParameter("cs-attributes")
	private PatternList csAttributes;
	@StepParameter("cs-global-variables")
	private PatternList csGlobalVariables;
	@StepParameter("cs-local-variables")
	private PatternList csLocalVariables;
	@StepParameter("cs-constants")
	private PatternList csConstants;
	// CS NAMING PATTERNS END

	// JAVASCRIPT NAMING PATTERNS START
	@StepParameter("javascript-modules")
	private PatternList javascriptModules;
	@StepParameter("javascript-types")
	private PatternList javascriptTypes;
	@StepParameter("javascript-methods")
	private PatternList javascriptMethods;
	@StepParameter("javascript-parameters")
	private PatternList javascriptParameters;
	@StepParameter("javascript-attributes")
	private PatternList javascriptAttributes;
	@StepParameter("javascript-global-variables")
	private PatternList javascriptGlobalVariables;
	@StepParameter("javascript-local-variables")
	private PatternList javascriptLocalVariables;
	@StepParameter("javascript-constants")
	private PatternList javascriptConstants;
	/**
	 * Only JavaScript has this ninth list; configureJavascriptAnalyzer passes it through
	 * setFunctionalComponentPattern, and no other analyzer receives such a pattern.
	 */
	@StepParameter("javascript-functional-components")
	private PatternList javascriptFunctionalComponents;
	// JAVASCRIPT NAMING PATTERNS END

	// MATLAB NAMING PATTERNS START
	@StepParameter("matlab-modules")
	private PatternList matlabModules;
	@StepParameter("matlab-types")
	private PatternList matlabTypes;
	@StepParameter("matlab-methods")
	private PatternList matlabMethods;
	@StepParameter("matlab-parameters")
	private PatternList matlabParameters;
	@StepParameter("matlab-attributes")
	private PatternList matlabAttributes;
	@StepParameter("matlab-global-variables")
	private PatternList matlabGlobalVariables;
	@StepParameter("matlab-local-variables")
	private PatternList matlabLocalVariables;
	@StepParameter("matlab-constants")
	private PatternList matlabConstants;
	// MATLAB NAMING PATTERNS END

	// PHP NAMING PATTERNS START
	@StepParameter("php-modules")
	private PatternList phpModules;
	@StepParameter("php-types")
	private PatternList phpTypes;
	@StepParameter("php-methods")
	private PatternList phpMethods;
	@StepParameter("php-parameters")
	private PatternList phpParameters;
	@StepParameter("php-attributes")
	private PatternList phpAttributes;
	@StepParameter("php-global-variables")
	private PatternList phpGlobalVariables;
	@StepParameter("php-local-variables")
	private PatternList phpLocalVariables;
	@StepParameter("php-constants")
	private PatternList phpConstants;
	// PHP NAMING PATTERNS END
	// @formatter:on

	@Override
	public void execute() throws StorageException {
		// The pattern fields are copied into the analyzers before any analysis runs; moving these
		// calls after the analyze calls would let each analyzer check with the patterns it held
		// from an earlier execution, or with none.
		configureOscriptAnalyzer();
		configureGosuAnalyzer();
		configureJavaAnalyzer();
		configureCppAnalyzer();
		configureCAnalyzer();
		configureCsAnalyzer();
		configureJavascriptAnalyzer();
		configureMatlabAnalyzer();
		configurePhpAnalyzer();

		// Only added or changed content keys are analyzed, and every language gets this same scope
		// and narrows it itself in analyzeNamingConventions.
		List<String> scope = contentDelta.getAddedOrChangedKeysAsStrings();
		// Collects the findings of all nine analyzers in one map so they are synchronized together
		// in the single call below.
		ListMap<String, IndexFinding> findings = new ListMap<>();

		// Each call filters the shared scope to one language and appends that analyzer's findings
		// to the combined map.
		findings.addAll(analyzeNamingConventions(scope, ELanguage.OSCRIPT, oscriptAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.GOSU, gosuAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.JAVA, javaAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.CPP, cppAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.C, cAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.CS, csAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.JAVASCRIPT, javascriptAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.MATLAB, matlabAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.PHP, phpAnalyzer));

		// The merged findings of every language go to the base class under the single
		// "naming-conventions" key.
		synchronizeFindingsForTokenElementIndexDelta(findings, "naming-conventions");
	}

	/**
	 * Copies the eight PHP pattern lists into the PHP analyzer; every configure method here has
	 * this same eight-setter shape, and the JavaScript one adds a ninth.
	 */
	private void configurePhpAnalyzer() {
		phpAnalyzer.setModulePattern(phpModules);
		phpAnalyzer.setTypePattern(phpTypes);
		phpAnalyzer.setMethodPattern(phpMethods);
		phpAnalyzer.setMethodParameterPattern(phpParameters);
		phpAnalyzer.setAttributePattern(phpAttributes);
		phpAnalyzer.setGlobalVariablePattern(phpGlobalVariables);
		phpAnalyzer.setLocalVariablePattern(phpLocalVariables);
		phpAnalyzer.setConstantPattern(phpConstants);
	}

	private void configureMatlabAnalyzer() {
		matlabAnalyzer.setModulePattern(matlabModules);
		matlabAnalyzer.setTypePattern(matlabTypes);
		matlabAnalyzer.setMethodPattern(matlabMethods);
		matlabAnalyzer.setMethodParameterPattern(matlabParameters);
		matlabAnalyzer.setAttributePattern(matlabAttributes);
		matlabAnalyzer.setGlobalVariablePattern(matlabGlobalVariables);
		matlabAnalyzer.setLocalVariablePattern(matlabLocalVariables);
		matlabAnalyzer.setConstantPattern(matlabConstants);
	}

	private void configureJavascriptAnalyzer() {
		javascriptAnalyzer.setModulePattern(javascriptModules);
		javascriptAnalyzer.setTypePattern(javascriptTypes);
		javascriptAnalyzer.setMethodPattern(javascriptMethods);
		javascriptAnalyzer.setMethodParameterPattern(javascriptParameters);
		javascriptAnalyzer.setAttributePattern(javascriptAttributes);
		javascriptAnalyzer.setGlobalVariablePattern(javascriptGlobalVariables);
		javascriptAnalyzer.setLocalVariablePattern(javascriptLocalVariables);
		javascriptAnalyzer.setConstantPattern(javascriptConstants);
		javascriptAnalyzer.setFunctionalComponentPattern(javascriptFunctionalComponents);
	}

	private void configureCsAnalyzer() {
		csAnalyzer.setModulePattern(csModules);
		csAnalyzer.setTypePattern(csTypes);
		csAnalyzer.setMethodPattern(csMethods);
		csAnalyzer.setMethodParameterPattern(csParameters);
		csAnalyzer.setAttributePattern(csAttributes);
		csAnalyzer.setGlobalVariablePattern(csGlobalVariables);
		csAnalyzer.setLocalVariablePattern(csLocalVariables);
		csAnalyzer.setConstantPattern(csConstants);
	}

	private void configureCppAnalyzer() {
		cppAnalyzer.setModulePattern(cppModules);
		cppAnalyzer.setTypePattern(cppTypes);
		cppAnalyzer.setMethodPattern(cppMethods);
		cppAnalyzer.setMethodParameterPattern(cppParameters);
		cppAnalyzer.setAttributePattern(cppAttributes);
		cppAnalyzer.setGlobalVariablePattern(cppGlobalVariables);
		cppAnalyzer.setLocalVariablePattern(cppLocalVariables);
		cppAnalyzer.setConstantPattern(cppConstants);
	}

	private void configureCAnalyzer() {
		cAnalyzer.setModulePattern(cModules);
		cAnalyzer.setTypePattern(cTypes);
		cAnalyzer.setMethodPattern(cMethods);
		cAnalyzer.setMethodParameterPattern(cParameters);
		cAnalyzer.setAttributePattern(cAttributes);
		cAnalyzer.setGlobalVariablePattern(cGlobalVariables);
		cAnalyzer.setLocalVariablePattern(cLocalVariables);
		cAnalyzer.setConstantPattern(cConstants);
	}

	private void configureJavaAnalyzer() {
		javaAnalyzer.setModulePattern(javaModules);
		javaAnalyzer.setTypePattern(javaTypes);
		javaAnalyzer.setMethodPattern(javaMethods);
		javaAnalyzer.setMethodParameterPattern(javaParameters);
		javaAnalyzer.setAttributePattern(javaAttributes);
		javaAnalyzer.setGlobalVariablePattern(javaGlobalVariables);
		javaAnalyzer.setLocalVariablePattern(javaLocalVariables);
		javaAnalyzer.setConstantPattern(javaConstants);
	}

	private void configureGosuAnalyzer() {
		gosuAnalyzer.setModulePattern(gosuModules);
		gosuAnalyzer.setTypePattern(gosuTypes);
		gosuAnalyzer.setMethodPattern(gosuMethods);
		gosuAnalyzer.setMethodParameterPattern(gosuParameters);
		gosuAnalyzer.setAttributePattern(gosuAttributes);
		gosuAnalyzer.setGlobalVariablePattern(gosuGlobalVariables);
		gosuAnalyzer.setLocalVariablePattern(gosuLocalVariables);
		gosuAnalyzer.setConstantPattern(gosuConstants);
	}

	private void configureOscriptAnalyzer() {
		oscriptAnalyzer.setModulePattern(oscriptModules);
		oscriptAnalyzer.setTypePattern(oscriptTypes);
		oscriptAnalyzer.setMethodPattern(oscriptMethods);
		oscriptAnalyzer.setMethodParameterPattern(oscriptParameters);
		oscriptAnalyzer.setAttributePattern(oscriptAttributes);
		oscriptAnalyzer.setGlobalVariablePattern(oscriptGlobalVariables);
		oscriptAnalyzer.setLocalVariablePattern(oscriptLocalVariables);
		oscriptAnalyzer.setConstantPattern(oscriptConstants);
	}

	/**
	 * Runs one language's analyzer over the scope and returns its findings; a StorageException
	 * from reading the content index cache propagates to execute.
	 */
	private ListMap<String, IndexFinding> analyzeNamingConventions(List<String> uniformPaths, ELanguage language,
			NamingConventionAnalyzer analyzer) throws StorageException {

		// Keeps a path when its candidate languages include this language, so a path mapped to
		// several languages is passed on for each of those languages' analyzers.
		uniformPaths = CollectionUtils.filter(uniformPaths,
				path -> ELanguage.getAllLanguagesForPath(path).contains(language));
		// Loads the token elements of the remaining paths from the content index cache, converting
		// the string paths to the form the cache takes.
		List<TokenElementInfo> elements = getContentIndexCache()
				.getTokenElementInfos(UniformPathCompatibilityUtil.convertCollection(uniformPaths));
		// A second filter on each element's own language is needed because the path filter admits
		// ambiguous paths: for a path whose candidates are both C and CPP, the C pass keeps only
		// elements tagged C and the CPP pass only those tagged CPP.
		elements = CollectionUtils.filter(elements, tokenElementInfo -> tokenElementInfo.getLanguage() == language);
		analyzer.performAnalysis(elements);
		// The findings are taken from the analyzer after performAnalysis returns, so the result is
		// whatever this run left in the analyzer.
		return analyzer.getFindings();
	}

	/**
	 * Get the name of the {@link StepParameter} for a given language and the token
	 * class it represents.
	 */
	public static String getParameterName(ELanguage language, ENamingConventionTokenClass tokenClass) {
		// The language part is the lowercased enum constant name: for ELanguage.CPP the result is
		// "cpp-" followed by the token class's entity name, matching the prefix of the cpp-*
		// parameters declared above.
		return language.name().toLowerCase() + "-" + NamingConventionGroup.getEntityNameForTokenClass(tokenClass);
	}

}
