/*
 * Two read-only REST endpoints over an analysis profile's edit history, both reading the versioned
 * profile index from the global storage system. The first returns the recorded edit versions as
 * stored. The second reuses the first and maps each version to its lastEdited timestamp, keeping
 * the same order and length.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex.AnalysisProfileEditVersion;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves information about the edit history of profiles.
 */
@Path("api/analysis-profiles")
public class AnalysisProfileEditHistoryService extends ApiBase {

	/**
	 * Returns the different versions the analysis profile went through during the version history.
	 */
	@GET
	@Path("history/{analysisProfileName}")
	@Operation(summary = "Analysis Profile Edit History", description = "Returns the different versions of an analysis profile containing a version corresponding to each time the analysis profile was edited.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "analysisProfileName")
	public List<AnalysisProfileEditVersion> getAnalysisProfileEditVersionHistory(
			@PathParam("analysisProfileName") String analysisProfile) throws StorageException {
		AnalysisProfileVersionedIndex analysisProfileIndex = serviceInfo.getIndexLayer().openGlobalStorageSystem()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileVersionHistory profileVersionHistory = analysisProfileIndex
				.getAnalysisProfileVersionHistory(analysisProfile);
		// When the index holds no history for this name, an empty list is returned instead of an
		// error, and the timestamps endpoint then also returns an empty list.
		if (profileVersionHistory == null) {
			return List.of();
		}
		return profileVersionHistory.history();
	}

	/**
	 * Returns the timestamps of each creation of an entry into the analysis profile edit
	 * history.
	 */
	@GET
	@Path("history-timestamps/{analysisProfileName}")
	@Operation(summary = "Analysis Profile Edit History Creation Times", description = "Returns a list of timestamps, each corresponding to the creation of a new profile edit history entry.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "analysisProfileName")
	public List<Long> getAnalysisProfileEditVersionHistoryTimestamps(
			@PathParam("analysisProfileName") String analysisProfile) throws StorageException {
		// Calls the history endpoint method directly, so the same lookup and empty-list rule
		// apply; timestamps come in the order the history list holds the versions.
		List<AnalysisProfileEditVersion> versionHistory = getAnalysisProfileEditVersionHistory(analysisProfile);
		return versionHistory.stream().map(AnalysisProfileEditVersion::lastEdited).toList();
	}
}
