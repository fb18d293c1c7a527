/*
 * Serves read-only REST views of the history of external architecture uploads. Each upload is a
 * commit in the "external-architecture-uploads" store. A CommitLayeringBranchingLayer over that
 * store lists the commits by branch and timestamp, and extractArchitectureCommitUploadInfo reads
 * one commit's ArchitectureUploadInfo through an exact-commit view. The endpoints build on this:
 * commit counts per uniform path, the commits that touch one architecture marked as add/edit or
 * delete, and the upload info of the newest commit at or before a requested point. Results go out
 * as JSON through the nested Jackson-annotated types.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides access to architecture upload history information.
 */
@Path("api/projects/{project}/external-uploads/architectures")
public class ArchitectureExternalUploadInfoService extends ApiBase {

	/** Returns all architecture uniform paths for which commit info is saved. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architectures with commit count", description = "Returns architecture uniform paths and the number of commits per architecture for the project.", tags = {
			"Architecture" })
	public List<ArchitectureWithCommitCount> getArchitectures(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		IStore uploadStore = projectStorageSystem.<ExternalArchitectureUploadIndex>openStoreChecked(
				"external-architecture-uploads", ExternalArchitectureUploadIndex.class,
				projectStorageSystem, true, null);
		// A commit adds one to the count of each path in its uniform paths, so commits listing {a,
		// b} and {a} give a=2, b=1; paths that appear only as deleted are not counted.
		Map<String, Long> uniformPathToCommitCount = extractArchitectureUploadInfoList(
				new CommitLayeringBranchingLayer(uploadStore, new PlainCommitLayeringDataLayout())).stream()
						.flatMap(upload -> upload.architectureUploadInfo.getUniformPaths().stream())
						.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

		// Sorted by uniform path, so the output order does not depend on the HashMap's iteration
		// order.
		return uniformPathToCommitCount.entrySet().stream()
				.map(i -> new ArchitectureWithCommitCount(i.getKey(), i.getValue()))
				.sorted(Comparator.comparing(info -> info.uniformPath)).collect(Collectors.toList());
	}

	/**
	 * Returns all architecture upload commit information stored for the given
	 * architecture.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{architecture}/commits")
	@Operation(summary = "Get all architecture upload infos", description = "Returns architecture upload infos for the project.", tags = {
			"Architecture" })
	public List<CommitWithUserName> getArchitectureCommitUploadInfos(
			@PathParam("architecture") UniformPath architecture) throws StorageException {
		// Covers commits that list the architecture as uploaded or as deleted.
		return extractArchitectureUploadInfoListForPath(architecture, openCommitLayeringBranchingLayer()).stream()
				.map(upload -> {
					EUploadCommitType commitType = EUploadCommitType.ADD_EDIT;
					// A commit counts as DELETE whenever its deleted list holds the path, even if
					// its uniform paths also hold it.
					if (upload.architectureUploadInfo.getDeletedArchitectures().contains(architecture.toString())) {
						commitType = EUploadCommitType.DELETE;
					}
					return new CommitWithUserName(upload.commit, upload.architectureUploadInfo.getUsername(),
							commitType);
				}).sorted(Comparator.comparing(CommitWithUserName::getTimestamp).reversed()).collect(Collectors.toList());
	}

	/**
	 * The architecture is compared by its toString form, because the upload info stores paths as
	 * strings.
	 */
	static List<ArchitectureCommitUploadInfo> extractArchitectureUploadInfoListForPath(UniformPath architecture,
			CommitLayeringBranchingLayer uploadBranchingLayer) throws StorageException {
		return CollectionUtils
				.filter(extractArchitectureUploadInfoList(uploadBranchingLayer), upload -> upload.architectureUploadInfo
						.getUniformPaths().contains(architecture.toString())
						|| upload.architectureUploadInfo.getDeletedArchitectures().contains(architecture.toString()));
	}

	/**
	 * Returns the architecture upload info for the given commit descriptor. The
	 * HTTP code is 204 (no content) if no commit with the given descriptor
	 * exists.
	 */
	@GET
	@Path("{commit}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture upload info", description = "Returns architecture upload info for the specified commit.", tags = {
			"Architecture" }, responses = {
					@ApiResponse(responseCode = "204", description = "The commit does not exist.") })
	public @Nullable ArchitectureCommitUploadInfo getArchitectureCommitUploadInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		CommitLayeringBranchingLayer uploadBranchingLayer = openCommitLayeringBranchingLayer();

		// A null result is returned when no commit exists at or before the requested point, which
		// the annotation documents as HTTP 204.
		return extractArchitectureUploadInfo(uploadBranchingLayer, resolve(commit));
	}

	private static @Nullable ArchitectureCommitUploadInfo extractArchitectureUploadInfo(
			CommitLayeringBranchingLayer uploadBranchingLayer,
			CommitDescriptor artificialCommit) throws StorageException {
		// Finds the newest commit at or before the requested time; with uploads at 100 and 200, a
		// request for 150 yields the commit at 100.
		IBranchCommitInfo branchCommitInfo = uploadBranchingLayer
				.getNewestCommitBeforeOrAt(artificialCommit.getBranchName(),
						artificialCommit.getTimestamp());
		if (branchCommitInfo == null) {
			return null;
		}
		// Reads with the found commit's own branch and timestamp, not the requested ones, so the
		// exact-commit view names a commit that exists.
		return extractArchitectureCommitUploadInfo(uploadBranchingLayer, branchCommitInfo.getBranchName(),
				branchCommitInfo.getTimestamp());
	}

	/** Gets for each commit the architecture upload info for that commit. */
	public static List<ArchitectureCommitUploadInfo> extractArchitectureUploadInfoList(
			CommitLayeringBranchingLayer uploadBranchingLayer) throws StorageException {
		List<ArchitectureCommitUploadInfo> architectureUploadInfoList = new ArrayList<>();
		// Gives one entry per stored commit, in the order returned by
		// getAllBranchNamesAndTimestamps.
		PairList<String, Long> allBranchNamesAndTimestamps = uploadBranchingLayer.getAllBranchNamesAndTimestamps();
		for (int i = 0; i < allBranchNamesAndTimestamps.size(); i++) {
			architectureUploadInfoList
					.add(extractArchitectureCommitUploadInfo(uploadBranchingLayer,
							allBranchNamesAndTimestamps.getFirst(i),
							allBranchNamesAndTimestamps.getSecond(i)));
		}
		return architectureUploadInfoList;
	}

	private CommitLayeringBranchingLayer openCommitLayeringBranchingLayer()
			throws StorageException {
		// Opens the upload store of the request's project through the ApiBase helper.
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		return new CommitLayeringBranchingLayer(uploadStore, new PlainCommitLayeringDataLayout());
	}

	/**
	 * Gets the architecture upload info for the given branch and timestamp.
	 */
	public static ArchitectureCommitUploadInfo extractArchitectureCommitUploadInfo(
			CommitLayeringBranchingLayer uploadBranchingLayer, String branchName, long timestamp)
			throws StorageException {
		// The commit name is built from branch and timestamp with createCommitName, and the view
		// reads the store at exactly that commit.
		IStore branchedView = uploadBranchingLayer
				.createExactCommitReadingStore(
						CommitLayeringBranchingLayer.createCommitName(branchName, timestamp));
		// Wraps the commit view in the index type in order to read that commit's upload info.
		ArchitectureUploadInfo commitInfo = new ExternalArchitectureUploadIndex(branchedView)
				.getCommitInfo();
		return new ArchitectureCommitUploadInfo(commitInfo, new CommitDescriptor(branchName, timestamp));
	}

	/**
	 * Stores all upload information for an architecture uploaded for a specific
	 * commit.
	 */
	public static class ArchitectureCommitUploadInfo {
		/**
		 * Shared by the field and constructor annotations, so serialized and deserialized property
		 * names stay the same.
		 */
		private static final String ARCHITECTURE_UPLOAD_INFO_PROPERTY = "architectureUploadInfo";
		private static final String COMMIT_PROPERTY = "commit";

		/** The architecture upload info information stored in the repository. */
		@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY)
		public final ArchitectureUploadInfo architectureUploadInfo;
		/** The commit. */
		@JsonProperty(COMMIT_PROPERTY)
		public final CommitDescriptor commit;

		/** Constructor. */
		@JsonCreator
		public ArchitectureCommitUploadInfo(
				@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY) ArchitectureUploadInfo architectureUploadInfo,
				@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}

	/** Stores minimal necessary upload information for a single commit. */
	public static class CommitWithUserName {
		private static final String COMMIT_TYPE_PROPERTY = "commitType";
		@JsonProperty(COMMIT_TYPE_PROPERTY)
		private final EUploadCommitType commitType;
		@JsonProperty("branchName")
		private final String branchName;
		@JsonProperty("timestamp")
		private final long timestamp;
		@JsonProperty("userName")
		private final String userName;

		/** Constructor. */
		@JsonCreator
		@VisibleForTesting
		private CommitWithUserName() {
			// No-argument creator for Jackson; these null and zero values are placeholders that
			// Jackson then sets from the JSON properties.
			this.commitType = null;
			this.branchName = null;
			this.userName = null;
			this.timestamp = 0;
		}

		/** Constructor. */
		private CommitWithUserName(CommitDescriptor commit, String userName, EUploadCommitType commitType) {
			// Flattens the descriptor into separate branchName and timestamp JSON properties.
			this.branchName = commit.getBranchName();
			this.timestamp = commit.getTimestamp();
			this.userName = userName;
			this.commitType = commitType;
		}

		/** @see CommitDescriptor#getTimestamp() */
		public long getTimestamp() {
			// Used as the sort key for the newest-first order of getArchitectureCommitUploadInfos.
			return this.timestamp;
		}

		/** @see CommitDescriptor#getBranchName() */
		public String getBranchName() {
			return this.branchName;
		}
	}

	/**
	 * Which type of upload was done in a single architecture upload (i.e.
	 * addition/editing or a deletion).
	 */
	@ExportToTypeScript
	public enum EUploadCommitType {
		/** Architecture was added or edited. */
		ADD_EDIT("add/edit"),
		/** Architecture was deleted. */
		DELETE("delete");

		private final String readableName;

		EUploadCommitType(String readableName) {
			this.readableName = readableName;
		}
	}

	/**
	 * Uniform path of an architecture with the number of uploads for this
	 * architecture.
	 */
	private record ArchitectureWithCommitCount(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("commitCount") long commitCount) {
	}

}
