/*
 * Runs each sample of a benchmark data file through AiFindingResolutionEngine and writes one JSON
 * result per sample. main reads the data file, the JSON config and a prompt generator name,
 * registers the configured LLM as a server option, and wraps it in an ILlmEngine.
 * executeAiFindingResolutionBenchmark then works through the samples one at a time, giving each a
 * fresh engine and CollectingMonitor, and throttles to the configured request rate. The results
 * land in a path derived from the data file's location.
 */
package com.melnevo.index.ai.findings;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiEngineProviderOptionBase;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.ai.IAiObservabilityMonitor;
import com.melnevo.index.ai.ILlmEngine;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Executes a benchmark collection for the AI based solving of findings. Takes a data file with the benchmark samples,
 * a benchmark config and a prompt generator. The transformations are executed in the benchmark the same way Melnevo
 * would execute them. Writes the output into a results folder next to the data folder.
 */
public class AiFindingResolutionBenchmark {
	public static void main(String[] args) throws IOException, JsonSerializationException, StorageException,
			ServiceCallException {
		// All three arguments are positional and required; any other count exits with status 1
		// before any file is read.
		if (args.length != 3) {
			System.err.println("Call with three parameters: <data file> <config file> <prompt generator>");
			System.exit(1);
		}
		Path dataFile = Path.of(args[0]);
		BenchmarkInputFile input = JsonUtils.deserializeFromJson(FileSystemUtils.readFileUTF8(dataFile),
				BenchmarkInputFile.class);

		Path configFile = Path.of(args[1]);
		BenchmarkConfig config = JsonUtils.deserializeFromJson(FileSystemUtils.readFileUTF8(configFile),
				BenchmarkConfig.class);

		String promptGenerator = args[2];
		EAiFindingResolutionPromptGenerator generator = EnumUtils.valueOfIgnoreCase(
				EAiFindingResolutionPromptGenerator.class, promptGenerator);
		// valueOfIgnoreCase yields null for an unknown name, so "rule-based" and "RULE-BASED"
		// match the same constant while a typo exits here.
		if (generator == null) {
			System.err.println("Invalid prompt generator: " + promptGenerator);
			System.exit(1);
		}

		// The option is loaded under the key "ai-engine.<llmName>/benchmark" and read back with
		// the same name and the instance "benchmark". The load must come first, or the lookup has
		// nothing to find.
		String optionName = "ai-engine." + config.llmName;
		ServerOptionRegistry.getInstance().loadServerOptionsFromFileContent(
				JsonUtils.serializeToJSON(Map.of(optionName + "/benchmark",
						resolve1PasswordRefs(config.llmParameters)))
		);
		AiEngineProviderOptionBase option = ServerOptionRegistry.getInstance().getServerMultiOption(optionName,
				"benchmark", AiEngineProviderOptionBase.class, null);
		String validationResult = option.validate(null, null);
		if (validationResult != null) {
			System.err.println("Validation of config failed: " + validationResult);
			System.exit(1);
		}

		// Each prompt builds a new completer whose metric callback feeds the current sample's
		// monitor. orElseThrow fails the run if the option yields no completer.
		ILlmEngine llmEngine = (prompt, monitor) -> {
			ILlmCompleter completer = option.createCompleter(monitor::reportMetric).orElseThrow();
			return completer.complete(prompt);
		};
		BenchmarkOutputFile output = executeAiFindingResolutionBenchmark(input, llmEngine, generator,
				config.maxRequestsPerMinute);

		// We assume that the data file is placed in <base>/data/<llm-model>/.
		Path basePath = dataFile.getParent().getParent().getParent();
		// And then write to <base>/results/<llm-model>/<prompt-type>/<config-file-name>
		Path targetFile = basePath.resolve("results").resolve(dataFile.getName(dataFile.getNameCount() - 2))
				.resolve(generator.name().toLowerCase()).resolve(configFile.getFileName());
		// For base/data/model-x/samples.json with generator FOO and config fast.json, the three
		// getParent calls give base and getName(count - 2) gives model-x. The target is
		// base/results/model-x/foo/fast.json.
		FileSystemUtils.writeFileUTF8(targetFile, JsonUtils.serializeToJSONPrettyPrint(output));

		System.out.println("done");
	}

	private static Map<String, String> resolve1PasswordRefs(Map<String, String> llmParameters) {
		return llmParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> resolve1PasswordRef(entry.getValue())));
	}

	/**
	 * A prefixed value is replaced by the trimmed stdout of the external "op read" command. A
	 * non-zero exit code or an IOException becomes an unchecked exception that ends the whole run.
	 */
	private static String resolve1PasswordRef(String value) throws RuntimeException {
		if (!value.startsWith("op://")) {
			return value;
		}
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new String[] { "op", "read", value });
			if (result.getReturnCode() == 0) {
				return result.getStdout().trim();
			} else {
				throw new RuntimeException(
						"Failed to use 1password to resolve '" + value + "': " + result.getStderr());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static @NonNull BenchmarkOutputFile executeAiFindingResolutionBenchmark(BenchmarkInputFile input,
																					ILlmEngine llmEngine, EAiFindingResolutionPromptGenerator promptGenerator,
																					int maxRequestsPerMinute) {
		int count = 0;
		BenchmarkOutputFile output = new BenchmarkOutputFile(input.version, new ArrayList<>());

		// A rate of zero or below leaves the delay at 0, which means no throttling. With 30 per
		// minute the gap is 60 s / 30 = 2 s.
		long delayNanos = 0;
		if (maxRequestsPerMinute > 0) {
			delayNanos = Duration.ofMinutes(1).toNanos() / maxRequestsPerMinute;
		}
		for (BenchmarkSample sample : input.samples) {
			long startNanos = System.nanoTime();
			// A fresh monitor and engine per sample keep each result's steps and metrics from
			// mixing with the previous sample's.
			CollectingMonitor monitor = new CollectingMonitor();
			AiFindingResolutionEngine engine = new AiFindingResolutionEngine(llmEngine, promptGenerator, monitor);
			// Only the message and location matter to the prompt; the other finding fields are
			// placeholders.
			TrackedFinding finding = new TrackedFinding("unused", "unused", sample.findingMessage,
					sample.findingLocation, "unused-id", null, null, CodeScopeName.DEFAULT);
			ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, sample.language);
			@SuppressWarnings("deprecation") TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing(
					sample.findingLocation.getUniformPath(), language,
					sample.fileContent);
			FindingTypeDescription findingDescription = new FindingTypeDescription("not-used",
					sample.findingDescription, EAnalysisTool.MELNEVO);
			String resolution;
			try {
				resolution = engine.suggestResolution(finding, element, findingDescription);
			} catch (FindingResolutionException e) {
				// A failed resolution does not stop the run; its exception message is stored as
				// that sample's output instead.
				resolution = e.getMessage();
			}
			BenchmarkResult result = new BenchmarkResult(sample.id, resolution, monitor.metrics, monitor.steps);
			output.results.add(result);

			count += 1;
			System.out.println("Completed " + count + " of " + input.samples.size() + " samples");

			// The time already spent on the sample counts toward the gap. With a 2 s gap and a 0.5
			// s sample, this sleeps 1500 ms plus 1, and the extra millisecond makes up for
			// toMillis truncating.
			long requiredDelay = delayNanos - (System.nanoTime() - startNanos);
			if (requiredDelay > 0) {
				ThreadUtils.sleep(Duration.ofNanos(requiredDelay).toMillis() + 1);
			}
		}
		return output;
	}

	private record BenchmarkConfig(String llmName, Map<String, String> llmParameters,
								   Map<String, String> llmEnvParameters, int maxRequestsPerMinute) {
	}

	private record BenchmarkInputFile(String version, List<BenchmarkSample> samples) {
	}

	private record BenchmarkSample(String id, String findingMessage, String findingDescription,
								   TextRegionLocation findingLocation, String fileContent, String language) {
	}

	private record BenchmarkOutputFile(String version, List<BenchmarkResult> results) {
	}

	private record BenchmarkResult(String id, String output, Map<String, Double> metrics, Map<String, String> steps) {
	}

	/**
	 * Plain maps hold the reports, so a repeated step or metric name keeps only the last value
	 * reported.
	 */
	private static class CollectingMonitor implements IAiObservabilityMonitor {

		private final Map<String, String> steps = new HashMap<>();
		private final Map<String, Double> metrics = new HashMap<>();

		@Override
		public void reportIntermediateStep(String name, String content) {
			steps.put(name, content);
		}

		@Override
		public void reportMetric(String name, double value) {
			metrics.put(name, value);
		}
	}
}
