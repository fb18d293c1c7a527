/*
 * REST resource that lists, looks up and resolves git tags of one project. Each request first
 * loads the project configuration, which raises a 404 if it is missing, then walks its connectors
 * and keeps only those that load as git repository connector descriptors. For each such connector
 * a git revision resolver is obtained, refs are collected by prefix using the refs/tags/ mapping
 * plus any extra ref specs configured on the connector, and each hit becomes a GitTag stamped with
 * project and repository data. Resolving a tag picks the connector whose repository identifier
 * matches the tag's and asks its resolver for the commit.
 */
package com.melnevo.service.repository;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RevisionResolverFactory;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.transport.RefSpec;

@Path("api/projects/{project}/git-tags")
public class GitTagService extends ApiBase {

	/**
	 * @param projectId            public id of the project
	 * @param repositoryIdentifier if set only return git-tags of this repository
	 * @return a list of git tags.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all git tags", description = "Collects all git tags from all git connections in the given project.", tags = "Connectors")
	@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	public List<GitTag> getAllGitTags(@PathParam("project") PublicProjectId projectId,
									  @Parameter(description = "Only return tags from the given repository") @QueryParam("repository") @DefaultValue("") String repositoryIdentifier)
			throws StorageException, ProjectConfigurationException {
		// Throws NotFoundException (404) before any connector is loaded if the project does not
		// exist.
		ProjectConfiguration projectConfiguration = getProjectConfig(projectId);
		// The query parameter defaults to the empty string, so leaving it out selects the
		// project-wide path; no null check is needed.
		if (repositoryIdentifier.isEmpty()) {
			return getGitTagsForProject(projectConfiguration);
		}

		// With an identifier, a connector that does not load as a git descriptor makes
		// getGitTagsForRepository throw ProjectConfigurationException instead of returning an
		// empty list.
		return getGitTagsForRepository(repositoryIdentifier, projectConfiguration);
	}

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Gets a git tag by its ref name", description = "Returns the git tag with the given ref name or null if it could not be found.", tags = "Connectors")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No git tag with the given name was found."),
			@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	})
	@Path("{tagName}")
	public @Nullable GitTag getGitTagByName(@PathParam("project") PublicProjectId projectId,
											@PathParam("tagName") String tagName,
											@Parameter(description = "Only return tags from the given repository") @QueryParam("repository") @DefaultValue("") String repositoryIdentifier)
			throws StorageException, ProjectConfigurationException {
		// An empty tag name returns null at once, documented as 204, without checking that the
		// project exists.
		if (StringUtils.isEmpty(tagName)) {
			return null;
		}
		// Called only for its side effect of throwing 404 for an unknown project; getAllGitTags
		// loads the configuration again.
		getProjectConfig(projectId);
		// Matches the full ref name such as refs/tags/v1.0, not the display name; if several
		// repositories hold the same ref name, findAny returns one of them.
		return getAllGitTags(projectId, repositoryIdentifier).stream()
				.filter(tag -> tagName.equals(tag.refName()))
				.findAny().orElse(null);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the target commit of a git tag", description = "Resolves the given git tag to the tagged commit.", tags = "Connectors")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "Failed to resolve the tag to a commit. " +
					"This may happen if the commit history was changed since the tags were last fetched."),
			@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	})
	@Path("resolve")
	public @Nullable CommitDescriptor resolveTag(@PathParam("project") PublicProjectId projectId,
												 @RequestBody(required = true) GitTag tag)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = getProjectConfig(projectId);
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			Optional<GitRepositoryConnectorDescriptor> gitConnectorDescriptor = loadGitConnectorDescriptor(
					projectConfiguration, connector);

			// Non-git connectors and git connectors whose repository identifier differs from the
			// tag's are skipped; of the request body only repositoryIdentifier and refName are
			// used.
			if (gitConnectorDescriptor.isEmpty() || !gitConnectorDescriptor.get().getRepositoryIdentifier()
					.equals(tag.repositoryIdentifier())) {
				continue;
			}

			// Returns at the first matching connector, so later connectors with the same
			// identifier are never tried; an empty resolution becomes null, the documented 204.
			return resolveCommit(tag, projectConfiguration, gitConnectorDescriptor.get())
					.orElse(null);
		}
		// didn't find a matching git repo
		return null;
	}

	/**
	 * Shared by all endpoints: turns a missing configuration into a JAX-RS NotFoundException,
	 * which the 404 responses describe.
	 */
	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId,
				getIndexLayer());
		if (projectConfiguration == null) {
			throw new NotFoundException("Project with id '" + projectId + "' was not found.");
		}
		return projectConfiguration;
	}

	/**
	 * Concatenates tags over connectors in configuration order; non-git connectors add nothing and
	 * equal tags from different repositories are all kept.
	 */
	private List<GitTag> getGitTagsForProject(ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		List<GitTag> allTags = new ArrayList<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			Optional<GitRepositoryConnectorDescriptor> gitConnectorDescriptor = loadGitConnectorDescriptor(
					projectConfiguration, connector);

			if (gitConnectorDescriptor.isEmpty()) {
				continue;
			}

			allTags.addAll(getAllGitTagsForConnector(projectConfiguration, gitConnectorDescriptor.get()));
		}

		return allTags;
	}

	private List<GitTag> getGitTagsForRepository(String repositoryIdentifier,
												 ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		Optional<GitRepositoryConnectorDescriptor> gitRepositoryConnectorDescriptor = loadGitConnectorDescriptor(
				projectConfiguration,
				projectConfiguration.getConnectorByIdentifier(repositoryIdentifier));

		// Empty here means the loaded connector is not a git repository descriptor.
		if (gitRepositoryConnectorDescriptor.isEmpty()) {
			throw new ProjectConfigurationException(
					"Could not find a matching Git repository connector for the identifier '" + repositoryIdentifier +
							"'.");
		}
		return getAllGitTagsForConnector(
				projectConfiguration,
				gitRepositoryConnectorDescriptor.get());
	}

	/**
	 * Loads the connector with a context built from the index layer and the global external
	 * credentials index, then narrows it by pattern matching; any descriptor other than a git one
	 * yields an empty Optional.
	 */
	private Optional<GitRepositoryConnectorDescriptor> loadGitConnectorDescriptor(
			ProjectConfiguration projectConfiguration,
			ConnectorConfiguration connector) throws ProjectConfigurationException, StorageException {
		ConnectorDescriptorBase connectorDescriptorBase = ConnectorUtils.loadConnector(connector,
				new ConfigurationInitializationContext(getIndexLayer(),
						openGlobalIndex(ExternalCredentialsIndex.class)),
				projectConfiguration.getInternalId());

		if (connectorDescriptorBase instanceof GitRepositoryConnectorDescriptor gitRepositoryConnectorDescriptor) {
			return Optional.of(gitRepositoryConnectorDescriptor);
		}

		return Optional.empty();
	}

	private List<GitTag> getAllGitTagsForConnector(ProjectConfiguration projectConfiguration,
												   GitRepositoryConnectorDescriptor connector)
			throws StorageException {

		// Returns an empty list when no git resolver exists for the connector;
		// getAllUserRequestedRefsForConnector performs the same lookup and check again before
		// reading refs.
		Optional<GitRevisionResolver> revisionResolver = RevisionResolverFactory.getGitBasedRevisionResolver(connector,
				projectConfiguration.getInternalId(), serviceInfo.getIndexLayer());
		if (revisionResolver.isEmpty()) {
			return Collections.emptyList();
		}

		return getAllUserRequestedRefsForConnector(projectConfiguration, connector);
	}

	private List<GitTag> getAllUserRequestedRefsForConnector(ProjectConfiguration projectConfiguration,
															 GitRepositoryConnectorDescriptor connector) throws StorageException {

		Optional<GitRevisionResolver> revisionResolver = RevisionResolverFactory.getGitBasedRevisionResolver(connector,
				projectConfiguration.getInternalId(), serviceInfo.getIndexLayer());

		if (revisionResolver.isEmpty()) {
			return Collections.emptyList();
		}
		// getRefsByPrefix receives the prefix-to-pattern map; each returned pair's first element
		// becomes refName and its second becomes displayName, while project name, primary public
		// id and repository identifier are copied onto every tag.
		return revisionResolver.get()
				.getRefsByPrefix(getRequestedRefMappings(connector), false).stream()
				.map(refNamePair -> new GitTag(refNamePair.getFirst(), refNamePair.getSecond(),
						projectConfiguration.getName(), projectConfiguration.getPrimaryPublicId(),
						connector.getRepositoryIdentifier()))
				.toList();
	}

	/**
	 * @return the map of {@link org.eclipse.jgit.lib.Ref} patterns and how tag names are extracted from them
	 */
	private static Map<String, Pattern> getRequestedRefMappings(GitRepositoryConnectorDescriptor connector) {
		// Keys are ref prefixes and values the patterns applied under them; because put
		// overwrites, a configured ref spec whose destination prefix is refs/tags/ replaces the
		// default pattern.
		Map<String, Pattern> requestedRefs = new HashMap<>();

		// by default we always include git tags
		requestedRefs.put("refs/tags/", Pattern.compile("refs/tags/(.*)"));
		// plus the additional ref specs configured for the connector
		for (Map.Entry<String, Pattern> entry : connector.getAdditionalRefSpecMappings().entrySet()) {
			requestedRefs.put(getDestinationPrefixFromRefSpec(entry.getKey()), entry.getValue());
		}

		return requestedRefs;
	}

	private static String getDestinationPrefixFromRefSpec(String refSpec) {
		// Parses the spec with JGit's RefSpec and strips a trailing '*' from its destination; a
		// destination without a trailing wildcard is kept whole.
		return StringUtils.stripSuffix(new RefSpec(refSpec).getDestination(), "*");
	}

	private Optional<CommitDescriptor> resolveCommit(GitTag tag,
													 ProjectConfiguration projectConfiguration,
													 GitRepositoryConnectorDescriptor connector) throws StorageException {
		// Returns empty when no git resolver is available for the connector, which resolveTag
		// turns into null; otherwise the tag's full ref name is handed to the resolver.
		Optional<GitRevisionResolver> revisionResolver = RevisionResolverFactory.getGitBasedRevisionResolver(connector,
				projectConfiguration.getInternalId(), serviceInfo.getIndexLayer());
		if (revisionResolver.isEmpty()) {
			return Optional.empty();
		}
		return revisionResolver.get().resolveTagToCommitDescriptor(tag.refName());
	}

}
