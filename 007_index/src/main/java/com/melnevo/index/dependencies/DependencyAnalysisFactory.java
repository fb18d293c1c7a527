/*
 * Maps a scanner language to the language-specific parts of dependency analysis: a type extractor,
 * a dependency extractor, a variable-write strategy and a file-dependency filtering strategy. Each
 * switch-based create method builds a new object per call, and languages without their own case
 * fall back to a default (a fake type extractor, an empty dependency extractor, or an accept-all
 * filter). The class also holds the shared set of project module analyzers, which isProjectModule
 * asks whether a path is a project module file. It has only static members and cannot be
 * instantiated.
 */
package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.abap.AbapDependencyExtractor;
import com.melnevo.index.dependencies.abap.AbapTypeExtractor;
import com.melnevo.index.dependencies.abap.cds.AbapCdsDependencyExtractor;
import com.melnevo.index.dependencies.abap.cds.AbapCdsTypeExtractor;
import com.melnevo.index.dependencies.abap.ddic.AbapDdicDependencyExtractor;
import com.melnevo.index.dependencies.abap.ddic.AbapDdicTypeExtractor;
import com.melnevo.index.dependencies.cpp.CppDependencyExtractor;
import com.melnevo.index.dependencies.cpp.CppTypeExtractor;
import com.melnevo.index.dependencies.cs.CsDependencyExtractor;
import com.melnevo.index.dependencies.cs.CsTypeExtractor;
import com.melnevo.index.dependencies.cs.VisualStudioProjectModuleAnalyzer;
import com.melnevo.index.dependencies.dart.DartDependencyExtractor;
import com.melnevo.index.dependencies.gosu.GosuDependencyExtractor;
import com.melnevo.index.dependencies.hana_view.HanaViewDependencyExtractor;
import com.melnevo.index.dependencies.hana_view.HanaViewTypeExtractor;
import com.melnevo.index.dependencies.iec.StructuredTextDependencyExtractor;
import com.melnevo.index.dependencies.iec.StructuredTextTypeExtractor;
import com.melnevo.index.dependencies.iec.StructuredTextVariableWriteDependencyStrategy;
import com.melnevo.index.dependencies.java.JavaDependencyExtractor;
import com.melnevo.index.dependencies.java.JvmTypeExtractor;
import com.melnevo.index.dependencies.javascript.JavascriptDependencyExtractor;
import com.melnevo.index.dependencies.javascript.JavascriptTypeExtractor;
import com.melnevo.index.dependencies.kotlin.KotlinDependencyExtractor;
import com.melnevo.index.dependencies.matlab.MatlabDependencyExtractor;
import com.melnevo.index.dependencies.matlab.MatlabTypeExtractor;
import com.melnevo.index.dependencies.php.PhpDependencyExtractor;
import com.melnevo.index.dependencies.php.PhpTypeExtractor;
import com.melnevo.index.dependencies.python.PythonDependencyExtractor;
import com.melnevo.index.dependencies.python.PythonTypeExtractor;
import com.melnevo.index.dependencies.simulink.SimulinkDependencyExtractor;
import com.melnevo.index.dependencies.simulink.SimulinkTypeExtractor;
import com.melnevo.index.dependencies.swift.ObjectiveCTypeExtractor;
import com.melnevo.index.dependencies.swift.SwiftTypeExtractor;
import com.melnevo.index.resource.TokenElementIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Static factory for all language specific classes. */
public class DependencyAnalysisFactory {

	/**
	 * Built once at class load and handed out as is by getProjectModuleAnalyzers; being
	 * unmodifiable, callers cannot change the set that isProjectModule iterates. It currently
	 * holds a single Visual Studio analyzer.
	 */
	private static final UnmodifiableSet<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = CollectionUtils
			.asUnmodifiableHashSet(new IProjectModuleAnalyzer[] { new VisualStudioProjectModuleAnalyzer() });

	private DependencyAnalysisFactory() {
		// Private constructor to prevent instantiation
	}

	/**
	 * The content index is passed only to the C/C++ and Python type extractors; the other
	 * extractors are built without it. Gosu, Java and Kotlin share one JVM type extractor here,
	 * although createDependencyExtractor gives each of them its own dependency extractor.
	 */
	public static ITypeExtractor createTypeExtractor(ELanguage language, TokenElementIndex contentIndex) {
		return switch (language) {
			case GOSU, JAVA, KOTLIN -> new JvmTypeExtractor();
			case CS -> new CsTypeExtractor();
			case ABAP -> new AbapTypeExtractor();
			case ABAP_DDIC -> new AbapDdicTypeExtractor();
			case ABAP_CDS -> new AbapCdsTypeExtractor();
			case CPP, C -> new CppTypeExtractor(contentIndex);
			case JAVASCRIPT -> new JavascriptTypeExtractor();
			case MATLAB -> new MatlabTypeExtractor();
			case PHP -> new PhpTypeExtractor();
			case HANA_VIEW -> new HanaViewTypeExtractor();
			case IEC61131 -> new StructuredTextTypeExtractor();
			case PYTHON -> new PythonTypeExtractor(contentIndex);
			case SIMULINK -> new SimulinkTypeExtractor();
			case OBJECTIVE_C, OBJECTIVE_CPP -> new ObjectiveCTypeExtractor();
			case SWIFT -> new SwiftTypeExtractor();

			// Also reached for languages that do have a dependency extractor but no case here,
			// such as DART.
			default -> new FakeTypeExtractor();
		};
	}

	/**
	 * Unlike createTypeExtractor, this needs no content index, and unhandled languages yield an
	 * extractor of the empty kind rather than a fake one.
	 */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language) {
		return switch (language) {
			case GOSU -> new GosuDependencyExtractor();
			case JAVA -> new JavaDependencyExtractor();
			case KOTLIN -> new KotlinDependencyExtractor();
			case CS -> new CsDependencyExtractor();
			case ABAP -> new AbapDependencyExtractor();
			case ABAP_DDIC -> new AbapDdicDependencyExtractor();
			case ABAP_CDS -> new AbapCdsDependencyExtractor();
			case CPP, C -> new CppDependencyExtractor();
			case JAVASCRIPT -> new JavascriptDependencyExtractor();
			case MATLAB -> new MatlabDependencyExtractor();
			case PHP -> new PhpDependencyExtractor();
			case HANA_VIEW -> new HanaViewDependencyExtractor();
			case IEC61131 -> new StructuredTextDependencyExtractor();
			case PYTHON -> new PythonDependencyExtractor();
			// If this feature toggle is enabled, the Simulink dependency extractor is not used
			case SIMULINK -> {
				// The toggle is read on every call, so switching it changes the extractor returned
				// by later calls without restarting.
				if (EFeatureToggle.DISABLE_SIMULINK_DEPENDENCY_EXTRACTION.isEnabled()) {
					yield new EmptyDependencyExtractor();
				}
				yield new SimulinkDependencyExtractor();
			}
			case DART -> new DartDependencyExtractor();
			default -> new EmptyDependencyExtractor();
		};
	}

	public static IVariableWriteDependencyStrategy createVariableWriteDependencyStrategy(
			ELanguage language
	) {
		// Only IEC 61131 Structured Text gets a real strategy; every other language receives the
		// shared NOP constant instead of a new object.
		if (language == ELanguage.IEC61131) {
			return new StructuredTextVariableWriteDependencyStrategy();
		}
		return IVariableWriteDependencyStrategy.NOP;
	}

	/**
	 * C, C++ and Java narrow file dependencies by nearest neighbour and C# by project module;
	 * every other language gets the accept-all strategy, which returns the given dependency
	 * collection unchanged.
	 */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		return switch (language) {
			case CPP, JAVA, C -> new NearestNeighborFileDependencyFilteringStrategy();
			case CS -> new ProjectModuleAwareFileDependencyFilteringStrategy();
			default -> new AcceptAllFileDependencyFilteringStrategy();
		};
	}

	public static Set<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		return PROJECT_MODULE_ANALYZERS;
	}

	/**
	 * Wraps the single path in a one-element key set and lets each analyzer filter it; the path
	 * counts as a project module if at least one analyzer keeps it. With an empty analyzer set the
	 * result would be false.
	 */
	public static boolean isProjectModule(String uniformPath) {
		Set<String> keys = new HashSet<>(Arrays.asList(uniformPath));
		Set<String> filteredKeys = new HashSet<>();
		Set<IProjectModuleAnalyzer> analyzers = getProjectModuleAnalyzers();

		for (IProjectModuleAnalyzer analyzer : analyzers) {
			// An analyzer matches this file if the intersection with its keys is non-empty
			List<String> filterResult = analyzer.filterKeys(keys);
			filteredKeys.addAll(filterResult);
		}
		// Keys kept by several analyzers collapse in the set, so only emptiness matters, not how
		// many analyzers matched.
		return !filteredKeys.isEmpty();
	}
}
