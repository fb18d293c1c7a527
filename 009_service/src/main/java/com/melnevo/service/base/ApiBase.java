package com.melnevo.service.base;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.core.utils.UnresolvableCommitDescriptorException;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.util.BodyPartWrapper;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.message.MessageUtils;

/**
 * Base class for our APIs.
 * 
 * Provides a global parallel task executor that other API classes can use to execute tasks, as well as access to the
 * storage systems and request information.
 */
public abstract class ApiBase {

	/** Global instance of the parallel task executor. */
	private static final IParallelTaskExecutor PARALLEL_TASK_EXECUTOR = constructParallelTaskExecutor();

	/** The service info containing all information about the environment we run in. */
	@Context
	protected IMelnevoServiceInfo serviceInfo;

	/** Name of the parameter that encodes a project. */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** Name of the parameter for passing optional timestamps to an endpoint. */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/**
	 * A description for timestamp parameter. For documentation reuse. Please apply if applicable.
	 */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = "This parameter can be used to pass a timestamp " +
			"giving the time (in milliseconds since 1970) for which the data should be provided. " +
			"This can optionally be prefixed by the name of the branch, followed by a colon.";

	/**
	 * Built once in a static initializer and shared across all requests and projects.
	 */
	private static IParallelTaskExecutor constructParallelTaskExecutor() {
		// allow the number of threads to be overridden via system properties
		int corePoolSize = Integer.getInteger("com.melnevo.service.worker.core-pool-size", 10);
		// Both sizes can be overridden through system properties; defaults are 10 core and 100
		// maximum threads.
		int maximumPoolSize = Integer.getInteger("com.melnevo.service.worker.maximum-pool-size", 100);

		// Numbers worker threads from 1 in creation order to give each a distinct name.
		AtomicInteger threadIndex = new AtomicInteger(1);

		// Wrapped with the log appender before use; idle threads above the core size expire after
		// one minute.
		return IParallelTaskExecutor.forExecutorService(MelnevoLogAppender.wrap(MoreExecutors
				.newCachedThreadPool(corePoolSize,
						maximumPoolSize, 1, TimeUnit.MINUTES,
						r -> createWorkerThread(r, threadIndex.getAndIncrement())
				)));
	}

	private static Thread createWorkerThread(@NonNull Runnable r, int index) {
		return new Thread(r, "Melnevo Service Worker " + index);
	}

	protected IndexLayer getIndexLayer() {
		return serviceInfo.getIndexLayer();
	}

	/** Access to global index. */
	protected GlobalStorageSystem getGlobalStorageSystem() {
		return serviceInfo.getGlobalStorageSystem();
	}

	/** Access to project index. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return serviceInfo.getProjectStorageSystem();
	}

	protected CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		// Looks up by the project's internal id rather than a public id.
		return serviceInfo.getProjectStorageSystem(project.getInternalId());
	}

	/**
	 * Get the {@link ProjectStorageSystem} for the given {@code projectId}.
	 */
	protected CommitResolvingStorageSystem getProjectStorageSystem(@NonNull IProjectId projectId)
			throws StorageException {
		return serviceInfo.getProjectStorageSystem(projectId);
	}

	/** Returns the internal id of the project of the request. */
	protected InternalProjectId getInternalProjectId() {
		return serviceInfo.getInternalId();
	}

	/** Returns the service permissions for the used access token. */
	protected ServicePermissions getPermissions() {
		return serviceInfo.getPermissions();
	}

	/** Returns the {@link User} executing a request */
	protected User getUser() {
		return serviceInfo.getUser();
	}

	/** Opens a project index with the given statically known name. */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
														   @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the named storage. */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
																		  HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Checks whether the given project index exists. */
	protected boolean projectIndexExists(String indexName) {
		return getProjectStorageSystem().hasIndex(indexName);
	}

	/** Opens a global index with the given statically known name. */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/** Opens a store in project index. */
	protected IStore openStoreInProject(String name, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		// The true flag and null argument are passed through unchanged to openStoreChecked.
		return storageSystem.openStoreChecked(name, indexClass,
				storageSystem, true, null);
	}

	/** Opens a branching layer in project index. */
	protected IBranchingLayer openBranchingLayerInProject(String storeName,
														  Class<? extends IStorageIndex> indexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		return storageSystem.openBranchingLayer(storeName,
				indexClass);
	}

	/** Resolves the unresolved commit to an actual commit. */
	public @NonNull CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// The storage system is supplied lazily, so it is fetched only if resolution needs it.
		return UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor, this::getProjectStorageSystem);
	}

	/** Creates a history access option for the given optional unresolved commit descriptor. */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// A missing commit means the latest state of the default branch.
		if (unresolvedCommitDescriptor == null) {
			return readDefaultBranchHead();
		}

		return HistoryAccessOption.readCommit(resolve(unresolvedCommitDescriptor));
	}

	/**
	 * Creates a history access option for the given optional unresolved commit descriptor, using the storage system
	 * of the given project. Without a commit, the head of the project's default branch is read.
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
														 IProjectId projectId) throws StorageException {
		if (unresolvedCommitDescriptor == null) {
			// Unlike the single-argument form, the branch is taken from the given project, not the
			// current request's project.
			String defaultBranchName = getDefaultBranchName(getProjectStorageSystem(projectId));
			if (defaultBranchName != null) {
				return HistoryAccessOption.readHead(defaultBranchName);
			}
			// Without a default branch the project is read as unbranched.
			return HistoryAccessOption.readHeadUnbranched();
		}

		return HistoryAccessOption.readCommit(UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
				() -> getProjectStorageSystem(projectId)));
	}

	/**
	 * Resolves the unresolved commit to the exact commit stored in the project.
	 *
	 * @throws UnresolvableCommitDescriptorException if the commit cannot be resolved, e.g. because its branch does not
	 *             exist
	 */
	public CommitDescriptor resolveExact(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException, UnresolvableCommitDescriptorException {
		return UnresolvedCommitDescriptorUtils.resolveExact(unresolvedCommitDescriptor, getProjectStorageSystem());
	}

	/**
	 * Creates a history access option reading the exact commit the given optional unresolved commit descriptor
	 * resolves to. Without a commit, the head of the default branch is read.
	 *
	 * @throws UnresolvableCommitDescriptorException if the commit cannot be resolved
	 */
	protected HistoryAccessOption determineHistoryOptionExact(@Nullable UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException, UnresolvableCommitDescriptorException {
		if (unresolvedCommitDescriptor == null) {
			return readDefaultBranchHead();
		}
		return HistoryAccessOption.readCommit(resolveExact(unresolvedCommitDescriptor));
	}

	/**
	 * Throws 412 (PRECONDITION_FAILED) if the check is requested and the analysis of the commit's branch has not yet
	 * reached the given commit.
	 */
	protected void ensureCommitIsProcessed(boolean ensureProcessed, UnresolvedCommitDescriptor commit)
			throws StorageException {
		if (ensureProcessed && !getProjectStorageSystem().openProjectIndex(BranchAnalysisStateIndex.class, null)
				.isCommitProcessed(commit)) {
			throw new WebApplicationException("The requested commit " + commit + " has not been processed yet!",
					Response.Status.PRECONDITION_FAILED);
		}
	}

	/**
	 * Creates a history access option reading the head of the default branch, or the unbranched head if no default
	 * branch is defined.
	 */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

	/** Returns the default branch name or <code>null</code> if no branches are defined. */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/** Returns the default branch name or <code>null</code> if no branches are defined. */
	protected String getDefaultBranchName(IProjectId projectId) throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem(projectId));
	}

	/** Returns the default branch name or <code>null</code> if no branches are defined. */
	public static String getDefaultBranchName(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// A null history option is passed for the meta index.
		return projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Retrieves a {@link CommitDescriptor} from a {@link UnresolvedCommitDescriptor}, falling back to a given timestamp
	 * if the {@link UnresolvedCommitDescriptor} is null.
	 *
	 * @param commit                <b>Nullable</b>: If <code>null</code>, the given fallbackTimestamp is used and resolved
	 *                              to a commit.
	 * @param fallbackTimestampInMs Timestamp in milliseconds since epoch, to be used if the given
	 *                              <code>commit</code> is <code>null</code>.
	 * @return The {@link CommitDescriptor} for the given parameters
	 * @throws StorageException If there are database issues when resolving the CommitDescriptor
	 */
	protected CommitDescriptor resolveCommitWithFallbackTimestamp(UnresolvedCommitDescriptor commit,
																  long fallbackTimestampInMs)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveCommitWithFallbackTimestamp(commit, fallbackTimestampInMs, this::getProjectStorageSystem);
	}

	protected List<@NonNull CommitDescriptor> resolveCommits(List<UnresolvedCommitDescriptor> unresolvedCommits)
			throws StorageException {
		// Output keeps the input order; the first failing resolution aborts the whole list with a
		// StorageException.
		List<CommitDescriptor> commitDescriptors = new ArrayList<>(unresolvedCommits.size());
		for (UnresolvedCommitDescriptor unresolvedCommit : unresolvedCommits) {
			commitDescriptors.add(resolve(unresolvedCommit));
		}
		return commitDescriptors;
	}

	/** Opens the commit descriptor index of the current project. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Resolves the parent of the given commit. */
	protected CommitDescriptor resolveParent(CommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveParent(commit, openCommitDescriptorIndex());
	}

	/** Creates a fully-qualified {@link URI} from a URI location path. */
	protected URI createRedirectUri(String location) {
		// A leading slash is stripped before appending, so "/a" and "a" yield the same URI.
		return URI.create(serviceInfo.getRequestBaseUri() + StringUtils.stripPrefix(location, "/"));
	}

	/**
	 * Creates a response builder, which can be finalized into a {@link Response} that redirects to a specific (relative)
	 * {@code location}.
	 */
	protected Response.ResponseBuilder createRedirectResponseBuilder(String location) {
		// Produces a 303 See Other redirect.
		return Response.seeOther(createRedirectUri(location));
	}

	/**
	 * This will return a parallel task executor, which is a global instance valid for all incoming requests,
	 * independent of the associated project
	 */
	protected final IParallelTaskExecutor getParallelTaskExecutor() {
		return PARALLEL_TASK_EXECUTOR;
	}

	/**
	 * Reads the string saved in the body part, making sure to close the input stream properly.
	 *
	 * @throws IOException Thrown if something went wrong while getting, reading or closing the input stream from the
	 *                     body part.
	 */
	protected static String readBodyPart(BodyPart content) throws IOException {
		// try-with-resources closes the stream even when reading or decoding throws.
		try (InputStream inputStream = content.getEntityAs(InputStream.class)) {
			// Reading enforces a size limit; the file name is passed along with the stream.
			byte[] bytes = HttpRequestUtils.readInputStreamEnsuringSizeLimit(inputStream,
					content.getContentDisposition().getFileName());
			// extract the encoding, which is hidden in the 'content type'
			Charset encoding = MessageUtils.getCharset(content.getMediaType());
			// The charset comes from the part's media type parameter.
			return StringUtils.bytesToString(bytes,
					encoding);
		}
	}

	/**
	 * Since we support an arbitrary number of body parts in a single HTTP request, we will turn them into a list of
	 * {@link BodyPartWrapper wrappers}, which makes it easier for subclasses to get the data they expect.
	 */
	protected static List<BodyPartWrapper> readFormDataBodyParts(List<FormDataBodyPart> parts) throws IOException {
		List<BodyPartWrapper> result = new ArrayList<>();

		for (FormDataBodyPart part : parts) {
			// The cast assumes every part carries form-data content disposition; another kind
			// would throw ClassCastException.
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();

			result.add(new BodyPartWrapper(contentDisposition.getFileName(), readBodyPart(part)));
		}

		return result;
	}

	/**
	 * Filter all {@link BodyPart body parts} for a specific form data parameter name.
	 * <p>
	 * Body parts in a multi-part request contain not only pieces of string values or files, but an entire header which
	 * indicates these parameters. This might include the name of the parameter, which will be used to filter by.
	 */
	protected static List<FormDataBodyPart> filterBodyParts(FormDataMultiPart multiPart,
															String parameterName) {
		List<FormDataBodyPart> result = new ArrayList<>();

		List<BodyPart> bodyParts = multiPart.getBodyParts();
		for (BodyPart part : bodyParts) {
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
			String name = contentDisposition.getName();
			// Name comparison is exact and case-sensitive; every matching part is kept, so
			// duplicates all appear.
			if (name.equals(parameterName)) {
				result.add((FormDataBodyPart) part);
			}
		}

		return result;
	}

	protected InstanceCredentials getRemoteInstanceCredentials(String remoteUrl, String remoteUserName,
															   String remoteAccessToken) throws StorageException {
		// A missing token is rejected as a bad request rather than defaulted.
		if (StringUtils.isEmpty(remoteAccessToken)) {
			throw new BadRequestException("Illegal configuration: Remote access token must be supplied.");
		}

		if (StringUtils.isEmpty(remoteUserName)) {
			// Without a remote user name, the current user's name is used.
			remoteUserName = getUser().getUsername();
		}
		return new InstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}
}
