/*
 * Registers one factory per analysis tool configuration with the contributor base, each paired
 * with the EAnalysisTool it belongs to. The factories are constructor references or lambdas, so
 * this constructor builds none of the configurations itself. Four of the factories are lambdas
 * that pass along the globalStorageSystem inherited from the base class.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

/** Contributes all known tool configurations to the template of a project. */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Creates a new {@link AnalysisToolsContributor}, registering all known tool configurations. */
	public AnalysisToolsContributor() {
		// Each call pairs a constructor reference, which can be called any number of times to
		// build a fresh configuration, with the tool key it is registered under.
		registerContributor(FindbugsConfiguration::new, EAnalysisTool.FINDBUGS);
		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);
		registerContributor(ClangTidyConfiguration::new, EAnalysisTool.CLANG_TIDY);
		registerContributor(CppcheckInternalConfiguration::new, EAnalysisTool.CPPCHECK_INTERNAL);
		registerContributor(CppcheckPremiumConfiguration::new, EAnalysisTool.CPPCHECK_PREMIUM);
		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);
		registerContributor(SonarLintCsConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(SecurityCodeScanConfiguration::new, EAnalysisTool.SECURITY_CODE_SCAN);
		registerContributor(SonarLintConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(SwiftLintConfiguration::new, EAnalysisTool.SWIFT_LINT);
		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);
		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);
		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);
		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);
		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);
		registerContributor(CodeInspectorConfiguration::new, EAnalysisTool.CODE_INSPECTOR);
		registerContributor(KubeScoreConfiguration::new, EAnalysisTool.KUBE_SCORE);
		registerContributor(ESLintConfiguration::new, EAnalysisTool.ESLINT);
		registerContributor(ABAPLintConfiguration::new, EAnalysisTool.ABAPLINT);
		// The lambda reads globalStorageSystem when it is invoked, not when it is registered,
		// because it captures this rather than the current value of the field.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);
		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);
		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		registerContributor(MypyConfiguration::new, EAnalysisTool.MYPY);
		registerContributor(JQAssistantConfiguration::new, EAnalysisTool.JQASSISTANT);
		registerContributor(PowerShellScriptAnalyzerConfiguration::new, EAnalysisTool.POWERSHELL_SCRIPT_ANALYZER);
		registerContributor(Flake8Configuration::new, EAnalysisTool.FLAKE8);
		registerContributor(BanditConfiguration::new, EAnalysisTool.BANDIT);
		registerContributor(SemgrepConfiguration::new, EAnalysisTool.SEMGREP);
		registerContributor(GoLangCILintConfiguration::new, EAnalysisTool.GOLANG_CI_LINT);
		registerContributor(DartLintConfiguration::new, EAnalysisTool.DART_LINT);
		registerContributor(PHPStanConfiguration::new, EAnalysisTool.PHPSTAN);
		registerContributor(() -> new RoslynConfiguration(globalStorageSystem), EAnalysisTool.ROSLYN);
		registerContributor(() -> new ParasoftCppTestConfiguration(globalStorageSystem),
				EAnalysisTool.PARASOFT_CPP_TEST);
		// Unlike the other registrations, this one uses the overload without an EAnalysisTool
		// argument; the tool, CUSTOM, is given to the configuration's constructor instead.
		registerContributor(() -> new ExternalAnalysisFindingsConfiguration(
						EAnalysisTool.CUSTOM, globalStorageSystem));
	}

	@Override
	public int orderingHint() {
		return 0;
	}
}
