package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.DotNetUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Utility class to analyze a symbol file with an external process and read its method mappings.
 */
public class MethodMappingAnalysisUtils {

	/**
	 * name of the executable file
	 */
	private static final String METHOD_MAPPING_ANALYZER_NAME = "Bummer.exe";

	/**
	 * Timeout passed to ProcessUtils.executeOrThrow for one analyzer run; reaching it makes the
	 * call fail instead of waiting on a hung process.
	 */
	private static final int ANALYZER_TIMEOUT = 120;

	/**
	 * Runs the analyzer on one symbol file and returns its single mapping container. Any process
	 * failure is rethrown as SolmeRioException; output that is not exactly one JSON container fails
	 * the assertion.
	 */
	public static MethodMappingContainer analyzeSymbolFile(String debugInfoContainerPath,
														   String assemblyName) throws SolmeRioException {
		File bummerDir = NativeLibUtil.getNativeLib("bummer");
		String executablePath = new File(bummerDir, METHOD_MAPPING_ANALYZER_NAME).getAbsolutePath();

		ProcessBuilder builder = DotNetUtils.createDotNetProcessBuilder(executablePath,
				"-f:" + debugInfoContainerPath, "-a:" + assemblyName);

		ProcessUtils.ExecutionResult result = ProcessUtils.executeOrThrow(builder, null, ANALYZER_TIMEOUT,
				SolmeRioException::new);
		String json = result.getStdout();
		MethodMappingContainer[] mappings = JsonUtils.deserializeFromJson(json, MethodMappingContainer[].class);
		// The analyzer prints a JSON array; only one entry is expected because exactly one
		// assembly is named.
		CCSMAssert.isTrue(mappings.length == 1, "Expected to get exactly one mapping but was: " + json);
		return mappings[0];
	}

	/**
	 * Filled by Jackson from the analyzer JSON. The fields are null until deserialization sets
	 * them, so the getters return null when a property is absent.
	 */
	public static class MethodMappingContainer {
		@JsonProperty("MethodMappings")
		private final List<MethodMapping> methodMappings = null;

		@JsonProperty("AssemblyName")
		private final String assemblyName = null;

		public List<MethodMapping> getMethodMappings() {
			return methodMappings;
		}

		public String getAssemblyName() {
			return assemblyName;
		}

	}

	public static class MethodMapping {

		/** The line where the compiler adds hidden instructions. */
		public static final int COMPILER_HIDDEN_LINE = 0xfeefee;

		@JsonProperty("MethodToken")
		private final Integer methodToken = null;

		@JsonProperty("SourceFile")
		private final String sourceFile = null;

		@JsonProperty("StartLine")
		private final Integer startLine = null;

		@JsonProperty("EndLine")
		private final Integer endLine = null;

		/**
		 * Throws a NullPointerException when the JSON held no MethodToken, because the null
		 * Integer is unboxed.
		 */
		public String getMethodToken() {
			return Integer.toString(methodToken);
		}

		public Optional<String> getSourceFile() {
			return Optional.ofNullable(sourceFile);
		}

		/**
		 * Unboxes both lines, so a missing StartLine or EndLine throws. Lines can equal
		 * COMPILER_HIDDEN_LINE and are not filtered here.
		 */
		public LineBasedRegion getRegion() {
			return new LineBasedRegion(startLine, endLine);
		}
	}
}
