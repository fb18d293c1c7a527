/*
 * Serves a plain-text debug report that shows how a Rust snippet expands against the macros found
 * in one context file. The endpoint opens the token element index for the requested commit and
 * loads the context file from it. It builds a preprocessor config from the analysis profile of the
 * chosen code scope, and an index-aware preprocessor collects the context file's macro definitions
 * into a registry. The snippet is then tokenized and expanded against that registry. formatOutput
 * renders the input, the expanded text, the used definitions and optionally all definitions,
 * reading each definition's source text back through the same index. Each request builds its own
 * index handles, config and registry.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.rust.RustTargetCfgLoader;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.rust.IndexAwareRustPreprocessor;
import com.melnevo.index.resource.rust.RustCratePathsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Debug page that shows macro expansion results for a Rust code snippet.
 * <p>
 * Collects macro definitions from a provided context file, then tries to expand a given Rust code snippet using those
 * definitions. Shows the expansion output and which macros were used.
 */
@Path("api/projects/{project}/rust/debug/macro-expansion")
public class RustMacroExpansionDebugService extends ApiBase {

	/**
	 * These names are used both in the query parameter annotations and in the report text;
	 * SHOW_ALL_MACROS_PARAMETER also appears in the hint that formatOutput prints.
	 */
	private static final String CONTEXT_FILE_PARAMETER = "contextFile";
	private static final String CODE_PARAMETER = "code";
	private static final String SHOW_ALL_MACROS_PARAMETER = "showAllMacros";
	private static final String CODE_SCOPE_PARAMETER = "code-scope";

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Rust Macro Expansion Debugging", tags = { "Debugging" }, description =
			"Returns debugging information on a Rust macro expansion. " +
			"Collects macro definitions from a context file and expands a code snippet using those definitions. " +
			"Only declarative macros (macro_rules!) and built-in macros are supported."
	)
	public String getDebugRepresentation(
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit,

			@QueryParam(CODE_PARAMETER)
			@Parameter(description = "The Rust code containing a macro invocation to expand.", required = true)
			String code,

			@QueryParam(CONTEXT_FILE_PARAMETER)
			@Parameter(description = "The Rust file to load macro definitions from.", required = true)
			String contextFile,

			@QueryParam(SHOW_ALL_MACROS_PARAMETER)
			@Parameter(description = "Whether to display all available macro definitions. Defaults to false.")
			@DefaultValue("false")
			boolean showAllMacros,

			@QueryParam(CODE_SCOPE_PARAMETER)
			@Parameter(description = "The code scope for loading cfg configuration from the analysis profile.")
			@Nullable
			String codeScope
	) throws StorageException {
		// The index is opened at the commit's history point, so the context file and later the
		// definition texts in loadDefinitionText are read at that same commit.
		BasicTokenElementIndex index = getProjectStorageSystem().openProjectIndex(
				BasicTokenElementIndex.class, determineHistoryOption(commit)
		);

		// The raw query value is normalized before lookup; a path that does not exist at the
		// chosen commit produces a 404 instead of an empty report.
		String uniformPath = UniformPathUtils.cleanPath(contextFile);
		BasicTokenElementInfo element = index.getTokenElement(uniformPath);
		if (element == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		// Without a code-scope parameter the default scope is used, both for the cfg settings and
		// for the "code scope" line of the report.
		CodeScopeName codeScopeName = CodeScopeAware.DEFAULT_CODE_SCOPE;
		if (codeScope != null) {
			codeScopeName = new CodeScopeName(codeScope);
		}
		RustPreprocessorConfig config = loadRustConfig(codeScopeName);

		// This may be null when the project has no crate paths index; the preprocessor is then
		// built without it.
		RustCratePathsIndex cratePathsIndex = openCratePathsIndexOrNull(commit);
		IndexAwareRustPreprocessor preprocessor = new IndexAwareRustPreprocessor(config, index, cratePathsIndex);

		// Collect macro definitions from the context file
		List<IToken> contextTokens = ScannerUtils.getTokens(element.getText(), ELanguage.RUST, uniformPath);
		// The registry returned here is the only source of definitions for the expansion below.
		RustMacroRegistry registry = preprocessor.collectDefinitionsForDebugging(uniformPath, contextTokens);

		// Expand the code snippet
		List<IToken> codeTokens = ScannerUtils.getTokens(code, ELanguage.RUST, uniformPath);
		// The expansion is static and receives the same config, so cfg evaluation uses the same
		// profile settings as the collection of definitions.
		RustPreprocessor.SnippetExpansionResult result = RustPreprocessor.expandWithRegistry(
				codeTokens, uniformPath, registry, config
		);

		return formatOutput(uniformPath, code, codeScopeName, codeTokens, result, registry, showAllMacros, index);
	}

	/**
	 * Loads the Rust preprocessor config from the project's currently assigned analysis profile for the given code
	 * scope. Falls back to {@link RustPreprocessorConfig#defaultConfig()} if there is no project configuration or no
	 * embedded profile for the code scope.
	 */
	private RustPreprocessorConfig loadRustConfig(CodeScopeName codeScopeName) throws StorageException {
		// Unlike the other indexes, the meta index is opened without the request's history option,
		// so the config does not depend on the commit given by t.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return RustPreprocessorConfig.defaultConfig();
		}
		AnalysisProfile profile = configuration.getEmbeddedProfile(codeScopeName);
		if (profile == null) {
			return RustPreprocessorConfig.defaultConfig();
		}
		// Options are looked up by their exact names, and these two values are the only profile
		// inputs to the config.
		String targetTriple = profile.getOptionValue("Target Triple");
		String customCfgFlags = profile.getOptionValue("Rust: Custom Cfg Flags");
		return RustTargetCfgLoader.buildConfig(targetTriple, customCfgFlags);
	}

	/**
	 * Opens the {@link RustCratePathsIndex} if it exists for the project; returns {@code null} otherwise so that the
	 * service can still function.
	 */
	private @Nullable RustCratePathsIndex openCratePathsIndexOrNull(UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Checking by index name avoids calling openProjectIndex for a project that has no crate
		// paths index.
		if (!projectIndexExists("rust-crate-paths")) {
			return null;
		}
		return getProjectStorageSystem()
				.openProjectIndex(RustCratePathsIndex.class, determineHistoryOption(commit));
	}

	/**
	 * Builds the report in fixed sections: input, output with used definitions, all definitions
	 * (or a hint), and limitation notes.
	 */
	private static String formatOutput(
			String uniformPath, String code, CodeScopeName codeScopeName, List<IToken> codeTokens,
			RustPreprocessor.SnippetExpansionResult result,
			RustMacroRegistry registry, boolean showAllMacros, BasicTokenElementIndex index
	) {
		StringBuilder builder = new StringBuilder();

		// input
		builder.append("Input ------------------------\n");
		builder.append("context file: ").append(uniformPath).append("\n");
		builder.append("code: ").append(code).append("\n");
		builder.append("code scope: ").append(codeScopeName.name()).append("\n");

		// expansion result
		builder.append("\nOutput ------------------------\n");
		// The result holds replacements rather than a finished token list, so they are applied to
		// the original snippet tokens here. The texts are then joined with single spaces, which
		// drops the original spacing and line breaks; for example, tokens a, +, b print as "a +
		// b".
		List<IToken> finalTokens = CPreprocessingUtils.applyReplacements(
				result.replacements(), codeTokens
		);
		String expandedText = TokenStreamTextUtils.concatTokenTexts(finalTokens, " ");
		builder.append("expansion: ").append(expandedText).append("\n");

		builder.append("\nUsed macro definitions:\n");
		// According to the limitation notes printed below, built-in macros are not tracked here,
		// so a snippet that uses only built-ins shows (none) even when its expansion changed.
		if (result.usedDefinitions().isEmpty()) {
			builder.append("  (none)\n");
		} else {
			appendMacroDefinitions(sortDefinitions(result.usedDefinitions()), builder, index);
		}

		builder.append("\nAll available macro definitions:\n");
		// The heading is printed in every case; only its body depends on showAllMacros.
		if (showAllMacros) {
			Collection<RustMacroDefinition> allDefinitions = registry.getAllDefinitions();
			if (allDefinitions.isEmpty()) {
				builder.append("  (none)\n");
			} else {
				appendMacroDefinitions(sortDefinitions(allDefinitions), builder, index);
			}
		} else {
			builder.append("  -- omitted -- use &").append(SHOW_ALL_MACROS_PARAMETER).append("=true to show\n");
		}

		builder.append("\nLimitations:\n");
		builder.append("  - Only expands macro_rules! (declarative macros) and built-in macros.\n");
		builder.append(
				"  - Procedural macros (#[derive], attribute macros, function-like proc macros) cannot be expanded.\n");
		builder.append(
				"  - Built-in macros (cfg!, stringify!, etc.) are expanded but not tracked in 'used definitions'.\n");

		return builder.toString();
	}

	/**
	 * Sorts a copy by location, by path string first and then by raw start line. Definitions
	 * without a location sort first, because nullsFirst applies to the location itself. For
	 * example, a null location comes first, then a.rs:3, a.rs:10 and b.rs:1.
	 */
	private static List<RustMacroDefinition> sortDefinitions(Collection<RustMacroDefinition> definitions) {
		List<RustMacroDefinition> sorted = new ArrayList<>(definitions);
		Comparator<TextRegionLocation> locationComparator = Comparator.nullsFirst(Comparator
				.<TextRegionLocation, String> comparing(ElementLocation::getUniformPath)
				.thenComparing(TextRegionLocation::getRawStartLine));
		sorted.sort(Comparator.comparing(RustMacroDefinition::getLocation, locationComparator));
		return sorted;
	}

	/**
	 * Prints each definition as "path:start-end" followed by its source lines, indented by two
	 * spaces. When no text can be loaded it prints "[std] name!" instead; this covers both a null
	 * location and a location whose file or offsets cannot be resolved. Every entry ends with a
	 * blank line.
	 */
	private static void appendMacroDefinitions(
			List<RustMacroDefinition> definitions, StringBuilder builder, BasicTokenElementIndex index
	) {
		for (RustMacroDefinition definition : definitions) {
			TextRegionLocation location = definition.getLocation();
			String definitionText = location != null ? loadDefinitionText(location, index) : null;
			if (definitionText != null) {
				builder.append("  ").append(location.getUniformPath()).append(":")
						.append(location.getRawStartLine()).append("-")
						.append(location.getRawEndLine()).append("\n");
				for (String line : StringUtils.splitLinesAsList(definitionText)) {
					builder.append("  ").append(line).append("\n");
				}
			} else {
				builder.append("  [std] ").append(definition.getName()).append("!\n");
			}
			builder.append("\n");
		}
	}

	/**
	 * Cuts the definition out of its file using raw offsets, with the end exclusive as in
	 * substring. It returns null instead of throwing when the file is missing, the offsets fall
	 * outside the text, or storage fails, so one bad location does not fail the whole report.
	 */
	private static @Nullable String loadDefinitionText(TextRegionLocation location, BasicTokenElementIndex index) {
		try {
			BasicTokenElementInfo element = index.getTokenElement(location.getUniformPath());
			if (element == null) {
				return null;
			}
			String fullText = element.getText();
			int startOffset = location.getRawStartOffset();
			int endOffset = location.getRawEndOffset();
			if (startOffset < 0 || endOffset > fullText.length()) {
				return null;
			}
			return fullText.substring(startOffset, endOffset);
		} catch (StorageException e) {
			return null;
		}
	}
}
