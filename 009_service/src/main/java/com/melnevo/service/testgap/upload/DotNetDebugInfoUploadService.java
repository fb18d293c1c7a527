/*
 * Accepts and deletes uploads of .NET symbol files, keeping the method mappings extracted from
 * them in the mapping index at the commit recorded for a program version. Mappings are layered by
 * commit, so writing at an older commit needs a rewind. First the mappings of the commits
 * collected from just before the upload commit onward are captured. The branching layer is rolled
 * back, the upload commit's mappings are rewritten or dropped, and the captured mappings of later
 * commits are written back in order. Upload and delete share this sequence, and when later
 * mappings had to be replayed, a forced rollback job is scheduled.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/** Upload service for PDB files. */
@Path("api/projects/{project}/external-analysis/dotnet-debug-info")
public class DotNetDebugInfoUploadService extends ExternalUploadServiceBase {

	/** Uploads a PDB or MDB file to the Melnevo service. */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Upload debug info", description = "Uploads PDB or MDB files for analysis. " +
			"Processes an upload of method mapping information.",
			tags = {"External Analysis", "Debugging"})
	@Consumes("multipart/form-data")
	public void uploadDebugInfo(@Parameter(description = "The parameter that contains the program version to " +
			"which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
								@Parameter(description = "This parameter can be used to pass a timestamp " +
										"giving the time (in milliseconds since 1970) for which " +
										"the data should be provided. This can optionally be prefixed by the " +
										"name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
								@Parameter(schema = @Schema(name = "file", type = "string", format = "binary"))
								@RequestBody(required = true) FormDataMultiPart multiPart) throws StorageException {
		// All later steps write to the commit returned by the version index, which is not
		// necessarily the one derived from the request.
		CommitDescriptor uploadCommit = storeProgramVersion(version, commit);
		List<CommitDescriptor> rollbackedCommits = new ArrayList<>();
		// The two lists run in parallel: the mappings at index i belong to the commit at index i.
		// restoreRollbackedMappingsToIndex depends on this pairing.
		List<PairList<String, SourceLocation>> rollbackedMappings = new ArrayList<>();

		// This must precede the write of the new files, because it captures and rolls back the
		// later commits first. The false flag makes it restore the mappings already present at the
		// upload commit.
		insertMethodMappings(rollbackedCommits, rollbackedMappings, uploadCommit, false);
		// New mappings are written at the upload commit, on top of any mappings restored there by
		// the previous step.
		collectAndStoreUploadedMappings(multiPart, uploadCommit);
		restoreRollbackedMappingsToIndex(rollbackedCommits, rollbackedMappings);
		// insertMethodMappings removes the upload commit's own entry first. So an upload that only
		// touches its own commit, with nothing captured after it, schedules no job.
		scheduleTriggers(!rollbackedMappings.isEmpty(), uploadCommit);
	}

	/** Removes uploaded PDB info from the Melnevo service. */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Delete debug info", description = "Deletes a program version.",
			tags = {"External Analysis", "Debugging"})
	public void removeUploadedDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded " +
					"coverage belongs.", required = true) @QueryParam("version") String version)
			throws StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// The commit is read before the version entry is removed on the next line, because the
		// rollback steps below still need it.
		CommitDescriptor uploadCommit = versionIndex.getVersionCommit(version);
		versionIndex.removeVersion(version);

		List<CommitDescriptor> rollbackedCommits = new ArrayList<>();
		List<PairList<String, SourceLocation>> rollbackedMappings = new ArrayList<>();

		// The true flag drops the upload commit's own captured mappings instead of rewriting them,
		// while later commits are still captured and replayed.
		insertMethodMappings(rollbackedCommits, rollbackedMappings, uploadCommit, true);
		restoreRollbackedMappingsToIndex(rollbackedCommits, rollbackedMappings);
		scheduleTriggers(!rollbackedMappings.isEmpty(), uploadCommit);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Names the store behind this service's external results: the dot-net-method-mappings
		// store of the mapping index.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

	private CommitDescriptor storeProgramVersion(String version, UnresolvedCommitDescriptor commit) throws StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// When the request carries no usable commit, the current time is passed as the fallback
		// timestamp.
		CommitDescriptor newCommit = resolveCommitWithFallbackTimestamp(commit, System.currentTimeMillis());
		return versionIndex.setCommitForVersionUnlessItExists(version, newCommit);
	}

	private void insertMethodMappings(List<CommitDescriptor> rollbackedCommits,
									  List<PairList<String, SourceLocation>> rollbackedMappings,
									  CommitDescriptor uploadCommit, boolean isDeleteRequest) throws StorageException {
		// The rollback target is a timestamp just below the upload commit's, which lets the upload
		// commit itself be rewritten.
		CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
		CommitLayeringBranchingLayer branchingLayer = openExternalResultBranchingLayer();
		rollbackedCommits.addAll(collectCommitsNewerThanCommit(branchingLayer, rollbackCommit));
		// Mappings are read out for each collected commit before the rollback below discards them,
		// and they are kept in the same order as the commits.
		rollbackedMappings.addAll(extractMethodMappings(branchingLayer, rollbackedCommits));

		// When no commits were collected, for example for an upload to a new latest commit, no
		// rollback is performed.
		if (!rollbackedCommits.isEmpty()) {
			// The rollback map has a single entry, so only the upload commit's branch is rolled
			// back.
			branchingLayer.performRollback(Collections.singletonMap(rollbackCommit.getBranchName(),
					rollbackCommit.getTimestamp()));
		}

		// When the first captured commit is the upload commit, its entry is taken off both lists
		// so that it is not replayed later. On upload its previous mappings are written back
		// before the new files are processed; on delete they are discarded.
		if (firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommits)) {
			CommitDescriptor commit = rollbackedCommits.remove(0);
			PairList<String, SourceLocation> mapping = rollbackedMappings.remove(0);
			if (!isDeleteRequest) {
				openDotNetMethodMappingIndex(commit).setMappings(mapping);
			}
		}
	}

	private DotNetMethodMappingIndex openDotNetMethodMappingIndex(CommitDescriptor uploadCommit) throws StorageException {
		// Reads from head but writes at the given commit's branch and timestamp, so every write
		// through this index lands at that commit.
		return openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
	}

	private void collectAndStoreUploadedMappings(FormDataMultiPart multiPart, CommitDescriptor uploadCommit)
			throws StorageException {
		try {
			collectMappings(multiPart, uploadCommit);
		} catch (IOException e) {
			// An I/O failure while copying parts or extracting mappings becomes a 500 response. A
			// StorageException passes through unchanged.
			throw new InternalServerErrorException("Unable to collect mappings of the uploaded symbol files", e);
		}
	}

	private void collectMappings(FormDataMultiPart multiPart, CommitDescriptor commit)
			throws IOException, StorageException {
		// All copies live in a temporary directory scoped to this try block, so extraction has to
		// run before the block ends.
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {
			PairList<String, File> symbolFiles = new PairList<>();
			for (BodyPart part : multiPart.getBodyParts()) {
				String filePath = part.getContentDisposition().getFileName();
				// Only the last path segment of the client-supplied name is kept. It becomes the
				// key handed to extraction and supplies the temp file's extension.
				String fileName = FileSystemUtils.getLastPathSegment(filePath);

				// The temp file keeps the original extension, so Foo.pdb is copied to a file
				// ending in .pdb. The random part of the temp name keeps parts with the same name
				// apart.
				File tempFile = File
						.createTempFile("symbol_file", "." + FileSystemUtils.getFileExtension(fileName),
								tempDirectory.getPath().toFile());

				// Both streams are closed for each part, so each file is complete before it is
				// added to the list.
				try (InputStream in = part.getEntityAs(InputStream.class);
					 FileOutputStream out = new FileOutputStream(tempFile)) {
					FileSystemUtils.copy(in, out);
				}
				symbolFiles.add(fileName, tempFile);
			}

			// Extraction runs once for all parts together, after every part has been copied.
			MethodMappingUtils.extractAndStoreMethodMappings(symbolFiles, openDotNetMethodMappingIndex(commit));
		}
	}

	private static List<PairList<String, SourceLocation>> extractMethodMappings(
			CommitLayeringBranchingLayer branchingLayer, List<CommitDescriptor> newerCommits)
			throws StorageException {
		// Each commit is read through its own timestamp view of the branching layer, so the result
		// holds one mapping list per commit, in the order of newerCommits.
		return CollectionUtils.mapWithException(newerCommits, commit -> {
			IStore branchedView = branchingLayer.openStore(HistoryAccessOption
					.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			return new DotNetMethodMappingIndex(branchedView).getAllMappings();
		});
	}

	private void restoreRollbackedMappingsToIndex(List<CommitDescriptor> rollbackedCommits,
												  List<PairList<String, SourceLocation>> rollbackedMappings)
			throws StorageException {
		// Writes each captured mapping list back at its own commit, in list order, which rebuilds
		// the state above the upload commit.
		for (int i = 0; i < rollbackedCommits.size(); i++) {
			openDotNetMethodMappingIndex(rollbackedCommits.get(i)).setMappings(rollbackedMappings.get(i));
		}
	}

	private void scheduleTriggers(boolean needsRollback, CommitDescriptor uploadCommit) throws StorageException {
		if (needsRollback) {
			// The job starts from the same point just before the upload commit that
			// insertMethodMappings rolled back to.
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(),
					serviceInfo.getPrimaryPublicId(), ForceRollbackTrigger.class, rollbackCommit,
					"Scheduled due to PDB upload to an older commit.", UUID.randomUUID());
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), rollbackJob);
		}
	}

}
