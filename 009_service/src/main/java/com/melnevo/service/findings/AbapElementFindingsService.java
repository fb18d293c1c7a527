/*
 * Answers ABAP findings queries for a project, either across the whole code root or for one named
 * ABAP object. For an object, the object name becomes a file name, with function groups getting a
 * prefixed name. That file name is looked up in the path lookup index at the history point derived
 * from the filter's commit. The matches are narrowed to a path whose parsed element type equals
 * the requested type, and that path is queried together with the includes the include index
 * reports for it. Findings for each path come from the base class's retrieval method and are
 * merged into one result.
 */
package com.melnevo.service.findings;

import com.google.common.collect.ImmutableList;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.service.findings.options.FindingSortOptions;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Provides a REST controller that provides a query interface for ABAP findings.
 */
@Path("api/projects/{project}/findings/abap")
public class AbapElementFindingsService extends ElementFindingsServiceBase implements IAbapElementFindingsServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The optional first group matches a leading namespace enclosed in exclamation marks and the
	 * second takes the rest. Because the second group accepts any text, including an empty string,
	 * the pattern finds a match for every name.
	 */
	private static final Pattern NAMESPACED_OBJECT_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	@Override
	public ExtendedFindingsWithCount getAbapFindings(
			FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions) throws StorageException {
		return retrieveFilteredFindingsWithSortingAndPagination(UniformPath.codeRoot(), false, findingsFilterSettings,
				sortOptions, paginationOptions);
	}

	@Override
	public ExtendedFindingsWithCount getAbapFindings(
			EAbapObjectType objectType,
			UniformPath sourceObject,
			FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions,
			boolean reportMissingObjects) throws StorageException {

		String abapFileName = sourceObject.getLastSegment();

		if (objectType == EAbapObjectType.FUGR) {
			Matcher matcher = NAMESPACED_OBJECT_PATTERN.matcher(abapFileName);
			// This assertion cannot fail for this pattern. For example, "!NS!FOO" gives group 1
			// "!NS!" and group 2 "FOO", so the name becomes "!NS!SAPLFOO". For "FOO", group 1 is
			// null, emptyIfNull turns it into "", and the name becomes "SAPLFOO".
			CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + abapFileName);
			// since function groups consist of many function modules, we assign all findings to the function group
			abapFileName = StringUtils.emptyIfNull(matcher.group(1)) + "SAPL" + matcher.group(2);
		}

		// The same history option is used for the path lookup and for the include index, so both
		// read the state at the filter's commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());

		List<String> paths = lookupAbapObject(historyAccessOption, abapFileName);

		// If several looked-up paths have the requested type, findAny picks one of them. Paths
		// that cannot be parsed are dropped by isOfType.
		Optional<UniformPath> uniformPath = paths.stream()
				.filter(path -> isOfType(path, objectType)).findAny().map(UniformPathCompatibilityUtil::convert);

		if (uniformPath.isEmpty()) {
			if (reportMissingObjects) {
				throw new NotFoundException("Source object not found.");
			} else {
				// we return empty results for unknown source objects if the data is not explicitly requested
				return new ExtendedFindingsWithCount(Collections.emptyList(), 0, 0, 0);
			}
		}
		if (objectType == EAbapObjectType.FUGR) {
			// use the parent since it contains all findings that need to be displayed anyway
			uniformPath = Optional.of(uniformPath.get().getParent());
		}

		return getFindingsConsiderTransitiveIncludes(findingsFilterSettings, sortOptions, paginationOptions,
				historyAccessOption, uniformPath.get());
	}

	/**
	 * Additionally includes the findings from transitively included ABAP includes,
	 * but excludes findings in non-transitively included objects.
	 */
	private ExtendedFindingsWithCount getFindingsConsiderTransitiveIncludes(
			FindingsFilterSettings settings,
			FindingSortOptions sort,
			FindingsPaginationOptions pagination,
			HistoryAccessOption historyAccessOption,
			UniformPath uniformPath) throws StorageException {
		AbapIncludeIndex includeIndex = openProjectIndex(AbapIncludeIndex.class, historyAccessOption);

		// The object's own findings are fetched first and form the starting point of the merge.
		ExtendedFindingsWithCount resultFindingsWithCount = retrieveFilteredFindingsWithSortingAndPagination(
				uniformPath, false, settings, sort, pagination);
		// The include index is queried with the object's path string alone.
		SetMap<String, String> outboundsTransitive = includeIndex.getOutboundsTransitive(Collections.singletonList(uniformPath.toString()));

		// Each include path string is split on the uniform path separator to rebuild a
		// UniformPath. It is then queried with the same filter, sort and pagination options as the
		// object, and the result is merged into the running total. With no includes, the object's
		// own result is returned unchanged.
		for (String path : outboundsTransitive.getValues()) {
			UniformPath includePath = UniformPath.ofSegments(path.split(UniformPathUtils.SEPARATOR));
			ExtendedFindingsWithCount findingsWithCount = retrieveFilteredFindingsWithSortingAndPagination(
					includePath, false, settings, sort, pagination);
			resultFindingsWithCount = ExtendedFindingsWithCount.merge(resultFindingsWithCount, findingsWithCount);
		}

		return resultFindingsWithCount;
	}

	private ImmutableList<String> lookupAbapObject(HistoryAccessOption processInfo, String objectName) throws StorageException {
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, processInfo);
		// An exact lookup of the name with the ".abap" extension is tried first. Only if it finds
		// nothing does the code fall back to a suffix lookup of the name followed by ").abap".
		Optional<Pair<String, ImmutableList<String>>> result = lookupIndex.lookupPath(objectName + ".abap");
		if (result.isPresent()) {
			return result.get().getSecond();
		} else {
			return lookupIndex.lookupSuffix(objectName + ").abap");
		}
	}

	/**
	 * Returns whether the uniform path corresponds to the given type.
	 */
	private static boolean isOfType(String uniformPath, EAbapObjectType objType) {
		ParsedAbapElementPath parsedPath;
		try {
			// A path that cannot be parsed as an ABAP element is logged and treated as not
			// matching, so one bad path does not abort the whole lookup.
			parsedPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
		return parsedPath.getElementName().getObjectType() == objType;
	}

}
