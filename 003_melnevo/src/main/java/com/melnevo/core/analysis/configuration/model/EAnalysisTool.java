package com.melnevo.core.analysis.configuration.model;

import static com.melnevo.core.analysis.configuration.model.EAnalysisToolCategory.COMPILER_WARNINGS;
import static com.melnevo.core.analysis.configuration.model.EAnalysisToolCategory.INTERNAL;
import static com.melnevo.core.analysis.configuration.model.EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS;
import static com.melnevo.core.analysis.configuration.model.EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS;
import static com.melnevo.core.analysis.configuration.model.EAnalysisToolCategory.TEST_COVERAGE;

import com.melnevo.core.utils.MelnevoDocsReference;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enum for Analysis tools which Melnevo supports for importing findings.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAnalysisTool {

	/** Melnevo */
	MELNEVO("Melnevo", INTERNAL, true, "https://www.melnevo.com/", ELanguage.values()),

	/** Findbugs */
	FINDBUGS("Findbugs/Spotbugs", STATIC_BYTE_CODE_ANALYSIS, false, "https://findbugs.sourceforge.net/",
			ELanguage.JAVA),

	/** StyleCop */
	STYLECOP("StyleCop", STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/DotNetAnalyzers/StyleCopAnalyzers",
			ELanguage.CS),

	/** C# Compiler */
	CS_COMPILER("C# Compiler", COMPILER_WARNINGS, false,
			"https://msdn.microsoft.com/en-us/library/ms228296.aspx", ELanguage.CS),

	/** FxCop */
	FXCOP("FxCop", STATIC_BYTE_CODE_ANALYSIS, false,
			"https://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", ELanguage.CS, ELanguage.VB),

	/** SPCop */
	SPCOP("SpCop", STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.spcaf.com/analyzers/spcop/", ELanguage.XML),

	/** Clang Static Analyzer */
	CLANG("Clang Static Analyzer", STATIC_SOURCE_CODE_ANALYSIS, false, "https://clang-analyzer.llvm.org/",
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** Clang-Tidy */
	CLANG_TIDY("Clang-Tidy", STATIC_SOURCE_CODE_ANALYSIS, true, "https://clang.llvm.org/extra/clang-tidy/",
			false, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP),

	/** PCLint */
	PC_LINT("PC-Lint", STATIC_SOURCE_CODE_ANALYSIS, false, "https://www.gimpel.com/html/pcl.htm", false,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** Pylint */
	PYLINT("Pylint", STATIC_SOURCE_CODE_ANALYSIS, false, "https://pylint.pycqa.org/",
			ELanguage.PYTHON),

	/** ABAP Code Inspector */
	CODE_INSPECTOR("Code Inspector", STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm", true,
			ELanguage.ABAP),

	/** JaCoCo coverage analysis for Java */
	JACOCO("JaCoCo", TEST_COVERAGE, false, "https://www.eclemma.org/jacoco/", ELanguage.JAVA, ELanguage.GROOVY,
			ELanguage.KOTLIN),

	/** Cobertura coverage analysis */
	COBERTURA("Cobertura", TEST_COVERAGE, false, "https://cobertura.github.io/cobertura/", ELanguage.JAVA,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS),

	/** OpenCover coverage analysis for C# */
	OPEN_COVER("OpenCover", TEST_COVERAGE, false, "https://github.com/OpenCover/opencover", ELanguage.CS),

	/** Clover coverage analysis */
	CLOVER("Clover", TEST_COVERAGE, false, "https://www.atlassian.com/de/software/clover", ELanguage.JAVA,
			ELanguage.GROOVY, ELanguage.PHP),

	/** gcov coverage analysis */
	GCOV("gcov", TEST_COVERAGE, false, "https://gcc.gnu.org/onlinedocs/gcc/Gcov.html", ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.C),

	/** lcov coverage analysis */
	LCOV("lcov", TEST_COVERAGE, false, "https://ltp.sourceforge.net/coverage/lcov.php", ELanguage.JAVASCRIPT,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** coverage.py coverage analysis */
	COVERAGE_PY("coverage.py (Cobertura format)", TEST_COVERAGE, false, "https://pypi.python.org/pypi/coverage",
			ELanguage.PYTHON),

	/** Visual Studio Test Coverage */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", TEST_COVERAGE, false, "https://msdn.microsoft.com/en-us/vstudio/",
			ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.VB),

	/** dotCover coverage analysis for C# */
	DOT_COVER("dotCover", TEST_COVERAGE, false, "https://www.jetbrains.com/dotcover/", ELanguage.CS),

	/** XR Baboon coverage analysis for C# */
	XR_BABOON("XR.Baboon", TEST_COVERAGE, false, "https://github.com/inorton/XR.Baboon", ELanguage.CS),

	/** CTC Test Coverage Analysis for C and C++ */
	CTC_TESTCOVERAGE("CTC Test Coverage", TEST_COVERAGE, false, "https://www.testwell.fi/ctcdesc.html", ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** Bullseye Test Coverage Analysis for C and C++ */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", TEST_COVERAGE, false, "https://www.bullseye.com", ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.C),

	/** SAP SCOV coverage analysis for ABAP */
	SAP_SCOV("SAP SCOV", TEST_COVERAGE, false,
			"https://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** kube-score static analysis for Kubernetes */
	KUBE_SCORE("kube-score", STATIC_SOURCE_CODE_ANALYSIS, true, "https://kube-score.com/", true, ELanguage.KUBERNETES),

	/** ESLint */
	ESLINT("ESLint", STATIC_SOURCE_CODE_ANALYSIS, true, "https://eslint.org/", false, ELanguage.JAVASCRIPT),

	/** ABAPLint */
	ABAPLINT("ABAPLint", STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/abaplint/abaplint", false,
			ELanguage.ABAP),

	/** Custom external findings */
	CUSTOM("Custom External Findings", STATIC_SOURCE_CODE_ANALYSIS, false,
			MelnevoDocsReference.getDocsUrl("reference/ui/project/external-findings-descriptions"),
			ELanguage.values()),

	/** This is not really an analysis tool, merely a name for findings detected by Roslyn analyzer */
	ROSLYN("Roslyn Analyzer Findings", STATIC_SOURCE_CODE_ANALYSIS, false, "https://github.com/dotnet/roslyn",
			ELanguage.CS, ELanguage.VB),

	/** Uploaded Cppcheck reports for C and C++ */
	CPPCHECK("Cppcheck Report Uploads", STATIC_SOURCE_CODE_ANALYSIS, false, "https://cppcheck.sourceforge.net/",
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** Cppcheck for C and C++ */
	CPPCHECK_INTERNAL("Cppcheck",
			STATIC_SOURCE_CODE_ANALYSIS, true, "https://cppcheck.sourceforge.net/", false, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.C) {
		@Override
		public boolean isAvailable() {
			// This is the inverse of the CPPCHECK_PREMIUM check, so exactly one of the two
			// Cppcheck variants is available at any time. Keep the two conditions in sync.
			return !EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
		}
	},

	/** Cppcheck Premium for C and C++. Licensed service, checks are not enabled by default. */
	CPPCHECK_PREMIUM("Cppcheck Premium", STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://cppcheck.sourceforge.net/", false, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C) {
		@Override
		public boolean isAvailable() {
			// This is the inverse of the CPPCHECK_INTERNAL check. Enabling the license toggle
			// swaps the free variant for this one.
			return EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
		}
	},

	/** Custom external metrics */
	CUSTOM_METRICS("Custom External Metrics", STATIC_SOURCE_CODE_ANALYSIS, false,
			MelnevoDocsReference.getDocsUrl("reference/ui/project/external-metric-descriptions/"),
			ELanguage.values()),

	/** Oracles profiling tool for PL/SQL */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", TEST_COVERAGE, false,
			"https://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE", ELanguage.PLSQL),

	/** Static analyzer for embedded C/C++ code */
	ASTREE("Absint Astrée", STATIC_SOURCE_CODE_ANALYSIS, false, "https://www.absint.com/astree/index.htm",
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** Simulink Model Advisor */
	MODEL_ADVISOR(
			"Model Advisor", STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html",
			ELanguage.SIMULINK),

	/** SonarLint */
	SONAR_LINT("SonarLint", STATIC_SOURCE_CODE_ANALYSIS, true, "https://www.sonarlint.org/", true,
			ELanguage.JAVA, ELanguage.KOTLIN, ELanguage.PHP, ELanguage.CS, ELanguage.JAVASCRIPT),

	/** Parasoft C/C++ static analysis solution */
	PARASOFT_CPP_TEST("Parasoft C/C++test", STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.parasoft.com/products/ctest", ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C),

	/** Mypy */
	MYPY("Mypy", STATIC_SOURCE_CODE_ANALYSIS, false, "https://mypy-lang.org/", ELanguage.PYTHON),

	/** https://www.microfocus.com/en-us/cyberres/application-security/static-code-analyzer */
	FORTIFY("Fortify", STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.microfocus.com/en-us/cyberres/application-security/static-code-analyzer",
			ELanguage.ABAP, ELanguage.C, ELanguage.COBOL, ELanguage.CPP, ELanguage.CS, ELanguage.DART, ELanguage.GO,
			ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
			ELanguage.PHP, ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.SWIFT, ELanguage.TSQL, ELanguage.LINE,
			ELanguage.VB),

	/** https://jqassistant.org/ */
	JQASSISTANT("jQAssistant", STATIC_BYTE_CODE_ANALYSIS, false, "https://jqassistant.org/", ELanguage.JAVA, ELanguage.JAVASCRIPT),

	/** https://github.com/realm/SwiftLint */
	SWIFT_LINT("SwiftLint", STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/realm/SwiftLint", false,
			ELanguage.SWIFT),

	/** Gitlab SAST/Semgrep */
	SEMGREP("Gitlab SAST/Semgrep", STATIC_SOURCE_CODE_ANALYSIS, true, "https://semgrep.dev", false,
			ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.CS,
			ELanguage.GO, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.SWIFT,
			ELanguage.PYTHON, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP),

	/** Microsoft Powershell Script Analyzer */
	POWERSHELL_SCRIPT_ANALYZER("PowerShellScriptAnalyzer", STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/PowerShell/PSScriptAnalyzer", ELanguage.POWERSHELL),

	/** SecurityCodeScan */
	SECURITY_CODE_SCAN("Security Code Scan", STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/dotnetarium/DotnetariumSCS", ELanguage.CS),

	/** SonarQube */
	SONARQUBE("SonarQube", STATIC_SOURCE_CODE_ANALYSIS, false, "https://www.sonarsource.com/products/sonarqube/",
			ELanguage.ABAP, ELanguage.C, ELanguage.CS, ELanguage.CPP, ELanguage.COBOL, ELanguage.DART, ELanguage.GO,
			ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.KUBERNETES, ELanguage.LINE,
			ELanguage.OBJECTIVE_C, ELanguage.PHP, ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.SWIFT, ELanguage.TSQL,
			ELanguage.VB),

	/** Python style guide enforcement tool */
	FLAKE8("Flake8", STATIC_SOURCE_CODE_ANALYSIS, true, "https://flake8.pycqa.org",
			ELanguage.PYTHON),

	/** Python security static analysis tool */
	BANDIT("Bandit", STATIC_SOURCE_CODE_ANALYSIS, true, "https://bandit.readthedocs.io/",
			ELanguage.PYTHON),

	/** Dart linter */
	DART_LINT("Dart Linter", STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/dart-lang/linter",
			ELanguage.DART),

	/** https://golangci-lint.run/ */
	GOLANG_CI_LINT("Golangci-lint", STATIC_SOURCE_CODE_ANALYSIS, true, " https://golangci-lint.run", true,
			ELanguage.GO),

	/** https://phpstan.org/ */
	PHPSTAN("PHPStan", STATIC_SOURCE_CODE_ANALYSIS, true, "https://phpstan.org/", ELanguage.PHP);

	/**
	 * Tools that import results by uploading data from locally executed tools.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(
			ROSLYN, PARASOFT_CPP_TEST, CUSTOM, FORTIFY, SONARQUBE);

	/** The name of the tool. */
	private final String readableName;

	/** The category of this tool. */
	private final EAnalysisToolCategory category;

	/**
	 * If it is an internal tool. That is, it is supported by Melnevo itself and not part of the import process.
	 */
	private final boolean internal;

	/**
	 * The URL on which information of the tool may be obtained.
	 */
	private final String url;

	/**
	 * Whether this is enabled by default for all supported technologies.
	 */
	private final boolean enabledByDefault;

	/**
	 * The languages the tool supports. This is used for filtering the list of all supported tools based on what
	 * languages a project uses
	 */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Private Ctor.
	 */
	EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		// Tools built without an explicit flag are enabled by default exactly when they are
		// internal. For example, STYLECOP (internal true) is on by default, while FINDBUGS
		// (internal false) is off.
		this(readableName, category, internal, url, internal, supportedLanguages);
	}

	/**
	 * Private Ctor.
	 */
	EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault, ELanguage... supportedLanguages) {
		this.readableName = readableName;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// Languages are stored in an EnumSet, so duplicates collapse and iteration follows
		// ELanguage declaration order. An empty varargs list leaves the tool supporting no
		// language, so the language filters never return it.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Getter */
	public String getReadableName() {
		return readableName;
	}

	/** Getter */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the {@link EAnalysisToolCategory} of this tool.
	 */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/**
	 * @return whether this tool is a Melnevo-internal analysis.
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * If this tool is available. This can depend on feature toggles.
	 */
	public boolean isAvailable() {
		// The default is always available. Only constants that override this method depend on
		// feature toggles.
		return true;
	}

	/**
	 * Returns true if this tool is available and supports one of the provided languages.
	 */
	public boolean isAvailableAndSupportsOneOf(Collection<ELanguage> languages) {
		// Availability is checked first, so a tool hidden by a toggle never matches, whatever its
		// languages.
		if (!isAvailable()) {
			return false;
		}
		// An empty collection of languages yields false.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all tools that both are available and support the provided language.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// The language must not be null. EnumSet.of rejects a null element with a
		// NullPointerException.
		return getAllToolsFor(EnumSet.of(language));
	}

	/**
	 * Returns all tools that both are available and support one of the provided languages.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(Set<ELanguage> languages) {
		// An EnumSet collapses tools that match several of the given languages into one entry and
		// orders them by declaration. An empty language set yields an empty result.
		EnumSet<EAnalysisTool> result = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : values()) {
			for (ELanguage language : languages) {
				// Each language is tested on its own through a one-element set. The result is the
				// same as passing the whole set once, because a tool matches if it supports any of
				// the languages.
				if (tool.isAvailableAndSupportsOneOf(CollectionUtils.asHashSet(language))) {
					result.add(tool);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a set of all languages that are supported by that tool.
	 */
	public UnmodifiableSet<ELanguage> getSupportedLanguages() {
		// The returned set is read-only. Changing it requires changing the constructor arguments
		// of the constant.
		return CollectionUtils.asUnmodifiable(supportedLanguages);
	}

	/**
	 * Returns whether this analysis tool is enabled by default for all supported languages.
	 */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	/**
	 * Finds a tool by readable name (case-insensitive), or returns null.
	 */
	public static EAnalysisTool fromName(String name) {
		// The first match in declaration order wins. A null name matches nothing, because
		// equalsIgnoreCase returns false for null, so the method then returns null.
		for (EAnalysisTool analysisTool : values()) {
			if (analysisTool.readableName.equalsIgnoreCase(name)) {
				return analysisTool;
			}
		}

		return null;
	}

	/**
	 * Returns all non-internal tools plus Melnevo itself.
	 */
	public static Set<EAnalysisTool> getAlwaysAvailableTools() {
		// This filter looks only at the internal flag, not at isAvailable(). For example,
		// MELNEVO is kept although it is internal, CPPCHECK_INTERNAL and SONAR_LINT are dropped
		// because they are internal, and FINDBUGS is kept because it is not. The result is a
		// general Set, not an EnumSet, so its iteration order is unspecified.
		return EnumSet.allOf(EAnalysisTool.class).stream()
				.filter(tool -> !tool.isInternal() || (tool == MELNEVO))
				.collect(Collectors.toSet());
	}

}
