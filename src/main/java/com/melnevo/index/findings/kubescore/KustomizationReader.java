package com.melnevo.index.findings.kubescore;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Reads the files and directories a kustomization (<code>kustomization.yaml</code>) refers to.
 */
public final class KustomizationReader {

	/** Keys whose value is a list of paths of files or directories. */
	private static final List<String> PATH_LIST_KEYS = List.of("resources", "bases", "components", "crds",
			"patchesStrategicMerge", "generators", "transformers", "validators", "configurations");

	/** Keys whose value is a list of objects, each naming a file under <code>path</code>. */
	private static final List<String> PATH_OBJECT_LIST_KEYS = List.of("patches", "patchesJson6902", "replacements");

	/** Keys whose value is a list of generators, each naming files under <code>files</code> and <code>envs</code>. */
	private static final List<String> GENERATOR_KEYS = List.of("configMapGenerator", "secretGenerator");

	private KustomizationReader() {
		// not instantiable
	}

	/**
	 * Returns the uniform paths of the files and directories the given parsed kustomization refers to, resolved
	 * against the folder of the kustomization. References to remote resources (URLs, Git repositories) are left
	 * out. The returned set may be changed.
	 *
	 * @param kustomizationUniformPath
	 *            the uniform path of the kustomization file
	 * @param parsedYaml
	 *            the parsed content of the kustomization file, <code>null</code> for an empty file
	 */
	public static Set<String> getFilesForKustomization(String kustomizationUniformPath,
			@Nullable Map<String, Object> parsedYaml) {
		Set<String> result = new HashSet<>();
		if (parsedYaml == null) {
			return result;
		}
		for (String key : PATH_LIST_KEYS) {
			for (Object entry : asCollection(parsedYaml.get(key))) {
				addPath(result, kustomizationUniformPath, entry);
			}
		}
		for (String key : PATH_OBJECT_LIST_KEYS) {
			for (Object entry : asCollection(parsedYaml.get(key))) {
				if (entry instanceof Map<?, ?> object) {
					addPath(result, kustomizationUniformPath, object.get("path"));
				}
			}
		}
		for (String key : GENERATOR_KEYS) {
			for (Object generator : asCollection(parsedYaml.get(key))) {
				if (generator instanceof Map<?, ?> object) {
					for (Object file : asCollection(object.get("files"))) {
						addPath(result, kustomizationUniformPath, file);
					}
					for (Object envFile : asCollection(object.get("envs"))) {
						addPath(result, kustomizationUniformPath, envFile);
					}
					addPath(result, kustomizationUniformPath, object.get("env"));
				}
			}
		}
		if (parsedYaml.get("openapi") instanceof Map<?, ?> openApi) {
			addPath(result, kustomizationUniformPath, openApi.get("path"));
		}
		return result;
	}

	/** Returns the value as collection, or an empty one if it is none. */
	private static Collection<?> asCollection(@Nullable Object value) {
		if (value instanceof Collection<?> collection) {
			return collection;
		}
		return List.of();
	}

	/**
	 * Adds the path the entry names, resolved against the folder of the kustomization, unless it is no string or
	 * refers to a remote resource. A generator file may be given as <code>key=path</code>.
	 */
	private static void addPath(Set<String> result, String kustomizationUniformPath, @Nullable Object entry) {
		if (!(entry instanceof String path) || path.isBlank() || isRemote(path)) {
			return;
		}
		int keySeparator = path.indexOf('=');
		if (keySeparator >= 0) {
			path = path.substring(keySeparator + 1);
		}
		result.add(UniformPathUtils.resolveRelativePath(kustomizationUniformPath, path.trim()));
	}

	/** Returns whether the path refers to a remote resource rather than a file of the repository. */
	private static boolean isRemote(String path) {
		return path.contains("://") || path.startsWith("git@") || path.startsWith("github.com/")
				|| path.startsWith("gitlab.com/") || path.startsWith("bitbucket.org/");
	}
}
