package com.melnevo.service.testgap.upload;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * Base class for processing uploads that are based on source locations.
 */
public abstract class SourceLocationBasedUploadServiceBase<T,
		S extends SessionBasedExternalAnalysisServiceQueryOptions>
		extends SessionBasedExternalAnalysisServiceBase<S> {

	/**
	 * All reports of one request are merged into a single set first, so an ID present in several
	 * reports is mapped and stored only once.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> bodyParts,
			S parameters) throws BadRequestException, StorageException {
		Set<T> ids = new HashSet<>();
		for (IExternalUploadRequestPart part : bodyParts) {
			// The cast relies on the request parts having been built from body part wrappers, as
			// both upload paths do.
			ids.addAll(parseReport((BodyPartWrapper) part));
		}

		/* The mapping is looked up on the default branch at the session's commit. */
		HistoryAccessOption historyAccessOption =
				ExternalUploadServiceUtils.getAccessOptionForDefaultBranch(session.getCommit());
		// All files are inserted in one call as a single import info batch, merged with what the
		// session already holds.
		sessionIndex.insertAndMergeImportInfos(session,
				Collections.singletonList(doMappingAndCreateImportInfos(historyAccessOption, ids, parameters)));
	}

	/**
	 * Parse the reports and collect executed ids.
	 */
	protected abstract Set<T> parseReport(BodyPartWrapper bodyPartWrapper);

	/**
	 * Map ids to source locations and create
	 * {@link com.melnevo.index.external.input.info.ExternalAnalysisImportInfo ExternalAnalysisImportInfos} for the
	 * mapped ids.
	 */
	protected abstract ExternalAnalysisImportInfos doMappingAndCreateImportInfos(
			HistoryAccessOption historyAccessOption,
			Set<T> ids, S parameters) throws StorageException;

	/**
	 * Processes upload without a session file.
	 */
	protected void processVersionBased(S parameters,
			List<FormDataBodyPart> reports) throws StorageException, IOException {
		// Reports are read and logged before the session is created and processed.
		List<BodyPartWrapper> bodyParts = readFormDataBodyParts(reports);
		logManager.logReports(bodyParts);
		// "auto-create" makes the session be created, filled and committed within this request,
		// matching the single call of the version-based endpoint.
		process(EHttpMethod.POST, new ArrayList<>(bodyParts), parameters, "auto-create");
	}

	/**
	 * Creates the service parameters that are necessary for the version-based endpoints.
	 */
	protected VersionBasedExternalUploadServiceQueryOptions createParameters(String version, String message,
			String partition)
			throws StorageException {
		// The version is logged before it is resolved, so an unknown version still shows up in the
		// log.
		logManager.logParameter("version", version);
		// The version index is opened for every version-based upload, whatever the kind of trace,
		// so the upload needs the PDB versions to be registered in the same project.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		CommitDescriptor commitDescriptor = ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(versionIndex,
				version);
		// Only the branch and timestamp are carried over, as an unresolved descriptor for the
		// session to resolve.
		UnresolvedCommitDescriptor unresolvedCommitDescriptor =
				new UnresolvedCommitDescriptor(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion(version);
		parameters.setUploadMessage(message);
		parameters.setPartition(partition);
		parameters.setCommit(unresolvedCommitDescriptor);
		return parameters;
	}

	/**
	 * Creates an import info for the locations and all lines contained in this locations.
	 */
	public static ExternalAnalysisImportInfoLineCoverage createImportInfo(
			long targetCommitTimestamp,
			String uniformPath, List<SourceLocation> locations) {
		// The first argument is -1 and the flag is true; the timestamp marks the commit that the
		// coverage applies to.
		LineCoverageInfo coverageInfo = new LineCoverageInfo(-1L, targetCommitTimestamp, true);
		for (SourceLocation location : locations) {
			// The region bounds are inclusive: a region from 10 to 12 marks lines 10, 11 and 12.
			// Lines shared by overlapping locations are added again with the same value.
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); i++) {
				// The actual coverage is unknown, so lines are only marked as partially covered to show they were executed
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}
		return new ExternalAnalysisImportInfoLineCoverage(uniformPath,
				coverageInfo);
	}
}
