package eu.galriro.check.framework.scanner.ambiguous_language;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Tells Kubernetes manifests from other YAML files by their content: a Kubernetes object declares
 * its "apiVersion" and its "kind" as top-level keys.
 */
public class KubernetesLanguageDetector {

	/** A top-level "apiVersion" key with a value. */
	private static final Pattern API_VERSION = Pattern.compile("^apiVersion\\s*:\\s*\\S+", Pattern.MULTILINE);

	/** A top-level "kind" key with a value. */
	private static final Pattern KIND = Pattern.compile("^kind\\s*:\\s*\\S+", Pattern.MULTILINE);

	/** Constructor. */
	private KubernetesLanguageDetector() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the YAML content likely is a Kubernetes manifest (has top-level apiVersion and kind). */
	public static boolean isLikelyKubernetesContent(String content) {
		return API_VERSION.matcher(content).find() && KIND.matcher(content).find();
	}
}
