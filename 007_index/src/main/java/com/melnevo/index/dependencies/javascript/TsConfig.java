package com.melnevo.index.dependencies.javascript;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Represents a tsconfig.json (or jsconfig.json) file which is a common
 * configuration file for TypeScript projects.
 * <p>
 * An in depth look at the reference for this file format can be found at
 * https://www.typescriptlang.org/docs/handbook/tsconfig-json.html.
 * <p>
 * Only the compilerOptions section is relevant to our dependency analysis,
 * therefore this class does not remodel all properties of the file.
 */
@IndexValueClass
public class TsConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("compilerOptions")
	private @Nullable CompilerOptions compilerOptions;

	@IndexValueClass
	private static class CompilerOptions implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("baseUrl")
		private @Nullable String baseUrl;

		@JsonProperty("paths")
		@SuppressWarnings("FieldMayBeFinal")
		private LinkedHashMap<String, List<String>> paths = new LinkedHashMap<>();

		/**
		 * Falls back to "." when baseUrl is absent, so paths then resolve relative to the
		 * directory of the config file itself.
		 */
		private RelativeUniformPath getBasePath() {
			String baseUrl = this.baseUrl;
			if (baseUrl == null) {
				baseUrl = ".";
			}
			return UniformPathCompatibilityUtil.convertRelative(baseUrl);
		}
	}

	/**
	 * Calls the {@link BiConsumer#accept(Object, Object)} function for each entry
	 * in the paths section and passes its resolved alias and resolved paths to it.
	 */
	public void appendResolvedPathMappings(String uniformPathContext, BiConsumer<String, String> mappingsCollector) {
		// A config without a compilerOptions section contributes no mappings at all.
		if (compilerOptions == null) {
			return;
		}
		UniformPath baseUrl = UniformPathCompatibilityUtil.convert(uniformPathContext)
				.resolve(compilerOptions.getBasePath());

		// The map keeps insertion order, so mappings reach the collector in the order the aliases
		// appear in the file, and each alias is reported once per resolution path.
		compilerOptions.paths.forEach((alias, resolutionPaths) -> {
			for (String resolutionPath : resolutionPaths) {
				mappingsCollector.accept(alias,
						baseUrl.resolve(UniformPathCompatibilityUtil.convertRelative(resolutionPath)).toString());
			}
		});
	}

	@VisibleForTesting
	void addPathMapping(String alias, List<String> paths) {
		// Creates the options on demand so mappings can be added to a config that had none.
		if (compilerOptions == null) {
			compilerOptions = new CompilerOptions();
		}
		compilerOptions.paths.put(alias, paths);
	}

}
