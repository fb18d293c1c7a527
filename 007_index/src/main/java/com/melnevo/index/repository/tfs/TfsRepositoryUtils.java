package com.melnevo.index.repository.tfs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangesetOrder;
import com.melnevo.index.repository.tfs.client.model.ETfvcRecursionType;
import com.melnevo.index.repository.tfs.client.model.ETfvcVersionType;
import com.melnevo.index.repository.tfs.client.model.GetItemsBody;
import com.melnevo.index.repository.tfs.client.model.TfvcBranchRefDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDescriptorDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Helpers that read revisions, branches, item contents and path existence from a TFVC repository,
 * using both the REST API and the SOAP client. All members are static and the class holds no
 * mutable state of its own.
 */
public class TfsRepositoryUtils {

	/** The number of threads that may be used to download revisions in parallel from TFS. */
	private static final int MAX_PARALLEL_FILE_DOWNLOAD_THREADS = Integer.parseInt(System.getProperty("com.melnevo" +
			".tfs.thread-count", "5"));

	/**
	 * The timeout in minutes after which waiting for a thread that loads data from TFS is aborted.
	 */
	private static final long THREAD_TIMEOUT_IN_MINUTES = 60;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Message the server returns (in English) when the path has not been found at the given revision. */
	@VisibleForTesting
	public static final String ITEMS_DONT_EXIST_OR_NO_ACCESS_MESSAGE_EN = "The items requested either do not exist on " +
			"the server at the specified versions, or you do not have permission to access them.";

	/**
	 * Message the server returns (in German) when the path has not been found at the given revision. We require this
	 * since some TFS servers are configured with the German locale rather than English.
	 */
	@VisibleForTesting
	public static final String ITEMS_DONT_EXIST_OR_NO_ACCESS_MESSAGE_DE =
			"Die angeforderten Elemente sind entweder auf dem Server in den angegebenen Versionen nicht vorhanden " +
					"oder Sie haben nicht die Berechtigung, darauf zuzugreifen.";

	/**
	 * Replaces {@code branchToRemove} by {@code branchToSet} in a TFS path.
	 *
	 * @param itemPath      the path of the TFS item
	 * @param branchToRemove the branch that must be removed from the path
	 * @param branchToSet   the branch that must be set in the path
	 * @param basePath      path to the projects TFVC root e.g. $/ProjectName/ProductPath/
	 */
	private static String replaceBranch(String itemPath, String branchToRemove, String branchToSet, String basePath) {
		String basePathWithSlash = StringUtils.ensureEndsWith(
				basePath,
				"/");
		// The branch is matched only directly after the slash-terminated base path. This avoids
		// rewriting a branch name that appears elsewhere in the path. replace changes every
		// occurrence of that prefixed text, not just the first.
		return itemPath.replace(basePathWithSlash + branchToRemove, basePathWithSlash + branchToSet);
	}

	/** Returns the contents of the given Team Foundation items at the given revision. */
	public static List<byte @Nullable []> getItemContents(String revision, List<String> paths,
														  IAzureDevOpsTfvcRestApi tfcVersionControlRestClient)
			throws RepositoryException, ServiceCallException {

		// Pre-filled with nulls so that each worker can set its own index. The output order then
		// matches the order of paths no matter which download finishes first.
		List<byte[]> result = new ArrayList<>(Collections.nCopies(paths.size(), null));
		ExecutorService executor = WrappedExecutorServiceProducer.newFixedThreadPool(MAX_PARALLEL_FILE_DOWNLOAD_THREADS);

		try {
			List<Future<Throwable>> futures =
					submitContentDownloadCallables(tfcVersionControlRestClient, paths, executor, result, revision);

			// Futures are awaited in submission order, and the first failure aborts the whole
			// call. The 60-minute timeout applies to each future separately, not to the call as a
			// whole.
			for (Future<Throwable> future : futures) {
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				if (throwable != null) {
					throw new RepositoryException(throwable.getMessage(), throwable);
				}
			}
		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			// use {@link RepositoryException} to inform user of root cause
			throw new RepositoryException(e);
		} finally {
			// Shutdown stops new tasks but does not cancel running ones. After an early failure,
			// the remaining downloads may keep running in the background and may still write into
			// the result.
			executor.shutdown();
		}

		return result;
	}

	/**
	 * Submits ({@link ContentDownloadCallable}) each with the given arguments (applied in the given order) as
	 * parameters to the given executor and returns the futures.
	 */
	private static List<Future<Throwable>> submitContentDownloadCallables(IAzureDevOpsTfvcRestApi tfvcRestClient,
																		  List<@Nullable String> itemPaths,
																		  ExecutorService executor, List<byte[]> contents,
																		  String revision) {
		List<Future<Throwable>> futures = new ArrayList<>();
		for (int i = 0; i < itemPaths.size(); i++) {
			futures.add(executor.submit(
					new ContentDownloadCallable(tfvcRestClient, contents, itemPaths.get(i), revision, i)));
		}

		return futures;
	}

	/**
	 * Simple wrapper of {@link #getRevisionsBetween(IAzureDevOpsTfvcRestApi, String, Integer,
	 * Integer, int, boolean)} for ascending returned change sets.
	 */
	public static List<Integer> getRevisionsBetween(IAzureDevOpsTfvcRestApi tfvcRestClient,
													String basePath, @NonNull Integer startRevision,
													@NonNull Integer endRevision, int maxResults) throws ServiceCallException {

		return getRevisionsBetween(tfvcRestClient, basePath, startRevision, endRevision, maxResults, true);
	}

	/**
	 * Retrieves the revision numbers between the provided start revision and end revision. If {@code ascending} is
	 * set, the change sets are requested in ascending order, otherwise in the server's default order.
	 */
	public static List<Integer> getRevisionsBetween(IAzureDevOpsTfvcRestApi tfvcRestClient,
													String basePath,
													@NonNull Integer startRevision,
													@NonNull Integer endRevision,
													int maxResults,
													boolean ascending)
			throws ServiceCallException {
		LOGGER.info("Retrieving revisions for {} from {} to {}", basePath, startRevision, endRevision);

		// A LinkedHashSet removes duplicate changeset ids while keeping the order the server
		// returned.
		Set<Integer> result = new LinkedHashSet<>();

		// A null order leaves the sort to the server's default.
		ETfvcChangesetOrder changesetOrder = null;
		if (ascending) {
			changesetOrder = ETfvcChangesetOrder.ASCENDING;
		}

		String from = String.valueOf(startRevision);
		String to = String.valueOf(endRevision);

		List<TfvcChangesetDto> changesets =
				tfvcRestClient.getChangesetsBetweenRevisions(from, to, basePath, maxResults, changesetOrder).getChangesets();

		LOGGER.info("Got {} changesets", changesets.size());
		for (TfvcChangesetDto changeset : changesets) {
			result.add(changeset.getChangesetId());
		}

		return result.stream().toList();
	}

	/**
	 * Returns up to the given maximum number of latest {@link Changeset}s on the repository path that have a
	 * non-empty
	 * comment.
	 * The highest changesets will be sorted on the first position.
	 */
	public static Set<Changeset> getLatestChangeSetsWithNonEmptyComment(
			VersionControlClient versionControlClient,
			String repositoryPath,
			int max) {

		Set<Changeset> changesets = new LinkedHashSet<>();
		VersionSpec versionTo = LatestVersionSpec.INSTANCE;
		// The loop runs until max commented changesets are collected, because changesets with
		// empty comments are dropped and do not count. It also stops as soon as the server returns
		// nothing, so a short history cannot loop forever.
		while (changesets.size() < max) {
			LOGGER.info("Querying TFS for " + max + " change sets on " + repositoryPath + " until " + versionTo);
			Changeset[] retrievedChangesets = versionControlClient
					.queryHistory(repositoryPath, LatestVersionSpec.INSTANCE, 0,
							RecursionType.FULL, null,
							null,
							versionTo, max - changesets.size(),
							false, false, false, false);
			if (retrievedChangesets == null || retrievedChangesets.length == 0) {
				break;
			}
			LOGGER.info("Retrieved " + retrievedChangesets.length + " changesets");
			// The next page ends just below the oldest changeset of this page, so pages never
			// overlap. This relies on the server returning changesets newest first, with the
			// oldest last. For example, if the last changeset is 120, the next query goes up to
			// 119.
			versionTo = new ChangesetVersionSpec(retrievedChangesets[retrievedChangesets.length - 1].getChangesetID() - 1);

			for (Changeset changeset : retrievedChangesets) {
				if (!StringUtils.isEmpty(changeset.getComment())) {
					changesets.add(changeset);
				}
			}
		}
		LOGGER.info("Changesets: " + CollectionUtils.map(changesets, Changeset::getChangesetID));
		return changesets;
	}

	/**
	 * Returns those paths of the given changes that already existed before the TFS changeset has been applied,
	 * i.e. at the previous revision and in the previous branch.
	 */
	public static CaseInsensitiveStringSet getPreviouslyExistingPaths(Set<TfvcChangeDto> nonDeleteChanges,
																	  IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient,
																	  CommitTreeRevision currentRevision,
																	  @Nullable CommitTreeRevision parentRevision,
																	  String basePath) throws ServiceCallException {

		String previousRevision = getPreviousRevisionString(currentRevision, parentRevision);
		List<String> paths =
				CollectionUtils.map(nonDeleteChanges, change -> replaceNewWithOldBranchInPath(change.getItem().getPath(),
						currentRevision, parentRevision, basePath));
		return getExistingPathsAtRevision(paths, tfvcVersionControlRestClient, previousRevision);
	}

	/** Returns the revision string before the given revision. */
	/* default */
	static String getPreviousRevisionString(CommitTreeRevision currentRevision,
											@Nullable CommitTreeRevision parentRevision) {
		if (parentRevision != null) {
			return parentRevision.getRevision();
		}
		// Without a parent, the previous revision is assumed to be the changeset number minus one.
		// For example, "57" becomes "56". This requires the revision to be numeric, otherwise
		// parseInt throws.
		return String.valueOf(Integer.parseInt(currentRevision.getRevision()) - 1);
	}

	/** Returns the paths that exist after the TFS changeset has been applied. */
	public static CaseInsensitiveStringSet getNowExistingPaths(Set<TfvcChangeDto> nonDeleteChanges,
															   IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient,
															   CommitTreeRevision currentRevision) throws ServiceCallException {

		List<String> paths = CollectionUtils.map(nonDeleteChanges, change -> change.getItem().getPath());
		return getExistingPathsAtRevision(paths, tfvcVersionControlRestClient, currentRevision.getRevision());
	}

	/**
	 * Queries TFS for the paths at the given revisions and returns those that exist at that revision.
	 *
	 * @param paths                        the paths to query.
	 * @param tfvcVersionControlRestClient a {@link IAzureDevOpsTfvcRestApi} instance
	 * @param revision                     the revision to query the paths against.
	 * @return a {@link CaseInsensitiveStringSet} containing the remaining existing paths.
	 */
	@VisibleForTesting
	public static @NonNull CaseInsensitiveStringSet getExistingPathsAtRevision(List<String> paths,
																			   IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient,
																			   String revision) throws ServiceCallException {
		try {
			// Revision "0" has no earlier state, so nothing can exist there and no request is
			// sent. An empty path list likewise returns an empty set without contacting the
			// server.
			if (paths.isEmpty() || revision.equals("0")) {
				return new CaseInsensitiveStringSet();
			}

			List<TfvcItemDto> items = new ArrayList<>(paths.size());

			// Partition the request into chunks of the configured maximum size.
			List<List<String>> pathbatches =
					Lists.partition(paths,
							Objects.requireNonNull(MelnevoSystemProperties.TFS_MAXIMUM_NUMBER_OF_PATHS_IN_SINGLE_REQUEST.getValue()));

			for (List<String> batchOfPaths : pathbatches) {
				items.addAll(tfvcVersionControlRestClient.getItems(
						new GetItemsBody(CollectionUtils.map(batchOfPaths, path ->
								new TfvcItemDescriptorDto(path, revision, ETfvcRecursionType.NONE))))
						.getItemSets().stream().filter(Objects::nonNull)
						.flatMap(Collection::stream).toList());
			}

			// The result is case-insensitive because TFVC paths compare without regard to case.
			// This lets callers match it against paths whose casing differs.
			return new CaseInsensitiveStringSet(
					// filter null items
					items.stream().filter(Objects::nonNull)
							.map(TfvcItemDto::getPath).collect(Collectors.toSet()));
		} catch (ServiceCallException e) {
			// If an error is thrown from the API call, the code returned is the "httpCode", and the exception message
			// contains the server's full response
			if (e.getStatusCode() == 400 && StringUtils.containsOneOf(e.getMessage(),
					ITEMS_DONT_EXIST_OR_NO_ACCESS_MESSAGE_EN,
					ITEMS_DONT_EXIST_OR_NO_ACCESS_MESSAGE_DE)) {
				return new CaseInsensitiveStringSet();
			}
			throw e;
		}
	}

	/** Replaces the branch name of a given path with the old branch name. */
	public static String replaceNewWithOldBranchInPath(String path, CommitTreeRevision currentRevision,
												CommitTreeRevision parentRevision,
												String basePath) {
		// Without a parent, the current branch is reused, so the path stays unchanged.
		String oldBranch = Objects.requireNonNullElse(parentRevision, currentRevision).getBranchName();
		return replaceBranch(path, currentRevision.getBranchName(), oldBranch, basePath);
	}

	/**
	 * Callable which retrieves the contents of an item in TFS. Result are returned in the given list of contents
	 * parameter.
	 *
	 * @see #getItemContents(String, List, IAzureDevOpsTfvcRestApi) for the argument documentation.
	 */
	private record ContentDownloadCallable(IAzureDevOpsTfvcRestApi tfvcRestClient,
										   List<byte[]> contents,
										   String itemPath, String revision,
										   int index) implements Callable<Throwable> {

		/**
		 * Failures are returned rather than thrown, so the caller can rethrow the original cause.
		 * Writes lock the shared list because ArrayList is not thread-safe. Each index is written
		 * by only one task.
		 */
		@Override
		public Throwable call() {
			// A null path leaves a null entry at its index rather than failing.
			if (itemPath == null) {
				// no content is loaded for an item without path
				synchronized (contents) {
					contents.set(index, null);
				}
			} else {
				try (InputStream inputStream = tfvcRestClient.getItemContent(itemPath, ETfvcRecursionType.NONE,
						revision, ETfvcVersionType.CHANGESET, false, false).byteStream()) {
					byte[] content = FileSystemUtils.readStreamBinary(inputStream);
					synchronized (contents) {
						contents.set(index, content);
					}
				} catch (Throwable t) {
					return t;
				}
			}
			return null;
		}

	}

	/**
	 * Finds all branches in a list of paths in the repository that match the inclusion/exclusion pattern defined
	 * by branchPatternSupport. Works by finding all branches below the lookup paths (or the basePath) and filtering
	 * the list using branchPatternSupport.
	 */
	public static Set<String> listBranchesForPaths(IAzureDevOpsTfvcRestApi tfvcRestClient,
												   String basePath,
												   List<String> branchLookupPaths,
												   IncludeExcludeRegexSupport branchPatternSupport,
												   boolean includeDeleted) throws RepositoryException {
		return iterateBranchesForPaths(tfvcRestClient, basePath, branchLookupPaths, branchPatternSupport, includeDeleted
				, null);
	}

	/**
	 * Searches for a specific branch within the specified repository paths, using the provided inclusion/exclusion
	 * pattern. This method iterates the branch lookup paths to locate the given branch.
	 *
	 * @param tfvcRestClient       a {@link IAzureDevOpsTfvcRestApi} instance
	 * @param basePath             repository base path
	 * @param branchLookupPaths    paths to search for a branch (Branch lookup paths)
	 * @param branchPatternSupport pattern support for specifying up the delivery branch("Branch pattern")
	 * @param searchedBranchName   the name of the branch to search for
	 * @return {@code true} if the searched branch is found within the repository, {@code false} otherwise
	 */
	public static boolean existsBranchInPaths(IAzureDevOpsTfvcRestApi tfvcRestClient,
											  String basePath,
											  List<String> branchLookupPaths,
											  IncludeExcludeRegexSupport branchPatternSupport,
											  String searchedBranchName) throws RepositoryException {
		Set<String> resultsOfSearch = iterateBranchesForPaths(tfvcRestClient, basePath, branchLookupPaths
				, branchPatternSupport, false, searchedBranchName);
		// Matches only when exactly the searched name came back. In listing mode, more names would
		// mean the branch was not isolated.
		return resultsOfSearch.size() == 1 && resultsOfSearch.contains(searchedBranchName);
	}

	/**
	 * Iterates over repository paths to find or list branches that match the inclusion/exclusion pattern defined by the
	 * provided {@link IncludeExcludeRegexSupport}. If {@code searchedBranchName} is specified, the method stops
	 * iterating once the branch is found.
	 *
	 * @param tfvcRestClient       a {@link IAzureDevOpsTfvcRestApi} instance
	 * @param basePath             repository base path
	 * @param branchLookupPaths    paths to search for a branch (Branch lookup paths)
	 * @param branchPatternSupport pattern support for specifying up the delivery branch("Branch pattern")
	 * @return a set of branches that match the pattern, or just the searched branch if found
	 */
	private static Set<String> iterateBranchesForPaths(IAzureDevOpsTfvcRestApi tfvcRestClient,
													   String basePath,
													   List<String> branchLookupPaths,
													   IncludeExcludeRegexSupport branchPatternSupport,
													   boolean includeDeleted,
													   @Nullable String searchedBranchName) throws RepositoryException {

		if (searchedBranchName != null) {
			LOGGER.info("Searching for branch " + searchedBranchName + " in " + basePath + " with lookup paths" + branchLookupPaths);
		} else {
			LOGGER.info("Listing branches in " + basePath + " with lookup paths " + branchLookupPaths);
		}
		// With no lookup paths, branches are searched directly below the base path.
		if (branchLookupPaths.isEmpty()) {
			return iterateBranchesForPath(tfvcRestClient, basePath, basePath, branchPatternSupport, includeDeleted,
					searchedBranchName);
		}

		TreeSet<String> branches = new TreeSet<>();
		for (String branchLookupPath : branchLookupPaths) {
			String branchLookupPathIncludingBasePath =
					StringUtils.ensureEndsWith(basePath, "/") + branchLookupPath.trim();
			Set<String> branchesForPath =
					iterateBranchesForPath(tfvcRestClient, basePath, branchLookupPathIncludingBasePath,
							branchPatternSupport, includeDeleted, searchedBranchName);

			// In search mode, a single-element set can only be the searched branch, so it is
			// returned immediately. In that mode, a miss in every lookup path yields the empty
			// TreeSet.
			if (searchedBranchName != null) {
				if (branchesForPath.size() == 1) {
					return branchesForPath;
				}
			} else {
				branches.addAll(branchesForPath);
			}
		}
		LOGGER.info("Found branches: " + branches);
		return branches;
	}

	/**
	 * Iterates over a path in the repository to find branches. If a `searchBranchName` is provided, it will stop
	 * the iteration once the searched branch is found.
	 *
	 * @param tfvcRestClient       a {@link IAzureDevOpsTfvcRestApi} instance
	 * @param basePath             repository base path
	 * @param branchLookupPath     paths to search for a branch (Branch lookup paths)
	 * @param branchPatternSupport pattern support for specifying up the delivery branch("Branch pattern")
	 * @param searchedBranchName   the name of the branch to search for (optional)
	 * @return a set of branches matching the pattern, or just the searched branch if found
	 */
	private static Set<String> iterateBranchesForPath(IAzureDevOpsTfvcRestApi tfvcRestClient, String basePath,
													  String branchLookupPath,
													  IncludeExcludeRegexSupport branchPatternSupport,
													  boolean includeDeleted,
													  @Nullable String searchedBranchName) throws RepositoryException {
		List<TfvcBranchRefDto> branchRefs;
		try {
			branchRefs = tfvcRestClient.getBranchesBelowPath(branchLookupPath, includeDeleted)
					.getBranches();
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		Set<String> branches = new HashSet<>();
		for (TfvcBranchRefDto branchRef : branchRefs) {
			String path = branchRef.getPath();
			String branchName = StringUtils.stripPrefixIgnoreCase(path, basePath);
			// Only branches exactly one path segment below the lookup path count. Empty segments
			// from leading or trailing slashes are ignored. For example, "$/P/dev/a" under lookup
			// "$/P/dev" has one segment and counts, while "$/P/dev/a/b" has two and is skipped.
			boolean isDirectChildOfBranchLookUpPath =
					Arrays.stream(StringUtils.stripPrefixIgnoreCase(branchRef.getPath(), branchLookupPath).split("/"))
							.filter(s -> !StringUtils.isEmpty(s))
							.toArray().length == 1;
			// The pattern is tested against the name relative to the base path before slashes are
			// trimmed. The stored name is then trimmed of one leading and one trailing slash.
			if (isDirectChildOfBranchLookUpPath && branchPatternSupport.isIncluded(branchName)) {
				branchName = StringUtils.stripPrefix(StringUtils.stripSuffix(branchName, "/"), "/");
				if (searchedBranchName != null && searchedBranchName.equals(branchName)) {
					LOGGER.info("Found the searched branch: " + branchName);
					return Set.of(branchName);
				}
				branches.add(branchName);
			}
		}
		// In search mode, a miss returns an empty set rather than the collected branches.
		if (searchedBranchName != null) {
			return new HashSet<>();
		}
		LOGGER.info("Found branches: " + branches);
		return branches;
	}

	/** List all files for a given repository path. */
	public static List<String> listFilesForRepositoryPath(String basePath, VersionControlClient tfsClient) {

		// A trailing slash is ensured so that stripping the prefix yields paths relative to the
		// base, without a leading slash.
		basePath = StringUtils.ensureEndsWith(
				basePath,
				"/");
		ItemSet items = tfsClient.getItems(new ItemSpec(basePath, RecursionType.FULL), LatestVersionSpec.INSTANCE,
				DeletedState.NON_DELETED, ItemType.FILE, GetItemsOptions.NONE);

		List<String> files = new ArrayList<>();
		for (Item item : items.getItems()) {
			String serverItem = item.getServerItem();
			String filePath = StringUtils.stripPrefixIgnoreCase(serverItem, basePath);
			files.add(filePath);
		}
		return files;
	}

	/**
	 * Returns the base path for the TFVC branch. The base path has following format:
	 * <tt>&lt;basePath&gt;/&lt;branchName&gt;/&lt;branchPathSuffix&gt;</tt>, e.g. ($/my-product/trunk/Global).
	 * All path are joined with slashes and, except for the base path, optional.
	 */
	public static String getBasePath(String basePath, String branchName, String branchPathSuffix,
									 boolean nonBranchedMode) {
		String result = basePath;
		// In non-branched mode the branch name is ignored, even when one is given.
		if (!nonBranchedMode) {
			Preconditions.checkArgument(!StringUtils.isEmpty(branchName),
					"Branch name should not be empty in branched mode.");
			result += StringUtils.ensureEndsWith(branchName, "/");
		}
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			result += StringUtils.ensureEndsWith(branchPathSuffix, "/");
		}

		// The result always ends with exactly one slash added by this method. For example, "$/p/",
		// "trunk" and "Global" give "$/p/trunk/Global/". The base path is concatenated as given,
		// so it is expected to end with a slash already.
		return StringUtils.ensureEndsWith(
				result,
				"/");
	}

	/**
	 * Get the branch lookup paths.
	 * This can be a comma separated list or a line separated list.
	 */
	public static List<String> getBranchLookupPaths(ConnectorConfiguration connector) {
		String branchLookupPaths =
				Objects.requireNonNull(connector.getOptionValue("Branch lookup paths"));

		String[] branchLookupPathsArray = branchLookupPaths.split("\\n");
		// Newline splitting is tried first. If the value has no newline, it falls back to commas.
		// Entries are not trimmed here, and a trailing "\r" or spaces are left in place.
		if (branchLookupPathsArray.length == 1 && branchLookupPathsArray[0].equals(branchLookupPaths)) {
			branchLookupPathsArray = branchLookupPaths.split(",");
		}
		return filterCommentedPaths(Arrays.asList(branchLookupPathsArray));
	}

	/**
	 * Filters out the entries that start with '##' so we can interpret them as comments.
	 * This is useful in case we want to add only a few branches to be scanned at a time.
	 */
	public static List<String> filterCommentedPaths(List<String> branchLookupPathsList) {
		// The check is on the raw entry, so "##" preceded by whitespace is not treated as a
		// comment.
		return CollectionUtils.filter(branchLookupPathsList, path -> !path.startsWith("##"));
	}
}
