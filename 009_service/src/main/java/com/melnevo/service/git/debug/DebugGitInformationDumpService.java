/*
 * Exposes REST endpoints for inspecting and repairing how git commits are labeled with branch
 * names, and every public method requires the administrative-services permission. Most requests
 * resolve a connector ID in two ways: into the per-connector GitRepositoryInfoIndex, and through
 * the project's git-based connector configurations into a descriptor, a connector and finally a
 * live GitRepositoryConnection. Read endpoints serialize commit graphs, stored labels or
 * repository dumps as JSON or zip files. Write endpoints edit the stored commit-to-branch map, or
 * set a flag that requests a full dump at a later commit tree expansion.
 */
package com.melnevo.service.git.debug;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumper;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDump;
import com.melnevo.index.repository.git.labeling.GitDebugInformation;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.repository.GitRepositoryConnectorUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.NonNull;

/** Dumps all relevant information for debugging branch labeling in a git repository. */
@Path("api/projects/{project}/git/debug/information")
public class DebugGitInformationDumpService extends ApiBase {

	/**
	 * Prefix of the downloaded zip file name; the project's public ID or the repository ID and
	 * ".zip" are appended, e.g. "git-dump-repoA.zip".
	 */
	private static final String GIT_DUMP_FILE_NAME_PREFIX = "git-dump-";

	@GET
	@Path("{connectorId}")
	@Operation(summary = "Get git information", description = "Returns all git repository information regarding one " +
			"connector for debugging labeling problems easily.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "The given connector is not a valid connector.")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public byte[] getGitInformation(
			@Parameter(description = "The ID of the connector") @PathParam("connectorId") String connectorId) throws StorageException {
		// Connector loading and git access failures all surface as HTTP 400; a StorageException is
		// declared instead and propagates unchanged.
		try {
			// The info index is opened first because the connector is built on top of it and the
			// labeler later reads its stored labels.
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(connectorId);
			GitRepositoryConnector connector = buildRepositoryConnector(gitInfoIndex, connectorId);
			// The connection is closed only after the JSON has been produced, because the commit
			// walk and the labeler both read from it.
			try (GitRepositoryConnection connection =
					GitRepositoryConnectorUtils.createGitRepositoryConnection(connector, getIndexLayer())) {
				GitMainRepository repository = connection.getMainRepository();
				// Commits older than the connection's analysis start are excluded, so the returned
				// graph can be a truncated view of the repository.
				List<TestCommitGraphNode> sortedCommits = getCommitsFromRepository(connection, repository, connectorId);
				PathBuildingBranchLabeler labeler = getPathBuildingBranchLabeler(gitInfoIndex, connection);
				GitDebugInformation debugInformation = gitDebugInformation(gitInfoIndex, connector, sortedCommits, labeler);
				// Pretty-printed JSON is returned as raw bytes, so the declared JSON media type is
				// the only content type hint the client gets.
				return StringUtils.stringToBytes(JsonUtils.serializeToJSONPrettyPrinted(debugInformation));
			}
		} catch (ProjectConfigurationException | RepositoryException | SolmeRioException e) {
			throw new BadRequestException("Could not load connector " + connectorId, e);
		}
	}

	@POST
	@Path("{connectorId}/trigger-full-dump")
	@Operation(summary = "Trigger full git debug dump", description = "Triggers a complete debug dump of all " +
			"labeling-related information during the next regularly scheduled commit tree expansion. This uses " +
			"the infrastructure of the git debug dumper, which requires some environment variables to be set. " +
			"Minimally, com.melnevo.debug-dump.enabled=true and com.melnevo.debug-dump.path=/some/path need to " +
			"be set. Optionally, use com.melnevo.debug-dump.projects=(project1|project2) to restrict this further.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "The given repository ID is not valid."),
			@ApiResponse(responseCode = "501", description = "Debug dump requested, but debug dumper not enabled " +
					"in system properties")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response triggerGitDebugDumpOnNextCommitTreeExpansion(
			@Parameter(description = "The ID of the connector") @PathParam("connectorId") String connectorId) {
		try {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			// The enabled check uses the GIT_TRIGGERED_ROLLBACK event for this project; when it
			// fails, 501 is returned and the request flag is never set.
			if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK,
					projectIndex.resolveProject(serviceInfo.getInternalId()))) {
				return Response.status(Response.Status.NOT_IMPLEMENTED).entity(
						"Triggering a debug dump requires the system variables com.melnevo.debug-dump.enabled=true" +
								" as well as com.melnevo.debug-dump.path=/some/path to be set.").build();
			}
			// Only a persistent flag on the info index is written here; no dump is produced during
			// this request.
			openGitInfoIndex(connectorId).setDebugDumpRequested(true);
			return Response.ok("Debug dump requested successfully. It will be created during the next scheduled " +
					"commit tree expansion.").build();
		} catch (SolmeRioException e) {
			throw new BadRequestException("Could not load repository " + connectorId, e);
		}
	}

	/** Returns git repository information for debugging purposes for all git connectors of the current project. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("git-dump")
	@Operation(summary = "Returns a git repository dump of the given project.", description = "The dump contains " +
			"the output of a `git log` command and a list of all branch pointers and their respective commits for " +
			"all git connectors of the project.", tags = "Debugging")
	@Produces("application/zip")
	public Response getGitDumpForProject() throws Exception {
		// The stream is lazy, so each repository is connected to and dumped only when the zip body
		// is written, one repository at a time. The key here is the configuration identifier,
		// whereas single-connector lookups match the "Connector Identifier" option.
		Stream<Pair<String, GitRepositoryDump>> gitDumpByRepoId =
				getConnectors().stream().map(ConnectorConfiguration::getIdentifier).map(
						repositoryId -> Pair.createPair(repositoryId,
								getGitRepositoryDump(repositoryId)));
		StreamingOutput zipOutput = getZipOutputStreamForGitDumps(gitDumpByRepoId);
		return ResponseUtils.getFileDownloadResponse(zipOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				GIT_DUMP_FILE_NAME_PREFIX + serviceInfo.getPrimaryPublicId() + ".zip");
	}

	/** Returns git repository information for debugging purposes for the given git connector of the current project. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("git-dump/{repositoryId}")
	@Operation(summary = "Returns a git repository dump of the given project and repository.",
			description = "The dump contains the output of a `git log` command and a list of all branch pointers and " +
					"their respective commits.", tags = "Debugging")
	@Produces("application/zip")
	public Response getGitDumpForRepository(@PathParam("repositoryId") String repositoryId) throws Exception {
		// Unlike the project variant, this dump is computed eagerly, before the streaming response
		// is built.
		GitRepositoryDump gitDump = getGitRepositoryDump(repositoryId);
		StreamingOutput zipOutput = getZipOutputStreamForGitDumps(Stream.of(Pair.createPair(repositoryId, gitDump)));
		return ResponseUtils.getFileDownloadResponse(zipOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				GIT_DUMP_FILE_NAME_PREFIX + repositoryId + ".zip");
	}

	@GET
	@Path("{repositoryId}/branch-labels")
	@Operation(summary = "Get all branch labels", description = "Returns the full branchNamesByCommitName map " +
			"from the git info index.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, String> getBranchLabels(
			@Parameter(description = "The ID of the repository") @PathParam("repositoryId") String repoId) throws StorageException {
		// Returns the stored map keyed by commit name, with branch names as values.
		return openGitInfoIndex(repoId).getBranchNamesByCommitName();
	}

	@GET
	@Path("{repositoryId}/branch-labels/{commitHash}")
	@Operation(summary = "Get branch label for a commit", description = "Returns the branch label for a " +
			"specific commit, or 404 if not found.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBranchLabelForCommit(
			@Parameter(description = "The ID of the repository") @PathParam("repositoryId") String repoId,
			@Parameter(description = "The commit hash") @PathParam("commitHash") String commitHash) throws StorageException {
		// Lookup is an exact key match, so an abbreviated hash finds nothing and yields 404.
		Map<String, String> labels = openGitInfoIndex(repoId).getBranchNamesByCommitName();
		String branchName = labels.get(commitHash);
		if (branchName == null) {
			return Response.status(Response.Status.NOT_FOUND)
					.entity("No branch label found for commit " + commitHash)
					.build();
		}
		// Map.of rejects null values, which cannot occur here because a null branchName has
		// already returned 404; e.g. {"commitHash":"abc123","branchName":"main"}.
		return Response.ok(Map.of("commitHash", commitHash, "branchName", branchName)).build();
	}

	@GET
	@Path("{repositoryId}/anonymous-labels")
	@Operation(summary = "Get anonymous branch labels", description = "Returns only the anonymous " +
			"(_anonymous_*) entries from branchNamesByCommitName.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Object> getAnonymousLabels(
			@Parameter(description = "The ID of the repository") @PathParam("repositoryId") String repoId) throws StorageException {
		Map<String, String> allLabels = openGitInfoIndex(repoId).getBranchNamesByCommitName();
		// Filtering is done on the values, i.e. on branch names that GitRefUtils classifies as
		// anonymous, not on the commit keys.
		Map<String, String> anonymousLabels = filterAnonymousLabels(allLabels);
		// Returns "count" alongside "labels" so callers can see the number without counting
		// entries themselves.
		Map<String, Object> result = new HashMap<>();
		result.put("count", anonymousLabels.size());
		result.put("labels", anonymousLabels);
		return result;
	}

	@POST
	@Path("{repositoryId}/remove-branch-labels")
	@Operation(summary = "Remove branch labels", description = "Removes specific branch labels by commit hash. " +
			"Use dryRun=true (default) to preview changes without modifying anything.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Object> removeBranchLabels(
			@Parameter(description = "The ID of the repository") @PathParam("repositoryId") String repoId,
			@Parameter(description = "Dry run mode") @QueryParam("dryRun") @DefaultValue("true") boolean dryRun,
			List<String> commitHashes) throws StorageException {
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(repoId);
		Map<String, String> labels = gitInfoIndex.getBranchNamesByCommitName();

		Map<String, String> removed = new HashMap<>();
		// Hashes that have no label are skipped silently, and repeated hashes collapse into one
		// map key; e.g. labels {a:main, b:feat} with input [b, c, b] gives removed {b:feat}.
		for (String commitHash : commitHashes) {
			String branchName = labels.get(commitHash);
			if (branchName != null) {
				removed.put(commitHash, branchName);
			}
		}

		// dryRun defaults to true, so the index is changed only when dryRun=false is sent
		// explicitly; in the example above, the persisted map becomes {a:main}.
		if (!dryRun) {
			// Removal goes through the key set view, so it edits the map that was read from the
			// index, which is then written back as a whole.
			labels.keySet().removeAll(removed.keySet());
			gitInfoIndex.persistBranchNamesByCommitName(labels);
		}

		return buildLabelRemovalResult(dryRun, removed);
	}

	@POST
	@Path("{repositoryId}/remove-anonymous-labels")
	@Operation(summary = "Remove all anonymous branch labels", description = "Removes all anonymous " +
			"(_anonymous_*) branch labels. Use dryRun=true (default) to preview changes without modifying anything.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Object> removeAnonymousLabels(
			@Parameter(description = "The ID of the repository") @PathParam("repositoryId") String repoId,
			@Parameter(description = "Dry run mode") @QueryParam("dryRun") @DefaultValue("true") boolean dryRun)
			throws StorageException {
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(repoId);
		Map<String, String> labels = gitInfoIndex.getBranchNamesByCommitName();
		// The selection is identical to getAnonymousLabels, so a dry run here previews exactly
		// what that endpoint lists.
		Map<String, String> anonymousEntries = filterAnonymousLabels(labels);

		if (!dryRun) {
			// Keys come from the filtered map, so only entries whose value is an anonymous branch
			// name are dropped from the full map before persisting.
			labels.keySet().removeAll(anonymousEntries.keySet());
			gitInfoIndex.persistBranchNamesByCommitName(labels);
		}

		return buildLabelRemovalResult(dryRun, anonymousEntries);
	}

	private static Map<String, String> filterAnonymousLabels(Map<String, String> labels) {
		// Builds a new map of the entries whose value satisfies the anonymous-name check; the
		// input map is left unchanged.
		return CollectionUtils.filterMapByValue(labels, GitRefUtils::isAnonymousBranchName);
	}

	private static Map<String, Object> buildLabelRemovalResult(boolean dryRun, Map<String, String> removedLabels) {
		// Shared by both removal endpoints so dry runs and real runs report the same keys;
		// removedLabels holds hash-to-branch pairs.
		Map<String, Object> result = new HashMap<>();
		result.put("dryRun", dryRun);
		result.put("removedCount", removedLabels.size());
		result.put("removedLabels", removedLabels);
		// The warning is added only after a real removal, since a dry run leaves the stored labels
		// unchanged.
		if (!dryRun) {
			result.put("warning", "Labels have been removed. The next commit tree expansion " +
					"will re-label these commits. This may cause a rollback.");
		}
		return result;
	}

	private static @NonNull StreamingOutput getZipOutputStreamForGitDumps(
			Stream<Pair<String, GitRepositoryDump>> repoIdAndGitDumps) {
		// The lambda runs only when the framework writes the response body, which is when the
		// supplied stream is consumed.
		return output -> {
			// Closing the ZipOutputStream finishes the archive and closes the wrapped buffered
			// stream and response output, so no explicit flush is needed.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output))) {
				// The wrapper lets writeToZip throw the checked IOException from inside forEach,
				// so a write failure aborts the archive.
				IStreamWithException.wrap(repoIdAndGitDumps).withException(IOException.class).forEach(repoIdAndGitDump -> {
					writeToZip(repoIdAndGitDump, zipOutputStream);
				});
			}
		};
	}

	private static void writeToZip(Pair<String, GitRepositoryDump> entry, ZipOutputStream zipOutputStream) throws IOException {
		// One entry per repository, named after its ID plus ".json", e.g. "repoA.json"; two pairs
		// with the same ID would produce a duplicate entry name.
		zipOutputStream.putNextEntry(new ZipEntry(entry.getFirst() + ".json"));
		// Compact rather than pretty-printed JSON, encoded as UTF-8 bytes.
		zipOutputStream.write(JsonUtils.serializeToJSON(entry.getSecond()).getBytes(StandardCharsets.UTF_8));
		// Each entry is closed before the next putNextEntry, so the entries are written one after
		// another.
		zipOutputStream.closeEntry();
	}

	private @NonNull GitRepositoryDump getGitRepositoryDump(String repositoryId) {
		try {
			// The connection exists only long enough to build the dump, so the returned dump
			// object must not depend on it staying open.
			try (GitRepositoryConnection connection = getGitRepositoryConnection(repositoryId)) {
				GitMainRepository repository = connection.getMainRepository();
				return GitRepositoryDebugDumper.getRepositoryDump(repository);
			}
		} catch (StorageException | ProjectConfigurationException | RepositoryException e) {
			// Called both eagerly and from the lazy zip stream; in the lazy case this exception
			// arises while the body is being written.
			throw new BadRequestException("Could not load repository " + repositoryId, e);
		}
	}

	/**
	 * Returns an open connection that the caller owns and must close, as both callers do with
	 * try-with-resources.
	 */
	private GitRepositoryConnection getGitRepositoryConnection(String repositoryId)
			throws StorageException, ProjectConfigurationException, RepositoryException {
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(repositoryId);
		GitRepositoryConnector connector = buildRepositoryConnector(gitInfoIndex, repositoryId);
		return GitRepositoryConnectorUtils.createGitRepositoryConnection(connector, getIndexLayer());
	}

	private GitRepositoryConnector buildRepositoryConnector(GitRepositoryInfoIndex gitInfoIndex,
															String repositoryId) throws StorageException, ProjectConfigurationException {
		GitRepositoryConnectorDescriptor repositoryConnectorDescriptor =
				getGitRepositoryConnectorDescriptor(repositoryId);
		// The connector combines the loaded descriptor, the info index, the project's primary
		// public ID and the repository ID.
		return GitRepositoryConnectorUtils.createGitRepositoryConnector(repositoryConnectorDescriptor, gitInfoIndex
				, serviceInfo.getPrimaryPublicId(), repositoryId, getIndexLayer());
	}

	private GitRepositoryConnectorDescriptor getGitRepositoryConnectorDescriptor(String connectorId) throws BadRequestException, StorageException,
			ProjectConfigurationException {
		// Matches the "Connector Identifier" option among git-based connectors and takes the first
		// match; no match becomes HTTP 400.
		ConnectorConfiguration connectorInfo =
				getConnectors().stream().filter(connector -> Objects.equals(connector.getOptionValue("Connector Identifier"), connectorId))
						.findFirst()
						.orElseThrow(() -> new BadRequestException("Could not find connector with ID " + connectorId));
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// The initialization context carries the requesting user's name, the index layer and the
		// global external credentials index as credentials provider.
		ConfigurationInitializationContext context =
				new ConfigurationInitializationContext(getUser().getUsername(), getIndexLayer(),
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
						ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase loadedConnector =
				ConnectorUtils.loadConnector(connectorInfo, context, serviceInfo.getInternalId());
		// A matching connector whose loaded descriptor is not a git descriptor is also rejected
		// with HTTP 400.
		if (loadedConnector instanceof GitRepositoryConnectorDescriptor) {
			return (GitRepositoryConnectorDescriptor) loadedConnector;
		}
		throw new BadRequestException("Connector with ID " + connectorId + " is not a git connector!");
	}

	private List<ConnectorConfiguration> getConnectors()
			throws StorageException {
		// Reads the project configuration from the MetaIndex and keeps only connectors marked as
		// git-based; all lookups in this class start from this list.
		return CollectionUtils.filter(
				openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class).getConnectors(),
				ConnectorConfiguration::isGitBased);
	}

	private static PathBuildingBranchLabeler getPathBuildingBranchLabeler(GitRepositoryInfoIndex gitInfoIndex,
																		  GitRepositoryConnection connection) throws StorageException, RepositoryException {
		// The commit graph is built against a temporary in-memory cross-repository index.
		CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryIndex =
				new CrossRepositoryMergeRequestSourceBranchesIndex(new InMemoryStore());
		// An empty list is passed to buildCommitGraph, and computeWithLock supplies the locked
		// index access it needs; whatever that index holds is discarded with the in-memory store.
		GitRepositoryConnection.RawCommitGraph rawCommitGraph =
				crossRepositoryIndex.computeWithLock(lockedIndexAccess -> connection.buildCommitGraph(Collections.emptyList(), lockedIndexAccess));
		// The labeler starts from the stored labels and an empty map, so its result shows what
		// labeling derives from the current graph, heads, prioritizer and branch filter.
		return new PathBuildingBranchLabeler(gitInfoIndex.getBranchNamesByCommitName(), Collections.emptyMap(),
				rawCommitGraph.nodesByName(), rawCommitGraph.branchHeadRefs(), connection.getBranchPrioritizer(),
				connection::isBranchNameIncludedOrDefaultBranch);
	}

	private static GitDebugInformation gitDebugInformation(GitRepositoryInfoIndex gitInfoIndex,
														   GitRepositoryConnector connector, List<TestCommitGraphNode> sortedCommits,
														   PathBuildingBranchLabeler labeler) throws StorageException, RepositoryException {
		// Pairs the stored labels with the labeler's branches-with-head-commit view, so
		// differences between stored and derived state can be compared in one document.
		return new GitDebugInformation(sortedCommits, new PairList<>(gitInfoIndex.getBranchNamesByCommitName()),
				new PairList<>(labeler.extractBranchesWithHeadCommit()),
				connector.getBaseParameters().getDefaultBranchName());
	}

	private List<TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection,
															   GitMainRepository repository, String repositoryId) throws RepositoryException, StorageException {
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();
		// The first pass creates a node for every commit at or after the analysis start; parents
		// are linked in a second pass, once all nodes exist.
		for (RevCommit revCommit : repository.getAllCommits()) {
			if (GitUtils.getCommitTime(revCommit).isBefore(connection.getAnalysisStart())) {
				continue;
			}
			TestCommitGraphNode testCommit = new TestCommitGraphNode(revCommit.getName(), revCommit.getFullMessage(),
					revCommit.getCommitTime());
			idToCommitGraphNode.put(testCommit.getName(), testCommit);
		}
		resolveParentsAndBranchNames(repositoryId, connection, repository, idToCommitGraphNode);
		List<TestCommitGraphNode> commits = new ArrayList<>(idToCommitGraphNode.values());
		// Sorted by TestCommitGraphNode's natural order, so the JSON output is independent of
		// HashMap iteration order.
		Collections.sort(commits);
		return commits;
	}

	private void resolveParentsAndBranchNames(String repositoryId, GitRepositoryConnection connection,
											  GitMainRepository repository,
											  Map<String, TestCommitGraphNode> idToCommitGraphNode)
			throws RepositoryException, StorageException {
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);
		// Branch names come from the persisted commit tree, not from git; toMap throws
		// IllegalStateException if two tree nodes share a revision.
		Map<String, String> commitNameToBranchMapping =
				commitTree.loadTree()
						.getAllNodes().stream()
						.collect(Collectors.toMap(node -> node.getRevision().getRevision(),
								node -> node.getRevision().getBranchName()));
		for (RevCommit revCommit : repository.getAllCommits()) {
			// Applies the same time filter as the first pass, so each commit visited here has a
			// node in the map.
			if (GitUtils.getCommitTime(revCommit).isBefore(connection.getAnalysisStart())) {
				continue;
			}
			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());
			for (RevCommit parent : revCommit.getParents()) {
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				// Parents older than the analysis start have no node and are left out, so boundary
				// commits appear without parents.
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}
			// Commits absent from the commit tree get a null branch name.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	private GitRepositoryInfoIndex openGitInfoIndex(String connectorId) throws StorageException {
		// The index name is derived from the ID, which callers pass as either a connector ID or a
		// repository ID.
		return openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(connectorId), null);
	}

}
