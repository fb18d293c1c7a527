/*
 * Returns up to ten randomly chosen files below a uniform path whose Source Lines of Code value
 * lies between min and max, inclusive, and whose path matches a regex. Candidate paths come from
 * AuditUtils. The metrics directory index and the public metric schema are used both to read each
 * file's size and to build its CodeFileInfo. Candidates are drawn without replacement until ten
 * match or none are left.
 */
package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/* This service lists a set of randomly selected files with the given filter. */
@Path("api/projects/{project}/random-files")
public class RandomFilePickerService extends ApiBase {

	/**
	 * The parameter names are public constants so other code can build request URLs for this
	 * endpoint.
	 */
	public static final String MIN_FILE_SIZE_PARAMETER_NAME = "min";

	public static final String MAX_FILE_SIZE_PARAMETER_NAME = "max";
	public static final String REGEX_FILTER_PARAMETER_NAME = "regex";
	public static final String UNIFORM_PATH_PARAMETER_NAME = "uniform-path";
	/**
	 * Upper bound on the number of files returned per request.
	 */
	private static final int NUMBER_OF_FILES = 10;

	@GET
	@RequiresProjectPermission({ EProjectPermission.VIEW })
	@Operation(summary = "Select random files.", description = "Select files randomly for manual review in an audit.", tags = {
			"Audit" })
	public List<CodeFileInfo> getRandomFilesInRange(
			@Parameter(description = "The minimum file size in SLoC to be a valid selection.", required = true) @QueryParam(MIN_FILE_SIZE_PARAMETER_NAME) int min,
			@Parameter(description = "The maximum file size in SLoC to be a valid selection.", required = true) @QueryParam(MAX_FILE_SIZE_PARAMETER_NAME) int max,
			@Parameter(description = "Filters the randomly picked files by Java Regex(e.g. '*.java' only shows files ending with '.java')", required = true, allowEmptyValue = true) @QueryParam(REGEX_FILTER_PARAMETER_NAME) Pattern regex,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the random files for.", required = true, allowEmptyValue = true) @QueryParam(UNIFORM_PATH_PARAMETER_NAME) UniformPath uniformPath)
			throws StorageException {
		// A missing regex parameter is replaced by a pattern that matches every path.
		if (regex == null) {
			regex = Pattern.compile(".*");
		}
		HistoryAccessOption options = determineHistoryOption(commit);
		return selectFilesRandomlyInRange(min, max, regex, options, uniformPath);
	}

	/* Picks up to NUMBER_OF_FILES random matching files from the index */
	private List<CodeFileInfo> selectFilesRandomlyInRange(int minFileSize, int maxFileSize, Pattern regex,
			HistoryAccessOption options, UniformPath uniformPath) throws StorageException {
		List<CodeFileInfo> result = new ArrayList<>();
		List<UniformPath> keys = AuditUtils.getSubUniformPaths(serviceInfo, options, uniformPath);
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", options);
		// The schema is read through an unbranched access option, while the metric values come
		// from the requested branch and commit.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				options.cloneToUnbranchedAccessOption()).getPublicSchema();

		// Each drawn key is removed whether it matches or not, so the loop runs at most once per
		// candidate and can return fewer than ten files. For example, with 25 candidates and 3
		// matches, all 25 are drawn and 3 are returned.
		while (!keys.isEmpty() && result.size() < NUMBER_OF_FILES) {
			int random = ThreadLocalRandom.current()
					.nextInt(0, keys.size());
			UniformPath key = keys.get(random);
			// The size check runs before the regex, so a candidate with a null or non-numeric size
			// value fails the whole request even if its path would not have matched.
			if (isWithinFileSizeRange(key.toString(), minFileSize, maxFileSize, metricDirectoryIndex, schema)
					&& regex.matcher(key.toString())
					.find()) {
				// Results stay in the order in which they were drawn.
				result.add(CodeFileInfo.create(key, metricDirectoryIndex, schema));
			}
			// The candidate list must be modifiable because picked keys are removed from it.
			keys.remove(key);
		}

		return result;
	}

	/* checks if the content of the file is within the allowed filesize */
	private static boolean isWithinFileSizeRange(String key, int minFileSize, int maxFileSize,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema)
			throws StorageException, AssertionError {
		MetricDirectoryEntry entry = metricDirectoryIndex.getMetricDirectoryEntry(key);
		// The schema maps the metric name to its column position in the directory entry.
		Object metricValue = entry.getValue(schema.getValuePosition("Source Lines of Code"));
		// A null value fails the assertion, and a non-numeric value gives a 500 response; neither
		// case is skipped.
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");

		if (!(metricValue instanceof Number fileSize)) {
			throw new InternalServerErrorException("Obtained metric Value not a Number.");
		}

		// Both bounds are inclusive and compared after truncating to int, e.g. 12.7 counts as 12.
		// If min is greater than max, no file matches.
		return minFileSize <= fileSize.intValue() && fileSize.intValue() <= maxFileSize;
	}
}
