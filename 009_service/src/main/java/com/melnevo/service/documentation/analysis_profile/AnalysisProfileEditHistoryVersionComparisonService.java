/*
 * Reports what changed in an analysis profile between two edit-history versions and rewrites check
 * ids into readable names. It loads the history and resolves the newer profile, using the live
 * profile when the requested version is current or beyond. It builds a configuration template from
 * that newer profile's languages and tools and computes the comparison. It then rebuilds the
 * difference records bottom-up: each group's added, removed and changed checks get readable names,
 * each quality indicator difference is recreated with those groups, and the profile difference and
 * comparison are recreated around them, copying every other field unchanged.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroupDifference;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileDifference;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileEditVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileEditVersionComparisonUtils;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileHistoryVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicatorDifference;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to retrieve differences between two versions of an analysis profile from the
 * edit history.
 */
@Path("api/analysis-profiles/compare-versions/{analysisProfileName}")
public class AnalysisProfileEditHistoryVersionComparisonService extends ApiBase {

	/**
	 * Returns null rather than an error when the profile has no history or the versions are not
	 * strictly ordered; e.g. oldVersion 5 with newVersion 5 or 3 gives null, while oldVersion 3
	 * with newVersion 5 proceeds.
	 */
	@GET
	@Operation(summary = "Analysis profile version difference", description = "Calculates and return the difference between an older edit version and a newer version of an analysis profile.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "analysisProfileName")
	public AnalysisProfileHistoryVersionComparison getAnalysisEditHistoryVersionDiff(
			@PathParam("analysisProfileName") String analysisProfile,
			@Parameter(required = true, description = "The version number of the newer version") @QueryParam("newVersion") int newVersion,
			@Parameter(required = true, description = "The version number of the older version") @QueryParam("oldVersion") int oldVersion)
			throws StorageException {
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = serviceInfo.getIndexLayer()
				.openGlobalStorageSystem().openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileVersionHistory editHistory = analysisProfileVersionedIndex
				.getAnalysisProfileVersionHistory(analysisProfile);

		if (editHistory == null || oldVersion >= newVersion) {
			return null;
		}

		AnalysisProfile newProfile = getNewAnalysisProfile(analysisProfile, newVersion, editHistory);

		ConfigurationTemplate template;
		try {
			// The template is built from the newer profile only, so readable names are looked up
			// against the newer profile's languages and tools.
			template = ConfigRegistry.getInstance().createConfigurationTemplate(newProfile.getLanguages(),
					newProfile.getTools(), getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			// A template that cannot be created is reported as 400.
			throw new BadRequestException("Unable to retrieve configuration template", e);
		}
		// The older profile is always taken from the history, never from the live index.
		AnalysisProfile oldProfile = editHistory.getProfileForVersionNumber(oldVersion);

		AnalysisProfileHistoryVersionComparison difference = AnalysisProfileEditVersionComparison
				.getAnalysisProfileComparison(oldProfile, newProfile);

		// The comparison may be null, in which case the transform returns null as well.
		return transformAllCheckIdsToReadableNames(difference, template);
	}

	/**
	 * If the {@code newVersion} is at least the latest version number of the edit history,
	 * the current {@link AnalysisProfile} from the global index is used. Else it uses the
	 * {@link AnalysisProfile} that corresponds to the version number of the new version
	 * profile in the edit history.
	 */
	private AnalysisProfile getNewAnalysisProfile(String analysisProfile, int newVersion,
			AnalysisProfileVersionHistory editHistory) throws StorageException {
		// Any version number at or past the latest recorded one selects the live profile; e.g.
		// with latest version 7, newVersion 9 reads the current index entry, while newVersion 6
		// reads history version 6.
		if (newVersion >= editHistory.getLatestVersion().versionNumber()) {
			AnalysisProfileVersionedIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileVersionedIndex.class);
			return analysisProfileIndex.getProfile(analysisProfile);
		} else {
			return editHistory.getProfileForVersionNumber(newVersion);
		}
	}

	/**
	 * Replaces the check ids in all analysis group differences of {@code difference} by
	 * readable names. Returns null if {@code difference} is null.
	 */
	private static AnalysisProfileHistoryVersionComparison transformAllCheckIdsToReadableNames(
			AnalysisProfileHistoryVersionComparison difference, ConfigurationTemplate template) {
		if (difference == null) {
			return null;
		}

		List<QualityIndicatorDifference> qualityIndicatorDifferences = new ArrayList<>();

		// Only the group differences inside each quality indicator difference are replaced;
		// indicator names, added and removed groups and other-option changes are copied as they
		// are.
		for (QualityIndicatorDifference qualityIndicatorDifference : difference.profileDifference()
				.qualityIndicatorDifference()) {
			List<AnalysisGroupDifference> analysisGroupDifferences = qualityIndicatorDifference
					.analysisGroupDifferences().stream().map((groupDifference) -> {
						// Each group difference is rebuilt with its checks renamed, using the
						// group's name to find its descriptor in the template.
						return transformCheckIdsToReadableNamesWithValue(groupDifference.name(),
								groupDifference.addedChecks(), groupDifference.removedChecks(),
								groupDifference.changedCheckOption(), template);

					})
					.toList();

			qualityIndicatorDifferences.add(new QualityIndicatorDifference(qualityIndicatorDifference.name(),
					qualityIndicatorDifference.oldName(), qualityIndicatorDifference.addedAnalysisGroups(),
					qualityIndicatorDifference.removedAnalysisGroups(), analysisGroupDifferences,
					qualityIndicatorDifference.changesOtherOptions()));
		}

		// update profileDifferences
		AnalysisProfileDifference analysisProfileDifferences = difference.profileDifference();
		// Records are recreated rather than modified; the arguments must stay in the
		// AnalysisProfileDifference constructor's order, with only the quality indicator
		// differences swapped for the rebuilt list.
		AnalysisProfileDifference newAnalysisProfileDifferences = new AnalysisProfileDifference(
				analysisProfileDifferences.languagesAdded(), analysisProfileDifferences.languagesRemoved(),
				analysisProfileDifferences.toolsAdded(), analysisProfileDifferences.toolsRemoved(),
				analysisProfileDifferences.qualityIndicatorRenames(),
				analysisProfileDifferences.addedQualityIndicators(), analysisProfileDifferences.removedQualityIndicators(),
				qualityIndicatorDifferences, analysisProfileDifferences.changesOtherOptions(),
				analysisProfileDifferences.descriptionDiff());

		return new AnalysisProfileHistoryVersionComparison(newAnalysisProfileDifferences, difference.commonLanguages(),
				difference.commonTools());
	}

	/**
	 * Every entry is a string array whose index 0 holds a check id; added and removed entries keep
	 * their index 1 value, and changed-option entries keep indices 1 and 2, so shorter arrays fail
	 * with ArrayIndexOutOfBoundsException.
	 */
	private static AnalysisGroupDifference transformCheckIdsToReadableNamesWithValue(String analysisGroupName,
			List<String[]> addedChecks, List<String[]> removedChecks, List<String[]> difference,
			ConfigurationTemplate template) {
		// The group descriptor is looked up once by name and reused for all three lists.
		AnalysisGroupDescriptor analysisGroup = template.getAnalysisGroup(analysisGroupName);

		List<String[]> transformedAddedChecks = addedChecks.stream()
				.map(strings -> new String[] {
						AnalysisProfileEditVersionComparisonUtils.transformCheckIdToReadableNames(strings[0],
								analysisGroup),
						strings[1] })
				.toList();

		List<String[]> transformedRemovedChecks = removedChecks.stream()
				.map(strings -> new String[] {
						AnalysisProfileEditVersionComparisonUtils.transformCheckIdToReadableNames(strings[0],
								analysisGroup),
						strings[1] })
				.toList();

		// Changed-option entries carry two values after the id, e.g. {id, a, b} becomes {readable
		// name, a, b}.
		List<String[]> changedCheckOption = difference.stream()
				.map(array -> {
					return new String[] {
							AnalysisProfileEditVersionComparisonUtils.transformCheckIdToReadableNames(array[0],
									analysisGroup),
							array[1], array[2] };
				})
				.toList();

		// The group name itself stays unchanged; only the check ids inside the three lists are
		// replaced.
		return new AnalysisGroupDifference(analysisGroupName, transformedAddedChecks, transformedRemovedChecks,
				changedCheckOption);
	}
}
