package com.melnevo.core.analysis.configuration.model;

import com.melnevo.commons.docs.MelnevoDocsReference;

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
 * Enum of supported analysis tools and their properties.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAnalysisTool {

	/**
	 * MELNEVO and the custom findings and metrics entries pass every ELanguage, so they match
	 * any project language that isn't filtered out by isAvailable.
	 */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "http://www.melnevo.com/", ELanguage.values()),
	FINDBUGS("Findbugs/Spotbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://findbugs.sourceforge.net/", ELanguage.JAVA),

	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/DotNetAnalyzers/StyleCopAnalyzers",
			ELanguage.CS),
	/**
	 * This entry is internal but passes false explicitly, so it stays off by default and is also
	 * hidden unless its feature toggle or dev mode is on.
	 */
	RAEX("RAËX – Roslyn Analyzer Executor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/cqse/raex", false, ELanguage.CS) {

		/**
		 * RAEX is only available when the RAEX toggle or the dev mode toggle is enabled.
		 */
		@Override
		public boolean isAvailable() {
			return EFeatureToggle.ENABLE_RAEX.isEnabled() || EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
		}

	},

	CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx", ELanguage.CS),
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", ELanguage.CS, ELanguage.VB),
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.spcaf.com/analyzers/spcop/",
			ELanguage.XML),
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/",
			ELanguage.CPP, ELanguage.C),
	/**
	 * The explicit false keeps this internal tool off by default, while the shorter constructor
	 * would have turned it on.
	 */
	CLANG_TIDY("Clang-Tidy", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://clang.llvm.org/extra/clang-tidy/", false,
			ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP),
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.gimpel.com/html/pcl.htm",
			false, ELanguage.CPP, ELanguage.C),
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "https://pylint.pycqa.org/",
			ELanguage.PYTHON),
	/**
	 * Here an external tool is switched on by default, which is the reverse of what the shorter
	 * constructor would derive from the internal flag.
	 */
	CODE_INSPECTOR("Code Inspector", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm", true, ELanguage.ABAP),
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/", ELanguage.JAVA,
			ELanguage.GROOVY, ELanguage.KOTLIN),
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://cobertura.github.io/cobertura/",
			ELanguage.JAVA, ELanguage.CPP, ELanguage.C, ELanguage.CS),
	OPEN_COVER("OpenCover", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://github.com/OpenCover/opencover",
			ELanguage.CS),
	CLOVER("Clover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.atlassian.com/de/software/clover",
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.PHP),
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://gcc.gnu.org/onlinedocs/gcc/Gcov.html",
			ELanguage.CPP, ELanguage.C),
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://ltp.sourceforge.net/coverage/lcov.php",
			ELanguage.JAVASCRIPT, ELanguage.CPP, ELanguage.C),
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage",
			ELanguage.PYTHON),
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/",
			ELanguage.CS, ELanguage.CPP, ELanguage.C, ELanguage.VB),
	DOT_COVER("dotCover", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://www.jetbrains.com/dotcover/",
			ELanguage.CS),
	XR_BABOON("XR.Baboon", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://github.com/inorton/XR.Baboon",
			ELanguage.CS),
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.testwell.fi/ctcdesc.html",
			ELanguage.CPP, ELanguage.C),
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com",
			ELanguage.CPP, ELanguage.C),
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	KUBE_SCORE("kube-score", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://kube-score.com/", false, ELanguage.KUBERNETES),

	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://eslint.org/", false, ELanguage.JAVASCRIPT),
	ABAPLINT("ABAPLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/abaplint/abaplint", false, ELanguage.ABAP),

	/**
	 * Custom external findings.
	 */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			MelnevoDocsReference.getDocsUrl("reference/ui/project/external-findings-descriptions"),
			ELanguage.values()),
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://github.com/dotnet/roslyn",
			ELanguage.CS, ELanguage.VB),
	CPPCHECK("Cppcheck Report Uploads", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://cppcheck.sourceforge.net/",
			ELanguage.CPP, ELanguage.C),

	/**
	 * Non-licensed internally executed Cppcheck which runs on CPP/C projects but is disabled by default.
	 */
	CPPCHECK_INTERNAL("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://cppcheck.sourceforge.net/",
			false, ELanguage.CPP, ELanguage.C) {
		/**
		 * This tool is only available when Cppcheck Premium is not licensed.
		 */
		@Override
		public boolean isAvailable() {
			// CPPCHECK_INTERNAL and CPPCHECK_PREMIUM read the same toggle with opposite results,
			// so exactly one of the two is available at any time.
			return !EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
		}

	},

	/**
	 * Licensed internally executed Cppcheck, which runs on CPP/C projects but is disabled by default. It is only
	 * available when the Melnevo license includes Cppcheck Premium.
	 */
	CPPCHECK_PREMIUM("Cppcheck Premium", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://cppcheck.sourceforge.net/",
			false, ELanguage.CPP, ELanguage.C) {

		// This is the counterpart of CPPCHECK_INTERNAL. It is available only while the premium
		// licence toggle is on.
		@Override
		public boolean isAvailable() {
			return EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
		}

	},

	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			MelnevoDocsReference.getDocsUrl("reference/ui/project/external-metric-descriptions/"),
			ELanguage.values()),
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE",
			ELanguage.PLSQL),
	ASTREE("Absint Astrée", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm",
			ELanguage.CPP, ELanguage.C),

	MODEL_ADVISOR("Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html", ELanguage.SIMULINK),

	/**
	 * SonarLint is internal and explicitly enabled by default, which matches the behaviour of the
	 * shorter constructor.
	 */
	SONAR_LINT("SonarLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://www.sonarlint.org/", true, ELanguage.JAVA, ELanguage.KOTLIN,
			ELanguage.PHP, ELanguage.CS, ELanguage.JAVASCRIPT),

	PARASOFT_CPP_TEST("Parasoft C/C++test", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.parasoft.com/products/ctest",
			ELanguage.CPP, ELanguage.C),
	
	MYPY("Mypy", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://mypy-lang.org/",
			ELanguage.PYTHON),

	JQASSISTANT("jQAssistant", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false, "https://jqassistant.org/",
			ELanguage.JAVA, ELanguage.JAVASCRIPT),
	
	SWIFT_LINT("SwiftLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/realm/SwiftLint",
			false, ELanguage.SWIFT),
	
	SEMGREP("Gitlab SAST/Semgrep", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://semgrep.dev",
			false, ELanguage.C, ELanguage.CPP, ELanguage.CS, ELanguage.GO, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.PYTHON, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP),
	
	POWERSHELL_SCRIPT_ANALYZER("PowerShellScriptAnalyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/PowerShell/PSScriptAnalyzer", ELanguage.POWERSHELL),
	
	SECURITY_CODE_SCAN("Security Code Scan", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/dotnetarium/DotnetariumSCS", ELanguage.CS),

	FLAKE8("Flake8", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://flake8.pycqa.org",
			ELanguage.PYTHON),
	BANDIT("Bandit", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://bandit.readthedocs.io/",
			ELanguage.PYTHON),
	
	DART_LINT("Dart Linter", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/dart-lang/linter", ELanguage.DART),

	/**
	 * The URL is stored exactly as written, including its leading space.
	 */
	GOLANG_CI_LINT("Golangci-lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			" https://golangci-lint.run", true, ELanguage.GO),
	
	PHPSTAN("PHPStan", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://phpstan.org/", ELanguage.PHP),
	/**
	 * Both the index and backups hold these constants, so renaming or removing one can break
	 * stored data.
	 */
	;


	/**
	 * Set of the analysis tools for custom findings.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(ROSLYN, PARASOFT_CPP_TEST, CUSTOM);

	/**
	 * The tool's human readable name.
	 */
	private final String readableName;

	/**
	 * The category of the tool.
	 */
	private final EAnalysisToolCategory category;

	/**
	 * Determines if this is an internal tool.
	 */
	private final boolean internal;

	/**
	 * The supported programming languages.
	 */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * The web site for this tool, which offers more information for the user.
	 */
	private final String url;

	/**
	 * If true, this tool will be initially enabled for all projects for which is available.
	 */
	private final boolean enabledByDefault;

	/**
	 * Constructor.
	 */
	EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		// Without an explicit flag, an internal tool is enabled by default and an external one is
		// not, so constructors with no flag tie the default to the internal flag.
		this(readableName, category, internal, url, internal, supportedLanguages);
	}

	/**
	 * Constructor.
	 */
	EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault, ELanguage... supportedLanguages) {
		this.readableName = readableName;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// Languages go into an EnumSet that starts empty, so duplicates collapse and iteration
		// follows ELanguage declaration order. With no language arguments the tool supports
		// nothing and no language lookup ever returns it.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/**
	 * Returns the human readable name.
	 */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the url. */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the category of the tool.
	 */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/**
	 * Returns {@code true} if this is an internal tool.
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Returns whether this tool is available. Tools may override this, e.g. to depend on an {@link EFeatureToggle}.
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Returns true if this tool is available (see {@link #isAvailable()}) and one of the given languages is among the
	 * ones supported.
	 */
	public boolean isAvailableAndSupportsOneOf(Collection<ELanguage> languages) {
		// The availability check runs first, so a toggled-off tool never matches, whatever
		// languages it supports. An empty collection of languages gives false.
		if (!isAvailable()) {
			return false;
		}
		for (ELanguage language : languages) {
			if (this.supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the set of available tools for the given {@link ELanguage}.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		return getAllToolsFor(EnumSet.of(language));
	}

	/**
	 * Returns the set of available tools for the given set of {@link ELanguage}s.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(Set<ELanguage> languages) {
		EnumSet<EAnalysisTool> result = EnumSet.noneOf(EAnalysisTool.class);

		// A tool is added once any of the given languages matches, and the EnumSet ignores further
		// adds. With an empty language set the result is empty. For example, {PYTHON} returns
		// PYLINT, COVERAGE_PY, MYPY, FLAKE8, BANDIT, SEMGREP, MELNEVO, CUSTOM and
		// CUSTOM_METRICS.
		for (EAnalysisTool tool : values()) {
			for (ELanguage language : languages) {
				// Each language is wrapped in a one-element set so it can reuse the same
				// availability and support check as the per-tool method.
				if (tool.isAvailableAndSupportsOneOf(CollectionUtils.asHashSet(language))) {
					result.add(tool);
				}

			}

		}

		return result;
	}

	/**
	 * Returns the supported programming languages.
	 */
	public UnmodifiableSet<ELanguage> getSupportedLanguages() {
		// The caller gets a read-only view instead of the mutable backing EnumSet.
		return CollectionUtils.asUnmodifiable(supportedLanguages);
	}

	/**
	 * Returns {@code true} if this tool should be enabled by default on every project for which it is available.
	 */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	/**
	 * Gets the {@link EAnalysisTool} for the given name. Ignores case. Returns {@code null} if no tool exists with the
	 * given name.
	 */
	public static EAnalysisTool fromName(String name) {
		// The lookup compares against the readable name, not the constant name. So "sonarlint"
		// finds SONAR_LINT, but "SONAR_LINT" finds nothing. If two readable names are equal apart
		// from case, the one declared first wins.
		for (EAnalysisTool analysisTool : values()) {
			if (analysisTool.getReadableName().equalsIgnoreCase(name)) {
				return analysisTool;
			}
		}
		return null;
	}

	/**
	 * Returns all tools that are available in every Melnevo installation, i.e. all non-internal tools and Melnevo
	 * itself.
	 */
	public static Set<EAnalysisTool> getAlwaysAvailableTools() {
		// This ignores isAvailable. It filters only on the internal flag, so an external tool
		// whose isAvailable is false would still count as always available, and MELNEVO is the
		// one internal tool let through.
		return EnumSet.allOf(EAnalysisTool.class).stream().filter(t -> !t.isInternal() || t == MELNEVO)
				.collect(Collectors.toSet());
	}
}
