package com.melnevo.index.resource.preprocessor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A project index recording the preprocessor-related inputs that influenced preprocessing of C/C++ code files for a
 * certain (code scope, language) combination.
 */
@Index(name = CppCodeScopePreprocessorInputsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class CppCodeScopePreprocessorInputsIndex implements IProjectIndex {

	public static final String INDEX_NAME = "cpp-code-scope-preprocessor-inputs";

	// Keys are "scopeName/LANGUAGE", so one code scope stores separate inputs for C and C++.
	private static final String KEY_SEPARATOR = "/";

	private final ValueIndex<CppCodeScopePreprocessorInputs> delegate;

	public CppCodeScopePreprocessorInputsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	public @Nullable CppCodeScopePreprocessorInputs getInputs(CodeScopeName codeScopeName, ELanguage language)
			throws StorageException {
		// Null when nothing was stored for this scope and language.
		return delegate.getValue(encodeKey(codeScopeName, language));
	}

	public void setInputs(CodeScopeName codeScopeName, ELanguage language, CppCodeScopePreprocessorInputs inputs)
			throws StorageException {
		delegate.setValue(encodeKey(codeScopeName, language), inputs);
	}

	private static String encodeKey(CodeScopeName codeScopeName, ELanguage language) {
		return codeScopeName.name() + KEY_SEPARATOR + language.name();
	}

	/**
	 * Preprocessor-related inputs recorded for a (code scope, language) pair.
	 *
	 * @param profileUserDefines         the user defines of the embedded analysis profile (the user section of the
	 *                                   prepend text).
	 * @param profileTargetTripleDefines the defines of the profile's target triple (the platform section of the
	 *                                   prepend text).
	 * @param systemIncludePaths         the source-independent system include search path entries.
	 * @param prependTextIsPathDependent whether the code scope's profile prepend text is path-dependent. When
	 *                                   {@code true}, the effective defines must be supplied as an override.
	 */
	@IndexValueClass
	public record CppCodeScopePreprocessorInputs(
			@JsonProperty("profileUserDefines") List<MacroDefinition> profileUserDefines,
			@JsonProperty("profileTargetTripleDefines") List<MacroDefinition> profileTargetTripleDefines,
			@JsonProperty("systemIncludePaths") List<IncludeSearchPathEntry> systemIncludePaths,
			@JsonProperty("prependTextIsPathDependent") boolean prependTextIsPathDependent) implements Serializable {

		/**
		 * Changing the record's fields without bumping this breaks reading values serialized
		 * before.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The effective target triple defines of the code scope's prepend text. On a path-dependent project the
		 * override must be present and an empty list is returned; otherwise the recorded target triple defines are
		 * returned.
		 */
		public List<MacroDefinition> effectiveProfileTargetTripleDefines(
				@Nullable List<MacroDefinition> pathDependentDefinesOverride) {
			// In path-dependent mode all defines arrive through the override of the user defines,
			// so the target triple part is empty to avoid applying platform defines twice. The
			// override is still checked here.
			if (prependTextIsPathDependent) {
				requireOverride(pathDependentDefinesOverride);
				return List.of();
			}
			return profileTargetTripleDefines;
		}

		/**
		 * The effective user defines of the code scope's prepend text. On a path-dependent project the given override
		 * is returned (and must be present); otherwise the recorded user defines are returned.
		 */
		public List<MacroDefinition> effectiveProfileUserDefines(
				@Nullable List<MacroDefinition> pathDependentDefinesOverride) {
			if (prependTextIsPathDependent) {
				// The override replaces the recorded user defines entirely; it is not merged with
				// them.
				return requireOverride(pathDependentDefinesOverride);
			}
			return profileUserDefines;
		}

		/**
		 * The include search path entries of the code scope: first the paths of the given compilation command, if any,
		 * followed by the source-independent system paths.
		 */
		public List<IncludeSearchPathEntry> includeSearchPathEntries(@Nullable CompilationCommand compilationCommand) {
			List<IncludeSearchPathEntry> compileCommandPaths = compileCommandIncludePathEntries(compilationCommand);
			// Compile command paths come first so they are searched before the system paths;
			// duplicates are kept.
			List<IncludeSearchPathEntry> entries = new ArrayList<>(compileCommandPaths.size() + systemIncludePaths.size());
			entries.addAll(compileCommandPaths);
			entries.addAll(systemIncludePaths);
			return entries;
		}

		private static List<IncludeSearchPathEntry> compileCommandIncludePathEntries(
				@Nullable CompilationCommand compilationCommand) {
			if (compilationCommand == null) {
				return List.of();
			}
			return compilationCommand.getIncludePathDetail().getIncludeSearchPathEntries();
		}

		private static List<MacroDefinition> requireOverride(
				@Nullable List<MacroDefinition> pathDependentDefinesOverride) {
			// Fails when the scope is path-dependent but the caller did not supply per-path
			// defines.
			CCSMAssert.isNotNull(pathDependentDefinesOverride,
					"path-dependent profile defines override missing while the code scope is marked path-dependent.");
			return pathDependentDefinesOverride;
		}
	}
}
