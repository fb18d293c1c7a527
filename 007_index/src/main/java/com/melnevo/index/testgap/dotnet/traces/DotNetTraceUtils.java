package com.melnevo.index.testgap.dotnet.traces;

import com.melnevo.index.testgap.dotnet.ProfilerIdFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils for reading .NET trace files
 */
public class DotNetTraceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Separator used for internal keys. */
	public static final char KEY_SEPARATOR = ':';

	/* section names */

	/** Name of the section that contains JITTed methods. */
	public static final String LABEL_JITTED = "Jitted";
	/** Name of the section that contains Inlined methods. */
	public static final String LABEL_INLINED = "Inlined";
	/** Name of the section that contains assembly full paths. */
	public static final String LABEL_ASSEMBLY = "Assembly";

	private static final Pattern SEPARATOR_REGEX = Pattern.compile(String.valueOf(KEY_SEPARATOR));
	private static final Pattern EQUALS_REGEX = Pattern.compile("=");
	private static final Pattern ASSEMBLY_REGEX = Pattern.compile("^([^:]+):(\\d+)");

	/**
	 * Parse an input trace into a list of methods that were
	 * executed by the trace. For that we parse all lines starting with a assembly index into its corresponding
	 * assembly path. The assemblies are then used to enrich the lines starting with the
	 * {@link DotNetTraceUtils#LABEL_INLINED} and {@link DotNetTraceUtils#LABEL_JITTED} keywords.
	 *
	 * @param traceContent     The trace content that was recorded by the profiler
	 * @param errorLocation    The trace ID or partial file path for error reporting
	 * @param assemblyFilter   Called with the assembly name, to decide whether code of the assembly should be included
	 *                         in the list of executed methods.
	 * @return List of executed methods as {@link ProfilerIdFeature}s
	 */
	public static Set<ProfilerIdFeature> readExecutedMethods(String traceContent, String errorLocation,
			Predicate<String> assemblyFilter) {
		// Lines are grouped by the text before the single "=", so all "Assembly", "Inlined" and
		// "Jitted" entries each land under one key in file order.
		ListMap<String, String> traceMap = keyValuesMapFor(traceContent);
		Map<String, String> assemblies = new HashMap<>();
		// A trace without any assembly lines leaves the map empty, so no method can be resolved
		// and the result is an empty set.
		List<String> assemblyLines = traceMap.getCollection(LABEL_ASSEMBLY);
		if (assemblyLines != null) {
			for (String assemblyEntry : assemblyLines) {
				// find() with the leading anchor accepts trailing text after the index, so
				// "Foo:3:extra" still maps index "3" to assembly "Foo".
				Matcher matcher = ASSEMBLY_REGEX.matcher(assemblyEntry);
				if (!matcher.find()) {
					LOGGER.warn("Unknown assembly entry format '" + assemblyEntry + "' in trace " + errorLocation);
					continue;
				}
				// Filtering here means rejected assemblies never enter the map, and their method
				// lines are dropped later because the lookup returns null.
				if (assemblyFilter.test(matcher.group(1))) {
					// A repeated index overwrites the earlier assembly name; the last line for
					// that index wins.
					assemblies.put(matcher.group(2), matcher.group(1));
				}
			}
		}

		// A set collapses methods reported both as inlined and as jitted into one feature.
		Set<ProfilerIdFeature> executedMethods = new HashSet<>();
		executedMethods.addAll(constructMethodIds(assemblies, traceMap.getCollection(LABEL_INLINED), errorLocation));
		executedMethods.addAll(constructMethodIds(assemblies, traceMap.getCollection(LABEL_JITTED), errorLocation));
		return executedMethods;
	}

	/** Returns a {@link ListMap} containing all "key = value" pairs in the content string {@code coverageReport}. */
	private static ListMap<String, String> keyValuesMapFor(String coverageReport) {
		ListMap<String, String> entries = new ListMap<>();
		for (String line : StringUtils.splitLines(coverageReport)) {
			// Blank lines and lines starting with "//" are treated as comments in the trace
			// format.
			if (StringUtils.isEmpty(line) || line.startsWith("//")) {
				continue;
			}
			String[] parts = EQUALS_REGEX.split(line);
			// Lines with no "=" or with more than one are silently ignored; an empty value after
			// "=" also yields one part only and is dropped.
			if (parts.length == 2) {
				entries.add(parts[0], parts[1]);
			}
		}
		return entries;
	}

	/**
	 * The type token and method metadata token are recorded by the profiler in a single string following a specific
	 * pattern. This method parses these individual strings per entry in the list and turn them into new {@link
	 * ProfilerIdFeature}s.
	 */
	private static List<ProfilerIdFeature> constructMethodIds(Map<String, String> assemblies,
                                                              List<String> methodInvocations, String location) {
		List<ProfilerIdFeature> methodIds = new ArrayList<>();
		// A missing section is treated like an empty one.
		if (methodInvocations == null) {
			return methodIds;
		}
		for (String methodInvocation : methodInvocations) {
			String[] parts = SEPARATOR_REGEX.split(methodInvocation);
			String assemblyToken;
			String methodToken;
			// Two parts are "assembly:method"; three parts are "assembly:type:method", whose type
			// token is not kept.
			if (parts.length == 2) {
				assemblyToken = parts[0];
				methodToken = parts[1];
			} else if (parts.length == 3) {
				assemblyToken = parts[0]; // assembly token
				methodToken = parts[2]; // method token
			} else {
				LOGGER.warn(
						"Expecting format like assembly:typetoken:methodtoken or assembly:methodtoken, but was: \""
								+ methodInvocation + "\" in " + location);
				continue;
			}

			// The assembly token is the index from the "Assembly" section, not a name; unknown or
			// filtered indexes skip the method without a warning.
			final String containingAssembly = assemblies.get(assemblyToken);
			if (containingAssembly != null) {
				methodIds.add(new ProfilerIdFeature(containingAssembly, methodToken));
			}
		}
		return methodIds;
	}

	/** Creates the method key based on the assembly name and method metadata token. */
	public static String createMethodKey(String assemblyName, String methodMetadataToken) {
		// Uses the same ':' as KEY_SEPARATOR, so the key splits back into the two parts the trace
		// parser accepts.
		return assemblyName + ":" + methodMetadataToken;
	}
}
