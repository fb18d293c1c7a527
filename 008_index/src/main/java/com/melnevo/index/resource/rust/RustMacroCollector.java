package com.melnevo.index.resource.rust;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustUseImportParser;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroRegistry;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.Nullable;

/**
 * Collects macro definitions from Rust source files by analyzing {@code macro_rules!}, {@code #[macro_use]},
 * {@code #[macro_export]}, {@code use crate::...}, and {@code pub use} statements.
 *
 * <p>Two kinds of scope are populated:
 * <ul>
 *   <li><b>Textual scope</b>: {@code macro_rules!} in the same file and macros from file-based
 *       {@code #[macro_use] mod} declarations</li>
 *   <li><b>Path-based scope</b>: {@code #[macro_export]} macros, {@code use crate::macro} imports and
 *       external crate imports</li>
 * </ul>
 */
class RustMacroCollector {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String MACRO_USE_ATTRIBUTE = "macro_use";

	private final RustModulePathResolver pathResolver;
	private final ConcurrentMap<String, Map<String, RustMacroDefinition>> crateExportedMacrosCache;

	RustMacroCollector(RustModulePathResolver pathResolver,
			ConcurrentMap<String, Map<String, RustMacroDefinition>> crateExportedMacrosCache) {
		this.pathResolver = pathResolver;
		this.crateExportedMacrosCache = crateExportedMacrosCache;
	}

	/**
	 * Collects macro definitions from a file into the registry:
	 * <ul>
	 *   <li><b>Textual scope</b>: {@code macro_rules!} in the same file and macros from file-based
	 *       {@code #[macro_use] mod} declarations</li>
	 *   <li><b>Path-based scope</b>: {@code #[macro_export]} macros, {@code use crate::macro} imports and
	 *       external crate imports</li>
	 *   <li><b>Prelude</b>: macros from {@code #[macro_use] extern crate}, if a crate paths index is available</li>
	 * </ul>
	 */
	void collectMacroDefinitions(List<IToken> tokens, String uniformPath,
			RustMacroRegistry registry, List<PreprocessorTokenReplacement> cfgReplacements) {
		// Track modules being processed to detect circular #[macro_use] chains
		Set<String> processedModules = new HashSet<>();
		// The root file is marked processed up front so a #[macro_use] mod chain that leads back
		// to it is not re-read and its macros are not injected twice.
		processedModules.add(uniformPath);

		// Textual scope runs before path-based scope and both share processedModules, so a module
		// already loaded through #[macro_use] is skipped by the exported-only walk rather than
		// registered a second time.
		collectTextualScopeMacros(tokens, uniformPath, registry, cfgReplacements, processedModules);
		collectPathBasedScopeMacros(tokens, uniformPath, registry, cfgReplacements, processedModules);

		// Prelude macros come last and only when a crate paths index exists; external crate
		// lookups depend on that index.
		if (pathResolver.getCratePathsIndex() != null) {
			collectPreludeMacros(tokens, registry, cfgReplacements);
		}
	}

	/**
	 * Collects macros that take effect via textual scope (definition order).
	 * Handles: {@code macro_rules!} statements and {@code #[macro_use] mod} declarations.
	 *
	 * <p>Macros defined inside inline {@code mod} blocks are only registered at file scope if they are
	 * {@code #[macro_export]} or all enclosing inline modules are {@code #[macro_use]}.
	 */
	private void collectTextualScopeMacros(List<IToken> tokens, String uniformPath,
			RustMacroRegistry registry, List<PreprocessorTokenReplacement> cfgReplacements,
			Set<String> processedModules) {
		Deque<InlineModuleContext> inlineModuleStack = new ArrayDeque<>();
		int braceDepth = 0;

		for (int i = 0; i < tokens.size(); i++) {
			// Tokens inside ranges replaced by #[cfg] evaluation are jumped over, so macros and
			// mods in disabled code never reach the registry. The jump may land past the end,
			// hence the bound check.
			int effectiveI = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (effectiveI >= tokens.size()) break;
			i = effectiveI;

			ETokenType type = tokens.get(i).getType();

			if (type == ETokenType.LBRACE) {
				braceDepth++;
			} else if (type == ETokenType.RBRACE) {
				braceDepth--;
				// An inline module context is popped only when the closing brace returns to the
				// depth recorded before its opening brace. For example, a mod opened at depth 1
				// pushes depth 1, its brace raises depth to 2, and the matching brace brings it
				// back to 1 and pops it.
				if (!inlineModuleStack.isEmpty() && inlineModuleStack.peek().braceDepth() == braceDepth) {
					inlineModuleStack.pop();
				}
			} else if (type == ETokenType.MODULE) {
				// The returned index is the mod keyword itself, so the loop still sees the
				// module's opening brace on the next step and counts it in braceDepth.
				i = processModForTextualScope(tokens, i, braceDepth, uniformPath, registry,
						processedModules, inlineModuleStack);
			} else if (type == ETokenType.MACRO_RULES) {
				RustMacroDefinition definition = RustMacroDefinition.parse(tokens, i, uniformPath);
				if (definition != null && shouldRegisterAtFileScope(definition, inlineModuleStack)) {
					registry.define(definition);
				}
				// Jumping to one before the definition end lets the loop's increment land on the
				// first token after the macro, so its body braces are never counted in braceDepth.
				int definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i);
				i = definitionEnd - 1;
			}
		}
	}

	/**
	 * Processes a {@code mod} token for textual scope analysis.
	 * For file-based {@code #[macro_use] mod}: loads and injects macros.
	 * For inline {@code mod}: pushes a context for per-module scoping.
	 *
	 * @return the index of the mod keyword (unchanged, caller advances past)
	 */
	private int processModForTextualScope(List<IToken> tokens, int modIndex, int braceDepth,
			String uniformPath, RustMacroRegistry registry, Set<String> processedModules,
			Deque<InlineModuleContext> inlineModuleStack) {
		int nameIndex = findModuleNameIndex(tokens, modIndex);
		// A mod with no following identifier is left untouched and the caller simply moves on to
		// the next token.
		if (nameIndex < 0) return modIndex; // Malformed — stay at current position

		boolean hasMacroUse = hasMacroUseAttribute(tokens, modIndex);
		String customPath = findPathAttribute(tokens, modIndex);
		String moduleName = tokens.get(nameIndex).getText();

		if (isFileBasedModuleDeclaration(tokens, nameIndex)) {
			if (hasMacroUse) {
				RustModuleReference ref = new RustModuleReference(moduleName, hasMacroUse, customPath);
				collectMacrosFromMacroUseMod(uniformPath, ref, registry, processedModules);
			}
		} else {
			// Every inline mod is pushed, with or without #[macro_use], because any enclosing
			// module lacking it hides nested macro_rules! from file scope.
			inlineModuleStack.push(new InlineModuleContext(hasMacroUse, braceDepth));
		}
		return modIndex; // Return the mod index; caller advances
	}

	/**
	 * Determines whether a {@code macro_rules!} should be registered at file scope,
	 * as textual scope is per-module in Rust.
	 *
	 * <p>Returns {@code true} if: file-level (no inline mod enclosing), OR the macro is
	 * {@code #[macro_export]} (always callable by unqualified name), OR
	 * all enclosing modules are {@code #[macro_use]}. Returns {@code false}
	 * if any enclosing inline module lacks {@code #[macro_use]}.
	 */
	private static boolean shouldRegisterAtFileScope(
			RustMacroDefinition definition, Deque<InlineModuleContext> inlineModuleStack) {
		if (inlineModuleStack.isEmpty()) {
			return true; // File-level macro
		}
		// Exported macros bypass the enclosing-module check because they stay reachable by
		// unqualified name whatever module holds them.
		if (definition.isExported()) {
			return true; // #[macro_export] macros are always available by unqualified name
		}
		// Inside inline mod(s): ALL enclosing modules must be #[macro_use]
		for (InlineModuleContext context : inlineModuleStack) {
			if (!context.hasMacroUse()) {
				return false; // This module's scope absorbs the macro
			}
		}
		return true;
	}

	/**
	 * Loads and injects ALL macros from a {@code #[macro_use] mod} declaration.
	 * Recursively transitive (e.g., if module A has {@code #[macro_use] mod B},
	 * module B's macros are also injected).
	 *
	 * <p>Only injects ALL macros transitively via #[macro_use].
	 * Only #[macro_export] macros can be collected from modules without #[macro_use].
	 */
	private void collectMacrosFromMacroUseMod(String currentFilePath, RustModuleReference moduleRef,
			RustMacroRegistry registry, Set<String> processedModules) {
		Optional<String> modulePath = resolveModulePath(currentFilePath, moduleRef);
		if (modulePath.isEmpty()) {
			LOGGER.debug("Could not resolve module '{}' from {}", moduleRef.moduleName(), currentFilePath);
			return;
		}

		// BFS to handle transitive #[macro_use] chains
		Deque<ModuleWorkItem> worklist = new ArrayDeque<>();
		// The directly referenced module is walked with collectAllMacros set to true because it
		// carries #[macro_use]; nested modules inherit that only through their own attribute.
		worklist.add(new ModuleWorkItem(modulePath.get(), true));

		while (!worklist.isEmpty()) {
			ModuleWorkItem item = worklist.poll();

			// The check is repeated at poll time because the same path can be queued twice before
			// its first visit.
			if (processedModules.contains(item.path())) {
				continue;
			}
			processedModules.add(item.path());

			List<IToken> moduleTokens = pathResolver.loadModuleTokens(item.path());
			if (moduleTokens == null) {
				continue;
			}

			// Modules reached without #[macro_use] still contribute their #[macro_export] macros
			// to textual scope here.
			collectMacroDefinitionsFromTokens(item.path(), moduleTokens, registry, item.collectAllMacros());

			// Follow nested file-based module declarations where #[macro_use] propagates
			for (RustModuleReference nestedRef : findFileBasedRustModuleReferences(moduleTokens, List.of())) {
				Optional<String> nestedPath = resolveModulePath(item.path(), nestedRef);
				if (nestedPath.isPresent() && !processedModules.contains(nestedPath.get())) {
					worklist.add(new ModuleWorkItem(nestedPath.get(), nestedRef.hasMacroUse()));
				}
			}
		}
	}

	/**
	 * Collects macros that are accessed via path-based scope from a single source file.
	 *
	 * <p>Handles: {@code #[macro_export]} macros from file-based modules,
	 * {@code use crate::macro} imports, and external crate imports.
	 */
	private void collectPathBasedScopeMacros(List<IToken> tokens, String uniformPath,
			RustMacroRegistry registry, List<PreprocessorTokenReplacement> cfgReplacements,
			Set<String> processedModules) {
		List<RustModuleReference> moduleReferences = findFileBasedRustModuleReferences(tokens, cfgReplacements);

		// Collect #[macro_export] macros from file-based modules WITHOUT #[macro_use]
		collectExportedMacrosFromModules(uniformPath, registry, processedModules, moduleReferences);

		// Collect crate-exported macros for `use crate::` imports
		Map<String, RustMacroDefinition> crateExportedMacros = collectCrateExportedMacros(uniformPath);

		// Handle `use crate::macro` and `use crate::module::macro` imports
		collectMacrosFromUseImports(tokens, uniformPath, registry, cfgReplacements, crateExportedMacros);

		// Handle external crate imports (for cross-crate analysis)
		if (pathResolver.getCratePathsIndex() != null) {
			collectMacrosFromExternalUseImports(tokens, registry, cfgReplacements);
			collectExportedMacrosFromExternCrates(tokens, registry, cfgReplacements);
		}
	}

	/**
	 * Collects (via BFS) #[macro_export] macros from file-based modules that do NOT have #[macro_use].
	 *
	 * <p>Only #[macro_export] macros are added; non-exported macros are NOT collected from modules
	 * without #[macro_use] (they are module-private by default).
	 */
	private void collectExportedMacrosFromModules(String uniformPath, RustMacroRegistry registry,
			Set<String> processedModules, List<RustModuleReference> moduleReferences) {
		Deque<ModuleWorkItem> worklist = new ArrayDeque<>();
		for (RustModuleReference ref : moduleReferences) {
			// #[macro_use] modules are skipped here because the textual pass has already loaded
			// them and added them to processedModules.
			if (ref.hasMacroUse()) {
				continue; // Skip modules WITH #[macro_use] — they are handled via textual scope
			}
			Optional<String> modulePath = resolveModulePath(uniformPath, ref);
			if (modulePath.isPresent()) {
				worklist.add(new ModuleWorkItem(modulePath.get(), false));
			}
		}

		while (!worklist.isEmpty()) {
			ModuleWorkItem item = worklist.poll();
			if (processedModules.contains(item.path())) {
				continue;
			}
			processedModules.add(item.path());

			List<IToken> moduleTokens = pathResolver.loadModuleTokens(item.path());
			if (moduleTokens == null) {
				continue;
			}

			// Only collect #[macro_export] macros, not all macros
			for (int i = 0; i < moduleTokens.size(); i++) {
				// Unlike the root file, loaded module tokens are scanned without cfg replacements.
				if (moduleTokens.get(i).getType() == ETokenType.MACRO_RULES) {
					RustMacroDefinition definition =
							RustMacroDefinition.parse(moduleTokens, i, item.path());
					if (definition != null && definition.isExported()) {
						registry.definePathBased(definition);
					}
					int defEnd = RustMacroDefinition.findDefinitionEnd(moduleTokens, i);
					i = defEnd - 1;
				}
			}

			// Follow nested file-based module declarations
			for (RustModuleReference nestedRef : findFileBasedRustModuleReferences(moduleTokens, List.of())) {
				Optional<String> nestedPath = resolveModulePath(item.path(), nestedRef);
				if (nestedPath.isPresent() && !processedModules.contains(nestedPath.get())) {
					// Nested modules are queued as exported-only even when they carry
					// #[macro_use], since only exported macros pass the filter here anyway.
					worklist.add(new ModuleWorkItem(nestedPath.get(), false));
				}
			}
		}
	}

	/**
	 * Collects all #[macro_export] macros from the crate root and its transitive file-based
	 * module declarations. Results are cached per crate root.
	 */
	private Map<String, RustMacroDefinition> collectCrateExportedMacros(String uniformPath) {
		Optional<String> crateRoot = pathResolver.findCrateRoot(uniformPath);
		if (crateRoot.isEmpty()) {
			return Map.of();
		}
		// The cache is keyed by crate root and shared across calls, so every file in a crate
		// reuses one walk. The walk reads from storage inside computeIfAbsent.
		return crateExportedMacrosCache.computeIfAbsent(crateRoot.get(),
				this::walkCrateForExportedMacros);
	}

	/**
	 * Walks all modules of the crate (transitive file-based {@code mod} declarations)
	 * and collects all #[macro_export] macros. This is used to resolve
	 * {@code use crate::macro_name} imports.
	 */
	private Map<String, RustMacroDefinition> walkCrateForExportedMacros(String crateRoot) {
		Map<String, RustMacroDefinition> exportedMacros = new HashMap<>();
		Deque<String> worklist = new ArrayDeque<>();
		Set<String> visited = new HashSet<>();

		worklist.add(crateRoot);

		while (!worklist.isEmpty()) {
			String modulePath = worklist.poll();
			// The visited set is local to this walk and separate from processedModules, so the
			// crate-wide export map does not depend on what the current file has already loaded.
			if (!visited.add(modulePath)) {
				continue;
			}

			List<IToken> moduleTokens = pathResolver.loadModuleTokens(modulePath);
			if (moduleTokens == null) {
				continue;
			}

			// Collect #[macro_export] macros (first definition wins for duplicate names)
			for (int i = 0; i < moduleTokens.size(); i++) {
				if (moduleTokens.get(i).getType() == ETokenType.MACRO_RULES) {
					RustMacroDefinition definition =
							RustMacroDefinition.parse(moduleTokens, i, modulePath);
					if (definition != null && definition.isExported()) {
						// With putIfAbsent, the breadth-first order decides which definition wins:
						// one closer to the crate root beats a deeper duplicate.
						exportedMacros.putIfAbsent(definition.getName(), definition);
					}
					int defEnd = RustMacroDefinition.findDefinitionEnd(moduleTokens, i);
					i = defEnd - 1;
				}
			}

			// Follow ALL file-based module declarations
			for (RustModuleReference ref : findFileBasedRustModuleReferences(moduleTokens, List.of())) {
				Optional<String> nestedPath = resolveModulePath(modulePath, ref);
				nestedPath.ifPresent(worklist::add);
			}
		}

		return exportedMacros;
	}

	/**
	 * Parses {@code use crate::macro_name}, {@code use crate::module::macro_name}, and
	 * {@code use crate::module::{a, b}} imports and pre-populates the path-based registry.
	 * Handles local path prefixes: {@code crate::}, {@code self::}, and {@code super::}.
	 *
	 * <p>Delegates to {@link RustUseImportParser#findLocalUseImports} for parsing
	 * the use statements, then resolves each import to a macro.
	 */
	private void collectMacrosFromUseImports(List<IToken> tokens, String uniformPath,
			RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements,
			Map<String, RustMacroDefinition> crateExportedMacros) {

		List<RustUseImportParser.UseImport> imports =
				RustUseImportParser.findLocalUseImports(tokens, cfgReplacements);

		for (RustUseImportParser.UseImport useImport : imports) {
			// A glob import is handled through resolveGlobImport and never reaches the single-name
			// path below.
			if ("*".equals(useImport.registeredName())) {
				resolveGlobImport(useImport, uniformPath, registry, crateExportedMacros);
				continue;
			}

			RustMacroDefinition resolved = resolveLocalUseImport(useImport, uniformPath, crateExportedMacros);

			if (resolved == null) {
				continue;
			}

			// Register under the local name (accounting for `as` aliases).
			String registrationName = useImport.registeredName();
			// If the resolved definition's name differs from the alias, register under the alias
			if (!registrationName.equals(resolved.getName())) {
				// An `as` alias is registered under the alias. The original name is not registered
				// by this import.
				resolved = resolved.withName(registrationName);
			}
			registry.definePathBased(resolved);
		}
	}

	/**
	 * Resolves a local {@code use crate::...}, {@code use self::...}, or {@code use super::...}
	 * import to a macro definition. Returns {@code null} if the import cannot be resolved.
	 */
	private @Nullable RustMacroDefinition resolveLocalUseImport(
			RustUseImportParser.UseImport useImport, String uniformPath,
			Map<String, RustMacroDefinition> crateExportedMacros) {

		if ("*".equals(useImport.registeredName())) {
			// Glob imports are handled separately
			return null;
		}

		String macroName = useImport.resolvedMacroName();
		String pathPrefix = useImport.pathPrefix();

		// self:: is resolved from the crate root in the same way as crate::, not relative to the
		// current module.
		if ("crate".equals(pathPrefix) || "self".equals(pathPrefix)) {
			// Both `crate::` and `self::` are resolved from the crate root
			if (useImport.modulePath() != null) {
				return resolveModulePathImport(useImport.modulePath(), macroName, uniformPath,
						crateExportedMacros);
			} else {
				// Direct import from crate root
				return crateExportedMacros.get(macroName);
			}
		} else if ("super".equals(pathPrefix)) {
			// Resolve parent module, then optionally traverse into submodules
			return resolveSuperImport(useImport, uniformPath, crateExportedMacros);
		}

		return null;
	}

	/**
	 * Resolves a glob import {@code use crate::module::*} by finding all macro_rules!
	 * definitions in the target module and registering them in the path-based registry.
	 */
	private void resolveGlobImport(RustUseImportParser.UseImport useImport, String uniformPath,
			RustMacroRegistry registry,
			Map<String, RustMacroDefinition> crateExportedMacros) {
		if (useImport.modulePath() == null) {
			// Glob import from crate root: all exported macros
			for (RustMacroDefinition macro : crateExportedMacros.values()) {
				registry.definePathBased(macro);
			}
			return;
		}

		Optional<String> crateRoot = pathResolver.findCrateRoot(uniformPath);
		if (crateRoot.isEmpty()) {
			return;
		}

		Optional<String> modulePath =
				pathResolver.resolveModulePathFromCrateRoot(crateRoot.get(), useImport.modulePath());
		if (modulePath.isEmpty()) {
			return;
		}

		List<IToken> moduleTokens = pathResolver.loadModuleTokens(modulePath.get());
		if (moduleTokens == null) {
			return;
		}

		// Collect all macro_rules! definitions from the target module
		for (int i = 0; i < moduleTokens.size(); i++) {
			if (moduleTokens.get(i).getType() == ETokenType.MACRO_RULES) {
				RustMacroDefinition definition =
						RustMacroDefinition.parse(moduleTokens, i, modulePath.get());
				if (definition != null) {
					registry.definePathBased(definition);
				}
				int defEnd = RustMacroDefinition.findDefinitionEnd(moduleTokens, i);
				i = defEnd - 1;
			}
		}
	}

	/**
	 * Resolves {@code use super::name} and {@code use super::module::name} imports
	 * by navigating one level up from the current module.
	 */
	private @Nullable RustMacroDefinition resolveSuperImport(RustUseImportParser.UseImport useImport,
			String uniformPath,
			Map<String, RustMacroDefinition> crateExportedMacros) {
		String macroName = useImport.resolvedMacroName();

		// Resolve the parent module path from the current file
		Optional<String> parentModulePath = pathResolver.resolveParentModulePath(uniformPath);
		// When no parent module can be resolved, the crate-wide export map is used instead so that
		// exported macros still resolve.
		if (parentModulePath.isEmpty()) {
			// No parent module found: fall back to crate-exported macros
			return crateExportedMacros.get(macroName);
		}

		String modulePath = useImport.modulePath();
		if (modulePath != null) {
			// super::submodule::name — resolve submodule relative to the parent
			RustMacroDefinition found = resolveInSubmodule(parentModulePath.get(), modulePath, macroName);
			if (found != null) {
				return found;
			}
		}

		// Try parent module (direct import)
		RustMacroDefinition found = resolveInModule(parentModulePath.get(), macroName);
		if (found != null) {
			return found;
		}

		// Fall back to crate-exported macros
		return crateExportedMacros.get(macroName);
	}

	/**
	 * Resolves a macro from a submodule relative to the parent module path.
	 */
	private @Nullable RustMacroDefinition resolveInSubmodule(String parentPath, String modulePath,
			String macroName) {
		Optional<String> targetPath = pathResolver.resolveModulePathFromFile(parentPath, modulePath);
		if (targetPath.isPresent()) {
			return resolveInModule(targetPath.get(), macroName);
		}
		return null;
	}

	/**
	 * Loads a module's tokens and finds a macro_rules! definition by name.
	 */
	private @Nullable RustMacroDefinition resolveInModule(String modulePath, String macroName) {
		List<IToken> tokens = pathResolver.loadModuleTokens(modulePath);
		if (tokens == null) {
			return null;
		}
		return findLocalMacroDefinition(tokens, macroName, modulePath);
	}

	/**
	 * Resolves a {@code use crate::module::submodule::name} import by navigating the
	 * crate module tree. If the target module {@code pub use}s the macro of interest,
	 * follows the re-export to find the ultimate definition.
	 */
	private @Nullable RustMacroDefinition resolveModulePathImport(String modulePath, String macroName,
			String uniformPath,
			Map<String, RustMacroDefinition> crateExportedMacros) {
		Optional<String> crateRoot = pathResolver.findCrateRoot(uniformPath);
		if (crateRoot.isEmpty()) {
			return null;
		}

		// Follow pub use re-export chains with cycle detection
		Set<String> visitedModules = new HashSet<>();
		String currentModulePath = modulePath;
		String currentMacroName = macroName;
		int depth = 0;

		// Re-export hops are capped at 10. The visited set catches exact cycles and the cap bounds
		// long chains; hitting the cap yields null.
		while (depth < 10) { // Safety limit for re-export chain depth
			Optional<String> resolvedPath =
					pathResolver.resolveModulePathFromCrateRoot(crateRoot.get(), currentModulePath);
			// A module path that resolves to an already visited file ends the chain. Returning to
			// the same file means a cycle.
			if (resolvedPath.isEmpty() || !visitedModules.add(resolvedPath.get())) {
				break; // Cycle detected or module not found
			}

			List<IToken> moduleTokens = pathResolver.loadModuleTokens(resolvedPath.get());
			if (moduleTokens == null) {
				break;
			}

			// Check if the target module pub use's the macro we're looking for
			ReexportTarget reexport = findReexportTarget(moduleTokens, currentMacroName);
			if (reexport != null) {
				// A `pub use name;` target has neither a module path nor isCrateRoot set, so it
				// falls through to a direct lookup in the same module.
				if (reexport.modulePath() != null) {
					// Follow the re-export to its source module
					currentModulePath = reexport.modulePath();
					currentMacroName = reexport.macroName();
					depth++;
					continue;
				} else if (reexport.isCrateRoot()) {
					// Re-exported from crate root — check crate-exported macros
					return crateExportedMacros.get(reexport.macroName());
				}
			}

			// Not a re-export — try to find the macro_rules! definition directly
			RustMacroDefinition localMacro =
					findLocalMacroDefinition(moduleTokens, currentMacroName, resolvedPath.get());
			if (localMacro != null) {
				return localMacro;
			}

			// Not found as local def or re-export — stop searching
			break;
		}

		return null;
	}

	/**
	 * Represents a {@code pub use} re-export target: either a crate-root re-export
	 * ({@code pub use crate::name;} with no intermediate module path) or a module
	 * re-export ({@code pub use crate::module::name;} or
	 * {@code pub use crate::module::path::name;}).
	 *
	 * @param modulePath  the {@code ::}-separated module path (e.g. {@code "find_export"}),
	 *                    or {@code null} for crate-root re-exports
	 * @param macroName   the macro name being re-exported
	 * @param isCrateRoot {@code true} if {@code pub use crate::name} with no module path
	 */
	private record ReexportTarget(@Nullable String modulePath, String macroName, boolean isCrateRoot) {
	}

	/**
	 * Finds a {@code pub use} re-export of a macro in a module's token stream.
	 * Returns the re-export target if the module contains {@code pub use crate::path::name;},
	 * {@code pub(crate) use crate::path::name;} or {@code pub use name;} with the given macro name.
	 */
	private static @Nullable ReexportTarget findReexportTarget(List<IToken> tokens,
			String macroName) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.PUB) {
				continue;
			}
			// Skipping comments is needed because they are present in the token stream between
			// keywords.
			int afterPub = skipComments(tokens, i + 1);
			// Skip visibility qualifier: pub(crate), pub(super), pub(in ...)
			if (afterPub < tokens.size() && tokens.get(afterPub).getType() == ETokenType.LPAREN) {
				// Only the first token inside the parentheses is passed in; the matching closer is
				// searched from there. If none is found, afterPub stays on the parenthesis and the
				// USE check fails.
				int closeParen = TokenStreamUtils.findMatchingClosingToken(
						tokens, afterPub + 1, ETokenType.LPAREN, ETokenType.RPAREN);
				if (closeParen != -1) {
					afterPub = skipComments(tokens, closeParen + 1);
				}
			}
			if (afterPub < tokens.size()
					&& tokens.get(afterPub).getType() == ETokenType.USE) {
				int pathStart = skipComments(tokens, afterPub + 1);
				if (pathStart < tokens.size()) {
					// A crate:: path whose last segment differs from the name falls through to the
					// bare-name check, which then fails on the CRATE token.
					if (tokens.get(pathStart).getType() == ETokenType.CRATE) {
						ReexportTarget target = parseReexportPath(tokens, pathStart, macroName);
						if (target != null) {
							return target;
						}
					}
					// Handle `pub use name;` — alias to macro in scope
					if (tokens.get(pathStart).getType() == ETokenType.IDENTIFIER
							&& tokens.get(pathStart).getText().equals(macroName)) {
						int afterName = skipComments(tokens, pathStart + 1);
						if (afterName < tokens.size()
								&& tokens.get(afterName).getType() == ETokenType.SEMICOLON) {
							return new ReexportTarget(null, macroName, false);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Parses a {@code crate::path::to::name} path from a use statement starting at
	 * the {@code crate} token. Returns a {@link ReexportTarget} if the final segment
	 * matches {@code macroName}, {@code null} otherwise.
	 */
	private static @Nullable ReexportTarget parseReexportPath(List<IToken> tokens,
			int crateIndex, String macroName) {
		List<String> segments = new ArrayList<>();
		int segmentIndex;
		// Segments are gathered while each "::" is followed by an identifier. A brace group or
		// glob ends the loop, so `crate::m::{a}` yields only "m" and does not match.
		for (int i = skipComments(tokens, crateIndex + 1); i < tokens.size()
				&& tokens.get(i).getType() == ETokenType.SCOPE; i = skipComments(tokens, segmentIndex + 1)) {
			segmentIndex = skipComments(tokens, i + 1);
			if (segmentIndex >= tokens.size()
					|| tokens.get(segmentIndex).getType() != ETokenType.IDENTIFIER) {
				break;
			}
			segments.add(tokens.get(segmentIndex).getText());
		}
		if (segments.isEmpty()) {
			return null;
		}
		// The last segment must be the macro name for `pub use crate::path::name;`
		String lastSegment = segments.get(segments.size() - 1);
		if (!lastSegment.equals(macroName)) {
			return null;
		}
		if (segments.size() == 1) {
			// `pub use crate::name;` — re-export from crate root (single segment = macro name)
			return new ReexportTarget(null, macroName, true);
		}
		// `pub use crate::module::name;` — re-export from a module path
		String modulePathStr = String.join("::", segments.subList(0, segments.size() - 1));
		return new ReexportTarget(modulePathStr, macroName, false);
	}

	/**
	 * Finds a {@code macro_rules! macroName} definition in a module's token stream.
	 */
	private static @Nullable RustMacroDefinition findLocalMacroDefinition(List<IToken> tokens,
			String macroName, String modulePath) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.MACRO_RULES) {
				RustMacroDefinition definition =
						RustMacroDefinition.parse(tokens, i, modulePath);
				if (definition != null && definition.getName().equals(macroName)) {
					return definition;
				}
				int defEnd = RustMacroDefinition.findDefinitionEnd(tokens, i);
				i = defEnd - 1;
			}
		}
		return null;
	}

	/**
	 * Processes {@code use crate_name::...} imports from external crates.
	 * Only resolves the crate name to locate its exported macros; does NOT follow
	 * module path segments within the crate.
	 */
	private void collectMacrosFromExternalUseImports(List<IToken> tokens, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		Set<String> processedCrates = new HashSet<>();

		for (int i = 0; i < tokens.size(); i++) {
			int effectiveI = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (effectiveI >= tokens.size()) break;
			i = effectiveI;

			if (tokens.get(i).getType() == ETokenType.USE) {
				ExternCrateReference ref = tryParseUseCrateImport(tokens, i);
				if (ref != null) {
					loadExportedMacrosFromExternalCrate(
							ref.crateName(), null, processedCrates, registry);
				}
			}
		}
	}

	/**
	 * Processes {@code extern crate name} and {@code extern crate name as alias} declarations
	 * without {@code #[macro_use]}.
	 * Only {@code #[macro_export]} macros are added to the path-based registry.
	 */
	private void collectExportedMacrosFromExternCrates(List<IToken> tokens, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		Set<String> processedCrates = new HashSet<>();

		for (int i = 0; i < tokens.size(); i++) {
			int effectiveI = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (effectiveI >= tokens.size()) break;
			i = effectiveI;

			if (tokens.get(i).getType() == ETokenType.EXTERN) {
				ExternCrateReference ref = tryParseExternCrate(tokens, i);
				if (ref != null && !ref.hasMacroUse()) {
					loadExportedMacrosFromExternalCrate(
							ref.crateName(), ref.alias(), processedCrates, registry);
				}
			}
		}
	}

	/**
	 * Collects prelude macros from {@code #[macro_use] extern crate} declarations.
	 * Only called for external mode (where cratePathsIndex != null).
	 */
	private void collectPreludeMacros(List<IToken> tokens, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		Set<String> processedCrates = new HashSet<>();

		for (int i = 0; i < tokens.size(); i++) {
			int effectiveI = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (effectiveI >= tokens.size()) break;
			i = effectiveI;

			if (tokens.get(i).getType() == ETokenType.EXTERN) {
				ExternCrateReference ref = tryParseExternCrate(tokens, i);
				if (ref != null && ref.hasMacroUse()) {
					// Check for #[macro_use(name1, name2)] — selective import
					Set<String> selectiveImportNames = parseMacroUseArguments(tokens, i);
					loadMacrosForPrelude(ref.crateName(), processedCrates, registry, selectiveImportNames);
				}
			}
		}
	}

	/**
	 * Parses {@code #[macro_use(name1, name2, ...)]} arguments from the attribute before
	 * an {@code extern crate} item. Walks backward from the {@code extern} keyword, finds
	 * the {@code #[macro_use(...)]} attribute, and extracts the set of macro names.
	 *
	 * <p>Returns an empty set for bare {@code #[macro_use]} (import all macros). When parentheses
	 * are present, only the listed names are imported.
	 */
	private static Set<String> parseMacroUseArguments(List<IToken> tokens, int externIndex) {
		Set<String> names = new HashSet<>();

		// The scan walks backward over comments and consecutive attributes and stops at the first
		// token that is neither, so only attributes directly on the extern item are considered.
		for (int i = externIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (type != ETokenType.RBRACK) {
				break;
			}
			int attrStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
			if (attrStart < 0) {
				break;
			}
			if (RustAttributeUtils.attributeContainsToken(tokens, attrStart, MACRO_USE_ATTRIBUTE)) {
				RustAttributeUtils.AttributeRange range = RustAttributeUtils.parseAttribute(tokens, attrStart);
				if (range == null) {
					break;
				}
				collectIdentifiersInParentheses(tokens, range, names);
				// The first macro_use attribute found decides the result. A bare one yields an
				// empty set, which means import all.
				return names;
			}
			// Not a macro_use attribute — continue scanning backward before it
			i = attrStart;
		}

		return names;
	}

	/**
	 * Collects all IDENTIFIER tokens inside the first parenthesized group of an attribute range.
	 * For {@code #[macro_use(foo, bar)]}, adds {@code "foo"} and {@code "bar"} to the result.
	 * For bare {@code #[macro_use]}, does nothing.
	 */
	private static void collectIdentifiersInParentheses(List<IToken> tokens,
			RustAttributeUtils.AttributeRange range, Set<String> result) {
		for (int j = range.contentStart(); j < range.contentEnd(); j++) {
			// Only the first parenthesized group is read, and a nested parenthesis ends nothing
			// early because only RPAREN stops the scan.
			if (tokens.get(j).getType() == ETokenType.LPAREN) {
				// Found opening paren — find all identifiers until RPAREN
				for (int k = j + 1; k < range.contentEnd(); k++) {
					if (tokens.get(k).getType() == ETokenType.RPAREN) {
						return;
					}
					if (tokens.get(k).getType() == ETokenType.IDENTIFIER) {
						result.add(tokens.get(k).getText());
					}
				}
				return;
			}
		}
	}

	/**
	 * Loads macros from an external crate's lib file for prelude ({@code #[macro_use] extern crate}) imports.
	 * If {@code selectiveImportNames} is non-empty (from {@code #[macro_use(name1, name2)]}),
	 * only macros whose name is in that set are imported. Otherwise all macros are imported.
	 */
	private void loadMacrosForPrelude(String crateName, Set<String> processedCrates,
			RustMacroRegistry registry, Set<String> selectiveImportNames) {
		// A crate is loaded only once per file even if several extern crate lines name it. A
		// second, selective #[macro_use] for that crate is ignored.
		if (!processedCrates.add(crateName)) {
			return;
		}

		try {
			Optional<RustCrateInfo> crateInfo = pathResolver.lookupCrateInfo(crateName);
			if (crateInfo.isEmpty()) {
				LOGGER.debug("Could not find crate info for '{}'", crateName);
				return;
			}

			List<IToken> crateTokens = pathResolver.loadModuleTokens(crateInfo.get().libPath());
			if (crateTokens == null) {
				return;
			}

			for (int i = 0; i < crateTokens.size(); i++) {
				if (crateTokens.get(i).getType() == ETokenType.MACRO_RULES) {
					RustMacroDefinition definition =
							RustMacroDefinition.parse(crateTokens, i, crateInfo.get().libPath());
					// An unparsable definition does not advance i past its body, so the scan
					// continues token by token through it.
					if (definition != null) {
						if (!selectiveImportNames.isEmpty()
								&& !selectiveImportNames.contains(definition.getName())) {
							// #[macro_use(name1, name2)] — skip names not in the selective list
							int defEnd = RustMacroDefinition.findDefinitionEnd(crateTokens, i);
							i = defEnd - 1;
							continue;
						}
						// defineIfAbsent keeps macros already defined in the file ahead of prelude
						// ones with the same name.
						registry.defineIfAbsent(definition);
						int definitionEnd =
								RustMacroDefinition.findDefinitionEnd(crateTokens, i);
						i = definitionEnd - 1;
					}
				}
			}
		} catch (StorageException e) {
			LOGGER.debug("Failed to load external crate '{}': {}", crateName, e.getMessage());
		}
	}

	/**
	 * Loads exported macros from an external crate into the path-based registry,
	 * attributed to the crate name.
	 *
	 * @param crateName  the crate name
	 * @param alias      optional alias for the crate (from {@code extern crate name as alias}), or {@code null}
	 * @param processedCrates tracks processed crates to avoid loading the same crate twice
	 * @param registry   the registry to populate
	 */
	private void loadExportedMacrosFromExternalCrate(String crateName, @Nullable String alias,
			Set<String> processedCrates, RustMacroRegistry registry) {
		// Deduplication is by crate name, so a later `extern crate x as y` after `use x::...` does
		// not register the alias.
		if (!processedCrates.add(crateName)) {
			return;
		}

		try {
			Optional<RustCrateInfo> crateInfo = pathResolver.lookupCrateInfo(crateName);
			if (crateInfo.isEmpty()) {
				LOGGER.debug("Could not find crate info for '{}'", crateName);
				return;
			}

			// Only the crate's lib file is scanned. Macros exported from its submodules are not
			// found.
			List<IToken> crateTokens = pathResolver.loadModuleTokens(crateInfo.get().libPath());
			if (crateTokens == null) {
				return;
			}

			List<RustMacroDefinition> definitions =
					collectExportedMacros(crateTokens, crateInfo.get().libPath(), crateName, alias);
			for (RustMacroDefinition definition : definitions) {
				registry.definePathBased(definition);
			}
		} catch (StorageException e) {
			LOGGER.debug("Failed to load external crate '{}': {}", crateName, e.getMessage());
		}
	}

	/**
	 * Scans crate tokens for {@code #[macro_export] macro_rules! name} definitions
	 * and parses them into {@link RustMacroDefinition} instances with attribution to
	 * the crate name. If an {@code alias} is provided, each macro is also parsed
	 * with attribution to the alias.
	 */
	private static List<RustMacroDefinition> collectExportedMacros(List<IToken> crateTokens, String libPath,
			String crateName, @Nullable String alias) {
		List<RustMacroDefinition> definitions = new ArrayList<>();
		for (int i = 0; i < crateTokens.size(); i++) {
			if (crateTokens.get(i).getType() == ETokenType.MACRO_RULES) {
				RustMacroDefinition definition =
						RustMacroDefinition.parse(crateTokens, i, libPath, crateName);
				if (definition != null && definition.isExported()) {
					definitions.add(definition);
					// If aliased, also define under the alias name
					if (alias != null) {
						RustMacroDefinition aliasedDefinition =
								RustMacroDefinition.parse(crateTokens, i, libPath, alias);
						if (aliasedDefinition != null) {
							definitions.add(aliasedDefinition);
						}
					}
					int definitionEnd =
							RustMacroDefinition.findDefinitionEnd(crateTokens, i);
					i = definitionEnd - 1;
				} else {
					int definitionEnd =
							RustMacroDefinition.findDefinitionEnd(crateTokens, i);
					i = definitionEnd - 1;
				}
			}
		}
		return definitions;
	}

	/**
	 * Scans tokens for macro_rules! definitions and adds them to the registry.
	 */
	private static void collectMacroDefinitionsFromTokens(String modulePath, List<IToken> tokens,
			RustMacroRegistry registry, boolean collectAllMacros) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.MACRO_RULES) {
				// Skip macros annotated with #[rustc_builtin_macro]: these are
				// compiler-intrinsic stubs whose real implementation lives in the compiler.
				if (RustMacroDefinition.hasRustcBuiltinMacroAttribute(tokens, i)) {
					int definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i);
					i = definitionEnd - 1;
					continue;
				}
				RustMacroDefinition definition = RustMacroDefinition.parse(tokens, i, modulePath);
				// Define all macros if requested, otherwise only #[macro_export] ones
				if (definition != null && (collectAllMacros || definition.isExported())) {
					registry.define(definition);
					int definitionEnd =
							RustMacroDefinition.findDefinitionEnd(tokens, i);
					i = definitionEnd - 1;
				}
			}
		}
	}

	/**
	 * Finds all file-based module declarations (with and without {@code #[macro_use]}).
	 * Inline modules ({@code mod name { ... }}) are skipped.
	 *
	 * @param cfgReplacements token ranges replaced by {@code #[cfg]} evaluation; declarations
	 *                        inside them are skipped
	 */
	private static List<RustModuleReference> findFileBasedRustModuleReferences(List<IToken> tokens,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		List<RustModuleReference> references = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			// Unlike the other scans, i is reassigned before the bound check. Ending past the list
			// simply stops the loop.
			i = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size())
				break;
			if (tokens.get(i).getType() == ETokenType.MODULE) {
				boolean hasMacroUse = hasMacroUseAttribute(tokens, i);
				String customPath = findPathAttribute(tokens, i);
				int nameIndex = findModuleNameIndex(tokens, i);
				if (nameIndex >= 0) {
					String moduleName = tokens.get(nameIndex).getText();
					// Only include file-based modules (terminated with ;), skip inline modules (with {})
					if (isFileBasedModuleDeclaration(tokens, nameIndex)) {
						references.add(new RustModuleReference(moduleName, hasMacroUse, customPath));
					}
				}
			}
		}
		return references;
	}

	/**
	 * Resolves a module reference to its source file path, handling {@code #[path = "..."]} overrides.
	 * Delegates to {@link RustModulePathResolver#pathExists} for storage-agnostic path checking.
	 */
	private Optional<String> resolveModulePath(String currentFilePath, RustModuleReference ref) {
		if (ref.customPath() != null) {
			// #[path = "..."] overrides the default path resolution,
			// relative to the directory of the containing file
			String parentDir = UniformPathUtils.getParentPath(currentFilePath);
			// A custom path is joined to the containing file's directory. For example,
			// "src/lib.rs" with #[path = "x/m.rs"] gives "src/x/m.rs"; a file at the root uses the
			// value as is.
			String customPath = parentDir.isEmpty() ? ref.customPath() : parentDir + "/" + ref.customPath();
			if (pathResolver.pathExists(customPath)) {
				return Optional.of(customPath);
			}
			return Optional.empty();
		}
		return pathResolver.resolveModulePath(currentFilePath, ref.moduleName());
	}

	/**
	 * Finds the token index of the module name identifier following a {@code mod} keyword.
	 * Skips comments between {@code mod} and the name.
	 */
	private static int findModuleNameIndex(List<IToken> tokens, int modIndex) {
		for (int j = modIndex + 1; j < tokens.size(); j++) {
			ETokenType type = tokens.get(j).getType();
			if (type == ETokenType.IDENTIFIER) {
				return j;
			} else if (type.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				break;
			}
		}
		return -1;
	}

	/**
	 * Determines whether a module declaration is file-based (terminated with {@code ;})
	 * as opposed to inline ({@code mod name { ... }}). Skips comments after the module name.
	 */
	private static boolean isFileBasedModuleDeclaration(List<IToken> tokens, int identifierIndex) {
		for (int j = identifierIndex + 1; j < tokens.size(); j++) {
			ETokenType nextType = tokens.get(j).getType();
			if (nextType == ETokenType.SEMICOLON) {
				return true;
			} else if (nextType == ETokenType.LBRACE) {
				return false;
			} else if (nextType.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks if the item at the given token index has the {@code #[macro_use]} attribute.
	 * Walks backward from the item keyword, skipping comments to find the attribute chain,
	 * and searches each attribute for the {@code macro_use} token.
	 */
	private static boolean hasMacroUseAttribute(List<IToken> tokens, int itemIndex) {
		for (int i = itemIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (type != ETokenType.RBRACK) {
				return false;
			}
			int attrStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
			if (attrStart >= 0 && RustAttributeUtils.attributeContainsToken(tokens, attrStart, MACRO_USE_ATTRIBUTE)) {
				return true;
			}
			if (attrStart < 0) {
				return false;
			}
			// Setting i to the attribute's start lets the loop decrement move to the token before
			// '#', so the next attribute in the chain is checked.
			i = attrStart; // Continue past this attribute to look for more
		}
		return false;
	}

	/**
	 * Returns the value of a {@code #[path = "..."]} attribute of the item at {@code itemIndex},
	 * or {@code null} if there is none.
	 */
	private static @Nullable String findPathAttribute(List<IToken> tokens, int itemIndex) {
		for (int i = itemIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (type != ETokenType.RBRACK) {
				return null;
			}
			int attrStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
			if (attrStart >= 0 && RustAttributeUtils.attributeContainsToken(tokens, attrStart, "path")) {
				return extractPathAttributeValue(tokens, attrStart);
			}
			if (attrStart < 0) {
				return null;
			}
			i = attrStart;
		}
		return null;
	}

	/**
	 * Extracts the path value from a {@code #[path = "..."]} attribute's token range.
	 * Uses {@link RustAttributeUtils#parseAttribute} to get the content range, then finds {@code =} followed
	 * by a string literal.
	 */
	private static @Nullable String extractPathAttributeValue(List<IToken> tokens, int hashIndex) {
		RustAttributeUtils.AttributeRange range = RustAttributeUtils.parseAttribute(tokens, hashIndex);
		if (range == null) {
			return null;
		}

		for (int i = range.contentStart(); i < range.contentEnd(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				int valueIndex = skipComments(tokens, i + 1);
				if (valueIndex < range.contentEnd()
						&& tokens.get(valueIndex).getType() == ETokenType.STRING_LITERAL) {
					return stripStringLiteralQuotes(tokens.get(valueIndex).getText());
				}
			}
		}
		return null;
	}

	/**
	 * Strips quotes from a string literal token's text.
	 */
	private static String stripStringLiteralQuotes(String literalText) {
		// Only text wrapped in plain double quotes is unwrapped. Raw strings and escapes are
		// returned without change.
		if (literalText.length() >= 2 && literalText.startsWith("\"") && literalText.endsWith("\"")) {
			return literalText.substring(1, literalText.length() - 1);
		}
		return literalText;
	}

	/**
	 * Parses an {@code extern crate name}, {@code extern crate name as alias},
	 * and {@code #[macro_use] extern crate name}
	 * declaration starting at the {@code extern} token.
	 */
	private static @Nullable ExternCrateReference tryParseExternCrate(List<IToken> tokens, int externIndex) {
		int crateIndex = skipComments(tokens, externIndex + 1);
		if (crateIndex >= tokens.size() || tokens.get(crateIndex).getType() != ETokenType.CRATE) {
			return null;
		}

		int nameIndex = skipComments(tokens, crateIndex + 1);
		if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
			return null;
		}

		String crateName = tokens.get(nameIndex).getText();
		// For an extern crate item, the macro_use attribute is looked up before the extern
		// keyword, not before the crate name.
		boolean hasMacroUse = hasMacroUseAttribute(tokens, externIndex);

		// Check for `as alias` after the crate name
		String alias = null;
		int afterName = skipComments(tokens, nameIndex + 1);
		if (afterName < tokens.size() && tokens.get(afterName).getType() == ETokenType.AS) {
			int aliasIndex = skipComments(tokens, afterName + 1);
			if (aliasIndex < tokens.size() && tokens.get(aliasIndex).getType() == ETokenType.IDENTIFIER) {
				alias = tokens.get(aliasIndex).getText();
			}
		}

		return new ExternCrateReference(crateName, hasMacroUse, alias);
	}

	/**
	 * Detects a use import starting at the {@code use} token whose first segment
	 * is not a local path prefix and is followed by SCOPE (two-colon), which indicates an
	 * external crate import (Rust 2018 style).
	 *
	 * <p>Imports whose first segment is not followed by SCOPE are not treated as external crates.
	 */
	private static @Nullable ExternCrateReference tryParseUseCrateImport(List<IToken> tokens, int useIndex) {
		int nameIndex = skipComments(tokens, useIndex + 1);
		if (nameIndex >= tokens.size()) {
			return null;
		}

		IToken nameToken = tokens.get(nameIndex);

		// Skip local path prefixes (crate::, super::, self::) — those are local imports, not extern crates
		if (RustUseImportParser.isLocalPathPrefix(nameToken.getType())) {
			return null;
		}

		if (nameToken.getType() != ETokenType.IDENTIFIER) {
			return null;
		}

		// Require SCOPE (two-colon) after the first segment to distinguish
		// external crate imports (use extern::...) from local imports (use submodule;).
		int scopeIndex = skipComments(tokens, nameIndex + 1);
		// `use name;` and `use name as x;` have no "::" and are not treated as crate imports,
		// because they may name a local submodule.
		if (scopeIndex < tokens.size()
				&& tokens.get(scopeIndex).getType() == ETokenType.SCOPE) {
			return new ExternCrateReference(nameToken.getText(), false, null);
		}

		return null;
	}

	/**
	 * Skips comment tokens and returns the index of the next non-comment token.
	 */
	private static int skipComments(List<IToken> tokens, int index) {
		return RustAttributeUtils.skipComments(tokens, index);
	}

	/**
	 * Tracks an enclosing inline module for textual scoping.
	 *
	 * @param hasMacroUse whether the inline module has {@code #[macro_use]}
	 * @param braceDepth  the brace depth before the module's opening brace
	 */
	private record InlineModuleContext(boolean hasMacroUse, int braceDepth) {
	}

	/**
	 * Represents a reference to a {@code mod} declaration in Rust source.
	 *
	 * @param moduleName the module name as written in source (e.g., "errors")
	 * @param hasMacroUse whether the mod declaration has {@code #[macro_use]}
	 * @param customPath optional custom path from {@code #[path = "..."]}, or {@code null}
	 */
	private record RustModuleReference(String moduleName, boolean hasMacroUse, @Nullable String customPath) {
	}

	/**
	 * Work item for BFS traversal of module chains.
	 *
	 * @param path the file path of the module to process
	 * @param collectAllMacros whether to collect all macros ({@code true}) or only exported ones
	 */
	private record ModuleWorkItem(String path, boolean collectAllMacros) {
	}

	/**
	 * Represents an external crate reference in Rust source.
	 *
	 * @param crateName   the crate name as written in source (e.g., "serde")
	 * @param hasMacroUse whether the extern crate has {@code #[macro_use]}
	 * @param alias       optional alias via {@code as alias}, or {@code null} if no alias
	 */
	private record ExternCrateReference(String crateName, boolean hasMacroUse,
										@Nullable String alias) {
	}
}
