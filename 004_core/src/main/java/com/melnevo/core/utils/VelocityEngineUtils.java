/*
 * Renders classpath Velocity templates into strings using UTF-8. Each render builds and
 * initializes a fresh engine. That engine loads templates from the classpath and sends each
 * include through a handler that resolves the path against the including template and normalizes
 * it.
 */
package com.melnevo.core.utils;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.IncludeRelativePath;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.checkerframework.checker.nullness.qual.NonNull;

public class VelocityEngineUtils {

    private static @NonNull VelocityEngine createVelocityEngine() {
        VelocityEngine engine = new VelocityEngine();
        // Templates and includes are looked up only on the classpath, so template names are
        // classpath resource paths.
        engine.setProperty("resource.loaders", "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("event_handler.include.class", NormalizedIncludeRelativePath.class.getName());
        engine.init();
        return engine;
    }

    public static @NonNull String renderTemplate(String templateName, Map<String, Object> parameters) {
        VelocityEngine engine = createVelocityEngine();
        StringWriter writer = new StringWriter();
        // Parameters are copied into a new map, so values the template sets with #set do not land
        // in the caller's map.
        VelocityContext context = new VelocityContext(new HashMap<>(parameters));
        engine.mergeTemplate(templateName, StandardCharsets.UTF_8.name(), context, writer);
        return writer.toString();
    }

    // Resolves include paths relative to the current template and normalizes the result.
    public static class NormalizedIncludeRelativePath extends IncludeRelativePath {
        @Override
        public String includeEvent(Context context, String includeResourcePath, String currentResourcePath, String directiveName) {
            String path = super.includeEvent(context, includeResourcePath, currentResourcePath, directiveName);
            // Normalizing removes . and .. segments, so an include of ../common.vm from
            // /mail/a/body.vm becomes /mail/common.vm.
            return Path.of(path).normalize().toString();
        }
    }
}
