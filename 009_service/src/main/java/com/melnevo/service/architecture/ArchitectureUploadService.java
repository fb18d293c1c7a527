/*
 * Implements a project-scoped REST service that accepts architecture definitions and records each
 * upload or deletion as a commit in a branched external-upload store. Multipart files are
 * converted to XML, and JSON bodies are turned into XML through an architecture definition. Both
 * then go through processUpload. For each target branch, processUpload compares the new XML with
 * what already exists at that point and skips unchanged paths. It then validates and normalizes
 * the rest, and hands them to insertArchitectureUpload. That method rolls back newer upload
 * commits, writes the new commit info and restores the rolled-back infos. It then schedules a
 * forced rollback job if one is needed, and always schedules the external architecture change
 * retriever.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ArchitectureInfoUtils;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.repository.ProjectImportantBranchesService;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Inherits upload-commit resolution and store access from ExternalUploadServiceBase, and points
 * the base class's raw result store at the "external-architecture-uploads" store through
 * openExternalResultRawStore.
 */
@Path("api/projects/{project}/architectures")
public class ArchitectureUploadService
		extends ExternalUploadServiceBase<ExternalUploadServiceQueryOptions>
		implements IArchitectureUploadServiceApi {

	/**
	 * The (?s) flag lets a comment span lines, and the reluctant .*? removes each comment on its
	 * own. For example, "<a/><!-- x --><b/><!-- y -->" becomes "<a/><b/>" and keeps the element
	 * between the comments.
	 */
	private static final Pattern XML_COMMENT_PATTERN = Pattern.compile("(?s)<!--.*?-->");

	/**
	 * Matches only digit values, including an empty one, and removes the whole attribute while
	 * leaving the spaces around it. That is harmless because both sides of a comparison are
	 * normalized the same way.
	 */
	private static final Pattern CREATION_DATE_ATTRIBUTE_PATTERN = Pattern.compile("creation-date=\"\\d*\"");

	static final String COMMIT_MESSAGE_PARAMETER = "message";

	public static final String SAVE_TO_ALL_IMPORTANT_PARAMETER = "save-to-all-important-branches";

	static final String COMMIT_MESSAGE_PARAMETER_DESCRIPTION = "The commit message describing the changes made by the upload.";

	static final String SAVE_TO_ALL_IMPORTANT_PARAMETER_DESCRIPTION = "If true, the architecture will be saved to all important branches and default branch in addition to the current branch";

	static final String DEFAULT_COMMIT_MESSAGE = "Imported new architecture";

	/**
	 * Combined with the service's internal id, so concurrent JSON uploads for the same project
	 * share one lock.
	 */
	private static final String LOCK_PREFIX = "architecture-upload-lock-";

	@Override
	public void uploadArchitectureAsJson(
			ExternalUploadServiceQueryOptions parameters,
			String commitMessage, ArchitectureInfoWithUniformPath architectureInfo,
			boolean saveToAllImportantBranches
	) throws SolmeRioException {
		// Validation runs before the lock is taken, so invalid input is rejected without waiting
		// on other uploads.
		ArchitectureInfoUtils.validate(architectureInfo.architecture());

		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			// The unlock sits in finally, so a failing upload still releases the lock for later
			// requests.
			processRequestContent(architectureInfo, commitMessage, getUploadCommit(parameters), saveToAllImportantBranches);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void uploadArchitecture(
			ExternalUploadServiceQueryOptions parameters,
			String commitMessage,
			ArchitectureConverter.EArchitectureFormat format,
			String templatePath,
			FormDataMultiPart multiPart,
			boolean saveToAllImportantBranches
	) throws StorageException, BadRequestException {
		// The commit is resolved once; its unresolved form selects the history view the converter
		// reads from, and the resolved form becomes the proposed upload commit.
		CommitDescriptor commit = getUploadCommit(parameters);
		processMultiPartData(multiPart, commit.toUnresolvedCommitDescriptor(), format, templatePath, commitMessage,
				commit, saveToAllImportantBranches);
	}

	@Override
	public void deleteAllArchitectureCommits(UniformPath uniformPath, String commitMessage)
			throws StorageException {
		// Every upload commit that recorded this path gets its own delete at that commit's branch
		// and timestamp, all with the same message.
		for (ArchitectureExternalUploadInfoService.ArchitectureCommitUploadInfo uploadInfo : ArchitectureExternalUploadInfoService
				.extractArchitectureUploadInfoListForPath(uniformPath, openExternalResultBranchingLayer())) {
			deleteArchitecture(uniformPath, commitMessage, uploadInfo.commit);
		}
	}

	@Override
	public void deleteArchitecture(ExternalUploadServiceQueryOptions parameters, UniformPath uniformPath, String commitMessage)
			throws StorageException {
		CommitDescriptor artificialUploadCommit = getUploadCommit(parameters);
		deleteArchitecture(uniformPath, commitMessage, artificialUploadCommit);
	}

	private void processMultiPartData(
			FormDataMultiPart multiPart,
			UnresolvedCommitDescriptor commit, ArchitectureConverter.EArchitectureFormat format,
			String templatePath,
			String commitMessage, CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches
	) throws BadRequestException, StorageException {
		// The two lists below are filled in step, so index i of the paths matches index i of the
		// XML.
		List<BodyPart> bodyParts = multiPart.getBodyParts();
		List<String> architecturesAsXml = new ArrayList<>(bodyParts.size());
		List<String> paths = new ArrayList<>(bodyParts.size());

		try {
			// Only octet-stream or text/plain parts are read, so other form fields in the request
			// are ignored.
			for (BodyPart part : bodyParts.stream().filter(
					part -> part.getMediaType().isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE) ||
							part.getMediaType().isCompatible(MediaType.TEXT_PLAIN_TYPE)).toList()) {
				FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
				// The form field name serves as the architecture path; only a field literally
				// named "file" falls back to the uploaded file name.
				String inputArchitecturePath = contentDisposition.getName();
				if (inputArchitecturePath.equals("file")) {
					inputArchitecturePath = contentDisposition.getFileName();
				}

				String architecturePath = sanitizeArchitecturePath(inputArchitecturePath);
				paths.add(architecturePath);
				// Each part is converted to XML in the requested format, optionally using a
				// template, before any comparison or storage happens.
				architecturesAsXml
						.add(new ArchitectureConverter(serviceInfo, templatePath, architecturePath,
								determineHistoryOption(commit), getParallelTaskExecutor())
								.convertArchitecture(readBodyPart(part), format));
			}
		} catch (IOException e) {
			// Read failures become a 500, whereas a bad path name surfaces as a 400 from
			// sanitizeArchitecturePath.
			throw new InternalServerErrorException(e);
		}
		// isImport is true here, so storeArchitectures stamps the uploading user and commit
		// timestamp as creator and creation date.
		processUpload(architecturesAsXml, paths, commitMessage, proposedUploadCommit, true, saveToAllImportantBranches);
	}

	private static String sanitizeArchitecturePath(String uniformPath) throws BadRequestException {
		// Preconditions.checkArgument throws IllegalArgumentException for an empty name, before
		// the extension check can produce a BadRequestException.
		Preconditions.checkArgument(!uniformPath.isEmpty(), "Architecture file must have a name.");
		if (!UniformPathUtils.isArchitectureFile(uniformPath)) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}
		// A leading slash is removed after trimming; for example, " /arch/a.architecture" becomes
		// "arch/a.architecture".
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	private void deleteArchitecture(UniformPath uniformPath, String message, CommitDescriptor artificialUploadCommit)
			throws StorageException, BadRequestException {
		// Looks up the newest upload commit at or before the target point; a project with no
		// upload commit there cannot have a delete.
		IBranchCommitInfo branchCommitInfo = openExternalResultBranchingLayer()
				.getNewestCommitBeforeOrAt(artificialUploadCommit.getBranchName(),
						artificialUploadCommit.getTimestamp());
		if (branchCommitInfo == null) {
			throw new BadRequestException("Can't perform architecture delete for project with no architecture commit.");
		}

		List<String> deletedPaths = Collections.singletonList(uniformPath.toString());
		ArchitectureUploadInfo uploadInfo;
		// If that newest commit sits exactly at the target branch and timestamp, no new upload
		// info is built, and insertArchitectureUpload then only performs its rollback, replay and
		// scheduling steps.
		if (Objects.equals(branchCommitInfo.getBranchName(), artificialUploadCommit.getBranchName()) &&
				branchCommitInfo.getTimestamp() == artificialUploadCommit.getTimestamp()) {
			uploadInfo = null;
		} else {
			// Otherwise a delete-only commit info is built, with empty added paths and
			// architectures and the single deleted path.
			uploadInfo = new ArchitectureUploadInfo(serviceInfo.getUser().getUsername(), message,
					CollectionUtils.emptyList(), CollectionUtils.emptyList(), deletedPaths);
		}

		// The path list lets the analysis-state index mark the path as DELETE, which happens only
		// when uploadInfo is non-null.
		insertArchitectureUpload(artificialUploadCommit, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE, uploadInfo, deletedPaths);
	}

	private void processRequestContent(
			ArchitectureInfoWithUniformPath data,
			String commitMessage, CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches
	)
			throws SolmeRioException {
		// JSON input goes through an ArchitectureDefinition, so it is stored as XML like the
		// multipart case.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(data.architecture());
		List<String> architecturesAsXml = Collections.singletonList(ArchitectureEditorUtils
				.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId()));
		List<String> paths = Collections.singletonList(data.uniformPath());

		// isImport is false, so creator and creation date are left as they come from the JSON
		// definition.
		processUpload(architecturesAsXml, paths, commitMessage, proposedUploadCommit, false, saveToAllImportantBranches);
	}

	private void processUpload(List<String> architecturesAsXml, List<String> paths, String commitMessage,
							   CommitDescriptor proposedUploadCommit, boolean isImport, boolean saveToAllImportantBranches)
			throws StorageException {
		List<String> branchesToUpdate = findBranchesToUpdate(proposedUploadCommit, saveToAllImportantBranches);

		for (String branchName : branchesToUpdate) {
			// Every target branch reuses the proposed timestamp; only the branch name differs
			// between iterations.
			CommitDescriptor artificialUploadCommit = getCorrectedCommit(
					new CommitDescriptor(branchName, proposedUploadCommit.getTimestamp()),
					false
			);

			// Existing content is read per branch, so an upload can be skipped on one branch and
			// stored on another.
			Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths, artificialUploadCommit);

			List<String> newPaths = new ArrayList<>();
			List<String> newArchitectureData = new ArrayList<>();

			for (int i = 0; i < paths.size(); i++) {
				// A path with no existing architecture maps to null, which never equals the
				// normalized upload, so it always counts as new.
				if (!areArchitecturesEqual(architecturesAsXml.get(i), pathToArchitecture.get(paths.get(i)))) {
					newPaths.add(paths.get(i));
					newArchitectureData.add(architecturesAsXml.get(i));
				} else {
					LOGGER.warn("Ignoring architecture upload with identical content as already existing architecture");
				}
			}

			// A branch where every path is unchanged gets no commit and triggers no rollback or
			// scheduling.
			if (newPaths.isEmpty()) {
				continue;
			}

			storeArchitectures(newArchitectureData, newPaths, commitMessage, artificialUploadCommit, isImport);
		}
	}

	private List<String> findBranchesToUpdate(CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches) throws StorageException {
		// The order is the request's branch, then the important branches, then the default branch.
		// distinct keeps the first occurrence, so main, [main, release], main yields [main,
		// release].
		Stream<String> originalBranch = Stream.of(proposedUploadCommit.getBranchName());
		if (!saveToAllImportantBranches) {
			return originalBranch.toList();
		}
		Stream<String> importantBranches = ProjectImportantBranchesService.getImportantBranches(
				getProjectStorageSystem().openProjectIndex(MetaIndex.class, null),
				getPermissions(), getUser(), openProjectIndex(ProjectRepositoryChangeIndex.class, null));
		Stream<String> defaultBranch = Stream.of(openProjectIndex(MetaIndex.class, null).getDefaultBranchName());

		return Stream.of(originalBranch, importantBranches, defaultBranch).flatMap(Function.identity()).distinct().toList();
	}

	/**
	 * This method checks if two architecture XML Strings are the same. The second parameter can be null if no
	 * architecture exists for the path yet.
	 */
	private static boolean areArchitecturesEqual(String architecture1, String architecture2) {
		// architecture1 must not be null. A null architecture2 normalizes to null, and
		// String.equals(null) returns false.
		return normalizeArchitectureXml(architecture1).equals(normalizeArchitectureXml(architecture2));
	}

	/**
	 * Strip XML comments and creation-date attribute as they are not relevant to our comparison.
	 */
	private static String normalizeArchitectureXml(String architectureXml) {
		// Null passes through so that areArchitecturesEqual can treat a missing existing
		// architecture as different.
		if (architectureXml == null) {
			return null;
		}
		return CREATION_DATE_ATTRIBUTE_PATTERN.matcher(
						XML_COMMENT_PATTERN.matcher(architectureXml).replaceAll(""))
				.replaceAll("");
	}

	private void storeArchitectures(List<String> architecturesAsXml, List<String> paths, String commitMessage,
									CommitDescriptor artificialUploadCommit, boolean isImport)
			throws StorageException {
		// Validation rewrites the list in place to normalized XML, and that must happen before
		// setCreatorAndCreationDate parses the same entries.
		validateArchitectureContent(paths, architecturesAsXml);

		if (isImport) {
			setCreatorAndCreationDate(paths, architecturesAsXml, artificialUploadCommit);
		}

		// Additions carry no deleted paths, which is the mirror image of the delete-only info
		// built in deleteArchitecture.
		ArchitectureUploadInfo uploadInfo = new ArchitectureUploadInfo(serviceInfo.getUser().getUsername(),
				commitMessage, paths, architecturesAsXml, CollectionUtils.emptyList());

		insertArchitectureUpload(artificialUploadCommit, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD, uploadInfo, paths);
	}

	/**
	 * Validate the architecture contents and set them to the normalized output upon successful completion.
	 */
	private void validateArchitectureContent(List<String> paths, List<String> architectureData) {
		// The index advances only after a successful read. A failure throws, so the loop cannot
		// spin on the same entry.
		for (int i = 0; i < paths.size(); ) {
			// Converts JSON-formatted content to XML first, so the reader below always receives
			// XML.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i)));

			try {
				// Parsing and re-serializing with the primary public id both validates the content
				// and replaces it with canonical XML.
				ArchitectureDefinition architectureDefinition = ArchitectureDefinitionReader
						.read(paths.get(i), architectureData.get(i));

				architectureData.set(i, ArchitectureEditorUtils.architectureDefinitionToXML(architectureDefinition,
						serviceInfo.getPrimaryPublicId()));
				i++;
			} catch (SolmeRioException e) {
				LOGGER.error(e);
				// The parser's message becomes the body of the 400 response, so the client sees
				// why the architecture was rejected.
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build(), e);
			}
		}
	}

	private void setCreatorAndCreationDate(List<String> paths, List<String> architectureData,
										   CommitDescriptor artificialUploadCommit) {
		// The helper passes the two lists' entries as plain Objects, hence the casts to String
		// below.
		CollectionUtils.forEachWithException(paths, architectureData, (pathObject, architectureObject) -> {
			String path = (String) pathObject;
			String architecture = (String) architectureObject;
			try {
				ArchitectureDefinition architectureDefinition = ArchitectureDefinitionReader
						.read(path, architecture);

				// Creator is the current user and creation date is the upload commit's timestamp,
				// so every imported architecture in one request gets the same stamp.
				architectureDefinition.setCreationAndModificationInfo(
						new ArchitectureCreationModificationInfo(serviceInfo.getUser().getUsername(),
								artificialUploadCommit.getTimestamp()));
				// The entry is located by its content through indexOf and replaced with
				// re-serialized XML that includes the new metadata.
				architectureData.set(architectureData.indexOf(architecture),
						ArchitectureEditorUtils.architectureDefinitionToXML(architectureDefinition,
								serviceInfo.getPrimaryPublicId()));
			} catch (SolmeRioException e) {
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build(), e);
			}
		});
	}

	/**
	 * deserializes with architecture model intermediate step, basically upgrading the architecture info model.
	 */
	private String ensureArchitectureInXMLFormat(String architectureData) {
		try {
			// Any SolmeRioException from deserializing or converting returns the input unchanged,
			// which is how XML content passes through this method.
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData, ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
			return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId());
		} catch (SolmeRioException e) {
			return architectureData;
		}
	}

	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
																	  CommitDescriptor artificialUploadCommit)
			throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();

		// The content index supplies the baseline, and only uploads newer than it but older than
		// this upload are overlaid.
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, artificialUploadCommit,
				pathToArchitecture);
		List<ParentedCommitDescriptor> architectureCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(openExternalResultBranchingLayer(), artificialUploadCommit.getBranchName());
		for (ParentedCommitDescriptor commit : architectureCommits) {
			// Both bounds are strict. With content at 100, uploads at 120 and 150, and a new
			// upload at 200, the commits at 120 and 150 are applied and one exactly at 200 is not.
			if (commit.getTimestamp() > newestTimestampInContentIndex
					&& commit.getTimestamp() < artificialUploadCommit.getTimestamp()) {
				ArchitectureUploadInfo commitInfo = openProjectIndex(ExternalArchitectureUploadIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
						.getCommitInfo();

				// Uniform paths and architectures in a commit info are parallel lists. Entries are
				// applied in the order the commits are listed, so a later put for the same path
				// replaces an earlier one.
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads all the architectures whose paths match the given paths from the content index and stores them
	 * in the pathToArchitecture map.
	 *
	 * @return the timestamp of the content index commit from which the architectures where loaded.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor uploadCommit,
												   Map<String, String> pathToArchitecture) throws StorageException {
		String branchName = uploadCommit.getBranchName();
		IBranchingLayer branchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		IBranchCommitInfo newestCommitInContentIndex = branchingLayer.getNewestCommitBeforeOrAt(branchName,
				uploadCommit.getTimestamp());
		if (newestCommitInContentIndex == null) {
			// Returning 0 with an empty map means every upload commit before the new one's
			// timestamp is overlaid by the caller.
			return 0;
		}

		TokenElementIndex contentIndex = new TokenElementIndex(
				branchingLayer
						.openStore(HistoryAccessOption.readTimestamp(newestCommitInContentIndex.getBranchName(), newestCommitInContentIndex.getTimestamp())));

		// Paths absent from the content index yield null and are filtered out. Collectors.toMap
		// would throw IllegalStateException if two infos shared a uniform path.
		pathToArchitecture
				.putAll(contentIndex.getTokenElements(paths).stream().filter(Objects::nonNull)
						.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath,
								BasicTokenElementInfo::getText)));

		return newestCommitInContentIndex.getTimestamp();
	}

	private void insertArchitectureUpload(CommitDescriptor artificialUploadCommit,
										  ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType uploadType, ArchitectureUploadInfo uploadInfo,
										  List<String> paths)
			throws StorageException {

		// The rollback point is one step before the upload's timestamp, so an existing commit at
		// exactly that timestamp is also collected and rolled back.
		CommitDescriptor artificialRollbackCommit = artificialUploadCommit.cloneWithDecrementedTimestamp();

		CommitLayeringBranchingLayer uploadBranchingLayer = openExternalResultBranchingLayer();

		List<CommitDescriptor> rollbackedCommits = collectCommitsNewerThanCommit(uploadBranchingLayer, artificialRollbackCommit);
		List<ArchitectureUploadInfo> rollbackedArchitectureUploadInfos = extractArchitectureUploadInfos(uploadBranchingLayer,
				rollbackedCommits);

		// The rollback decision is taken from the infos before rollbackArchitectureIndexes removes
		// those commits from the store.
		boolean needsRollback = !rollbackedArchitectureUploadInfos.isEmpty();

		// Rollback comes before the new commit info is written, so later uploads do not sit on top
		// of the new commit while it is inserted.
		rollbackArchitectureIndexes(artificialRollbackCommit, uploadBranchingLayer, rollbackedCommits);

		// Null only for a delete that falls on an existing upload commit; then nothing new is
		// recorded at this point.
		if (uploadInfo != null) {
			openExternalArchitectureUploadIndex(artificialUploadCommit).setCommitInfo(uploadInfo);
			storeUploadInAnalysisStateIndex(paths, uploadType, artificialUploadCommit);
		}

		// The rolled-back infos go through updateRollbackedEntriesForReplay before being written
		// back at their own commits, so newer uploads end up recorded after this one.
		updateRollbackedEntriesForReplay(artificialUploadCommit, rollbackedCommits,
				rollbackedArchitectureUploadInfos);

		restoreArchitectureUploadStoreData(rollbackedCommits, rollbackedArchitectureUploadInfos);

		// This is the last step, after all store writes, so the scheduled jobs see the final
		// upload state.
		scheduleArchitectureChangeRetriever(artificialUploadCommit, needsRollback);
	}

	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType changeInfo, CommitDescriptor uploadCommit)
			throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		for (String path : uniformPaths) {
			// Each path is marked with the same commit and upload type, ADD or DELETE.
			analysisStateIndex.setArchitectureUpload(path, uploadCommit, changeInfo);
		}
	}

	private void restoreArchitectureUploadStoreData(List<CommitDescriptor> commits,
													List<ArchitectureUploadInfo> infos) throws StorageException {
		for (int i = 0; i < commits.size(); i++) {
			// Commits and infos are index-aligned, as built by collectCommitsNewerThanCommit and
			// extractArchitectureUploadInfos.
			openExternalArchitectureUploadIndex(commits.get(i)).setCommitInfo(infos.get(i));
		}
	}

	private void scheduleArchitectureChangeRetriever(CommitDescriptor uploadCommit, boolean rollbackNeeded)
			throws StorageException {
		ISchedulerCommunicator schedulerCommunicator = ISchedulerCommunicator.getInstance();
		// A forced rollback job at the decremented timestamp is queued only when newer uploads
		// were displaced. The change retriever trigger is scheduled in both cases.
		if (rollbackNeeded) {
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
					ForceRollbackTrigger.class, rollbackCommit,
					"Scheduled due to architecture upload to an older commit.", UUID.randomUUID());
			schedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
		}
		schedulerCommunicator.scheduleExternallyStartedTrigger(getIndexLayer(), serviceInfo.getInternalId(),
				ExternalArchitectureUploadChangeRetriever.class);
	}

	private void rollbackArchitectureIndexes(CommitDescriptor rollbackCommit,
											 CommitLayeringBranchingLayer uploadStoreBranchingLayer,
											 List<CommitDescriptor> rollbackedCommits) throws StorageException {
		ArchitectureUploadAnalysisStateIndex architectureStateIndex = openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);

		if (!rollbackedCommits.isEmpty()) {
			// The upload store is rolled back only when it holds newer commits, while the
			// analysis-state index is rolled back on every insert.
			uploadStoreBranchingLayer.performRollback(Collections.singletonMap(rollbackCommit.getBranchName(),
					rollbackCommit.getTimestamp()));
		}
		architectureStateIndex.performRollback(Collections.singletonMap(rollbackCommit.getBranchName(),
				rollbackCommit.getTimestamp()), UUID.randomUUID());
	}

	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(
			CommitDescriptor uploadCommit) throws StorageException {
		return openProjectIndex(ExternalArchitectureUploadIndex.class, HistoryAccessOption
				.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
	}

	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(
			CommitLayeringBranchingLayer uploadStoreBranchingLayer,
			List<CommitDescriptor> newerCommits) throws StorageException {
		// Each commit's info is read from a store view at that commit's own branch and timestamp,
		// one info per commit in input order.
		return CollectionUtils.mapWithException(newerCommits, given -> {
			CommitDescriptor commit = (CommitDescriptor) given;
			IStore branchedView = uploadStoreBranchingLayer
					.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			return (ArchitectureUploadInfo) (new ExternalArchitectureUploadIndex(branchedView)).getCommitInfo();
		});
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Hook used by the base class; it backs openExternalResultBranchingLayer, which this
		// service uses for all upload commit lookups.
		return openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	/**
	 * This is a wrapper record around ArchitectureInfo to incorporate the unifrom path into the first level of the
	 * json tree.
	 */
	record ArchitectureInfoWithUniformPath(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
										   @JsonProperty(ARCHITECTURE_PROPERTY) ArchitectureInfo architecture) {
		/**
		 * Top-level JSON keys, giving a body shaped as {"uniformPath": "...", "architecture":
		 * {...}}.
		 */
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String ARCHITECTURE_PROPERTY = "architecture";

		@JsonCreator
		ArchitectureInfoWithUniformPath {
		}
	}
}
