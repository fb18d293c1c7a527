package com.melnevo.core.utils;

import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.app.event.implement.IncludeRelativePath;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provide methods to render velocity templates using the given parameters.
 */
public final class VelocityEngineUtils {

	/**
	 * @param escapeXmlReferences controls if all insertions should be XML escaped or not.
	 */
	private static @NonNull VelocityEngine createVelocityEngine(boolean escapeXmlReferences) {
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty("resource.loaders", "classpath");
		engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		engine.setProperty("event_handler.include.class", NormalizedIncludeRelativePath.class.getName());

		if (escapeXmlReferences) {
			engine.setProperty("event_handler.reference_insertion.class",
					XmlEscapingReferenceInsertionHandler.class.getName());
		}
		engine.init();
		return engine;
	}

	/**
	 * Renders the given velocity template with the given parameters.
	 */
	public static @NonNull String renderTemplate(String templateName, Map<String, Object> parameters) {
		return renderTemplate(templateName, parameters, false);
	}

	/**
	 * Renders the given velocity template with the given parameters, the {@link Object#toString}'ed value of each object
	 * passed to velocity will have XML escaping applied. This is helpful when constructing XML payload to escape values
	 * from arbitrary user input.
	 */
	public static @NonNull String renderXmlEscapedTemplate(String templateName, Map<String, Object> parameters) {
		return renderTemplate(templateName, parameters, true);
	}


	/**
	 * Renders the given velocity template with the given parameters.
	 */
	private static @NonNull String renderTemplate(String templateName, Map<String, Object> parameters,
			boolean escapeXmlReferences) {
		// A new engine per call, so escaping settings never leak between renders, at the cost of
		// initialising each time.
		VelocityEngine engine = createVelocityEngine(escapeXmlReferences);
		StringWriter writer = new StringWriter();
		// Copies the parameters so that the template context cannot change the caller's map.
		VelocityContext context = new VelocityContext(new HashMap<>(parameters));
		engine.mergeTemplate(templateName, StandardCharsets.UTF_8.name(), context, writer);
		return writer.toString();
	}

	private VelocityEngineUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Transforms to normalized paths for imports using Velocity's {@code #parse} directive. Example:
	 * <code>@{file#parse("com/examples/../../b.vm")} -> @{file#parse("b.vm")}}</code>
	 */
	public static class NormalizedIncludeRelativePath extends IncludeRelativePath {

		@Override
		public String includeEvent(Context context, String includeResourcePath, String currentResourcePath,
				String directiveName) {
			String path = super.includeEvent(context, includeResourcePath, currentResourcePath, directiveName);
			// Normalising removes segments like "a/../", so relative includes resolve to clean
			// classpath names, for example "com/examples/../../b.vm" becomes "b.vm".
			return URI.create(path).normalize().getPath();
		}
	}

	/**
	 * Escapes invalid XML characters in variables when rendering the template
	 */
	public static class XmlEscapingReferenceInsertionHandler implements ReferenceInsertionEventHandler {

		@Override
		public @Nullable Object referenceInsert(Context context, String reference, Object value) {
			// Null references are left to Velocity's own handling of undefined values.
			if (value == null) {
				return null;
			}

			// XML 1.1 escaping also escapes control characters that XML 1.0 cannot represent.
			return StringEscapeUtils.escapeXml11(value.toString());
		}
	}

}
