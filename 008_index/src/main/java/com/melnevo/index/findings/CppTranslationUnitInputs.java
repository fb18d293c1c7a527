package com.melnevo.index.findings;

import com.google.common.collect.Lists;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.IncludeSearchPathUtils;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Resolved translation-unit inputs for one C/C++ source file. Combines the code-scope preprocessor inputs, the
 * file-level {@link CompilationCommand}, the file's own target triple and - when the code-scope prepend text is
 * path-dependent - the path-dependent profile defines matched against the file's own uniform path.
 */
public record CppTranslationUnitInputs(ELanguage language,
                                       CppCodeScopePreprocessorInputs codeScopeInputs,
                                       @Nullable List<MacroDefinition> pathDependentProfileDefinesOverride,
                                       @Nullable CompilationCommand compilationCommand,
                                       @Nullable TargetTripleElementDetail targetTripleDetail) {

	/**
	 * Loads a {@link CppTranslationUnitInputs} per {@link BasicTokenElementInfo}, keyed by uniform path. Elements
	 * whose code scope has no recorded preprocessor inputs, or whose path-dependent profile defines cannot be
	 * resolved for the file's own uniform path, are skipped. The target triples and the file-level
	 * {@link CompilationCommand}s are fetched in bulk for all the elements.
	 */
	public static Map<String, CppTranslationUnitInputs> loadForBasicTokenElements(Collection<BasicTokenElementInfo> elements,
																				  CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex,
																				  CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex,
																				  TokenElementIndex tokenElementIndex,
																				  CompileCommandIndex compileCommandIndex) throws StorageException {
		// Paths follow the iteration order of the elements, so both bulk loaders below see the
		// same list in the same order. Duplicate paths are looked up more than once.
		List<String> uniformPaths = elements.stream().map(BasicTokenElementInfo::getUniformPath).toList();
		// Target triples and compilation commands are loaded for every element up front, including
		// ones that are later skipped for lacking code-scope inputs.
		Map<String, TargetTripleElementDetail> targetTripleByPath = loadTargetTripleDetails(uniformPaths, tokenElementIndex);
		Map<String, CompilationCommand> compilationCommandByPath = loadCompilationCommands(uniformPaths, compileCommandIndex);

		Map<String, CppTranslationUnitInputs> inputsByUniformPath = new HashMap<>();
		for (BasicTokenElementInfo element : elements) {
			// The preprocessor inputs are looked up per code scope and language, so files sharing
			// a scope share the same inputs object.
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			CppCodeScopePreprocessorInputs codeScopeInputs = codeScopeInputsIndex.getInputs(codeScopeName, element.getLanguage());
			// Elements without recorded inputs for their scope produce no entry at all, not an
			// entry with null inputs.
			if (codeScopeInputs == null) {
				continue;
			}
			List<MacroDefinition> pathDependentOverride = null;
			// The override stays null when the prepend text does not depend on the path. A null
			// override therefore means the code-scope inputs apply unchanged.
			if (codeScopeInputs.prependTextIsPathDependent()) {
				// The profile defines are matched against the file's own uniform path.
				pathDependentOverride = pathDependentProfileDefinesIndex.getDefines(element.getUniformPath());
				// A path-dependent scope with no defines for this exact path is skipped rather
				// than falling back to the scope-wide defines.
				if (pathDependentOverride == null) {
					continue;
				}
			}
			// If two elements have the same uniform path, the later one replaces the earlier one.
			// Command and triple may be null when the bulk loads found nothing for the path.
			inputsByUniformPath.put(element.getUniformPath(), new CppTranslationUnitInputs(
					element.getLanguage(), codeScopeInputs, pathDependentOverride,
					compilationCommandByPath.get(element.getUniformPath()),
					targetTripleByPath.get(element.getUniformPath())));
		}
		return inputsByUniformPath;
	}

	/**
	 * Resolves the ordered include search paths for each file, keyed by uniform path.
	 */
	public static Map<String, List<String>> resolveIncludeSearchPathsByUniformPath(Map<String, CppTranslationUnitInputs> inputsByUniformPath) {
		// Collectors.toMap throws on duplicate keys, but keys come from a map and so are distinct.
		// It also throws if any resolved list is null.
		return inputsByUniformPath.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().resolveIncludeSearchPaths()));
	}

	private List<String> resolveIncludeSearchPaths() {
		return IncludeSearchPathUtils.resolveIncludeSearchPaths(buildIncludeSearchPathEntries());
	}

	/**
	 * Builds the ordered include search path entries of this file from the code-scope inputs and the
	 * {@link #compilationCommand}, if any.
	 */
	public List<IncludeSearchPathEntry> buildIncludeSearchPathEntries() {
		// A null compilationCommand is passed through as is; the code-scope inputs decide how it
		// affects the entries.
		return codeScopeInputs.includeSearchPathEntries(compilationCommand);
	}

	/**
	 * Builds the include search path options of this file for external tools, one token per entry, in search order.
	 */
	public List<String> buildExternalToolIncludePathOptions() {
		List<IncludeSearchPathEntry> entries = buildIncludeSearchPathEntries();
		List<String> options = new ArrayList<>(entries.size());
		for (IncludeSearchPathEntry entry : entries) {
			// Each entry becomes one option token via its toString, so the option format is
			// defined by IncludeSearchPathEntry.
			options.add(entry.toString());
		}
		return options;
	}

	private static Map<String, TargetTripleElementDetail> loadTargetTripleDetails(List<String> uniformPaths,
																				 TokenElementIndex tokenElementIndex) throws StorageException {
		Map<String, TargetTripleElementDetail> targetTripleByPath = new HashMap<>();
		// Read the token elements in chunks of 500 paths.
		for (List<String> partition : Lists.partition(uniformPaths, 500)) {
			List<TokenElementInfo> tokenElements = tokenElementIndex.getTokenElements(partition);
			// Paths without a token element come back as null and are dropped. removeIf needs the
			// returned list to be mutable.
			tokenElements.removeIf(Objects::isNull);
			for (TokenElementInfo tokenElement : tokenElements) {
				// Only the first target-triple detail of an element is used; elements without one
				// get no map entry.
				tokenElement.getFirstDetailOfType(TargetTripleElementDetail.class)
						.ifPresent(detail -> targetTripleByPath.put(tokenElement.getUniformPath(), detail));
			}
		}
		return targetTripleByPath;
	}

	private static Map<String, CompilationCommand> loadCompilationCommands(List<String> uniformPaths,
																			CompileCommandIndex compileCommandIndex) throws StorageException {
		Map<String, CompilationCommand> commandsByPath = new HashMap<>();
		// bulk load; the commands correspond positionally to the given paths
		List<CompilationCommand> commands = compileCommandIndex.getCommands(uniformPaths);
		// Relies on the command list having at least as many entries as paths, matched by index. A
		// null entry means no command for that path.
		for (int i = 0; i < uniformPaths.size(); i++) {
			CompilationCommand command = commands.get(i);
			if (command != null) {
				commandsByPath.put(uniformPaths.get(i), command);
			}
		}
		return commandsByPath;
	}
}
