/*
 * Exposes two read-only REST endpoints for a GitLab project creation wizard, both keyed by the
 * name of stored external credentials. Each request looks up those credentials in the global
 * credentials index and builds a fresh GitLab client from their URI and password. One endpoint
 * returns the projects the client reports for maintainer access. The other fetches a project's
 * language percentages, maps each GitLab language name onto a supported language where one
 * matches, and merges entries that land on the same supported language.
 */
package com.melnevo.service.project.gitlab_creation_wizard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Both endpoints share the credentialsName path segment, which the permission annotations also
 * name as the entity being checked.
 */
@Path("api/projects/gitlab/{credentialsName}")
public class GitlabRepositoriesService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Gets GitLab repositories for an account",
			description = "Get all GitLab repositories that the current user has maintainer access to.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "credentialsName")
	public List<GitLabProject> fetchGitlabProjects(
			@Parameter(description = "Name of the external accounts") @PathParam("credentialsName") String credentialsName)
			throws StorageException, ServiceCallException {
		// The project list from the client is returned unchanged; no filtering or mapping happens
		// here.
		return getGitLabClient(credentialsName).listProjectsUserHasMaintainerAccessTo();
	}

	@GET
	@Path("languages")
	@Operation(summary = "Get GitLab repository languages",
			description = "Gets all languages associated with a GitLab repository, including their usage percentages in the " +
					"project codebase.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "credentialsName")
	public List<ProjectLanguage> getLanguagesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("credentialsName") String credentialsName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		// A new client is created per request, so nothing is cached between calls.
		GitLabClient client = getGitLabClient(credentialsName);
		Map<String, Double> languagesMapFromGitLab = client.getLanguagesForProject(projectId).getLanguages();
		return createResult(languagesMapFromGitLab);
	}

	private GitLabClient getGitLabClient(String credentialsName) throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex =
				getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class);

		ExternalCredentials externalCredentials =
				externalCredentialsIndex.getExternalCredentials(credentialsName);
		// An unknown credentials name surfaces as a StorageException here, so callers never
		// receive a client without credentials.
		if (externalCredentials == null) {
			// no external credential found so no GitLab Client can be created.
			throw new StorageException("User not found.");
		}
		// Only the stored URI and password are used to build the client; the class logger is
		// handed on for the client's own logging.
		return new GitLabClient(externalCredentials.uri, externalCredentials.password, LOGGER);
	}

	/**
	 * Maps the languages of the GitLab project to Melnevo's supported languages where possible and sums up the usage
	 * percentages of GitLab languages that map to the same language.
	 *
	 * @param languagesMapFromGitLab the languages in the GitLab project and their usage percentage
	 * @return the languages of the GitLab project with their usage percentage and whether they are supported.
	 */
	private List<ProjectLanguage> createResult(Map<String,Double> languagesMapFromGitLab) throws StorageException {
		// Each GitLab entry becomes a ProjectLanguage, then entries are keyed by language name and
		// colliding keys have their percentages added; for example, two GitLab names that both
		// match supported language L with 60.0 and 15.5 become one L entry with 75.5. The result
		// comes from the values of the map that toMap builds, so its order does not follow the
		// input.
		return languagesMapFromGitLab.entrySet().stream()
				.map(entry -> ProjectLanguage.createInstance(entry.getKey(), entry.getValue()))
				.collect(Collectors.toMap(ProjectLanguage::language, Function.identity(),
						(v1, v2) -> new ProjectLanguage(v1.language, v1.usagePercentage + v2.usagePercentage,
								v1.isSupported)))
				.values().stream().toList();
	}

	/**
	 * Serialized to JSON with the three components as properties.
	 */
	public record ProjectLanguage(@JsonProperty String language, @JsonProperty double usagePercentage,
								  @JsonProperty boolean isSupported) {

		/**
		 * The first supported language in the list that matches wins, and its enum name replaces
		 * the GitLab name, which is what lets different GitLab names merge later.
		 */
		private static ProjectLanguage createInstance(String languageName, double usage) {
			List<ELanguage> supportedLanguages = AnalysisProfileUtils.getSupportedLanguages();
			for (ELanguage supportedLanguage : supportedLanguages) {
				if (isSupported(languageName, supportedLanguage)) {
					return new ProjectLanguage(supportedLanguage.name(), usage, true);
				}
			}
			// Unmatched names are kept as GitLab spelled them and flagged unsupported.
			return new ProjectLanguage(languageName, usage, false);
		}

		/**
		 * Checks whether the given language name matches the supported language's name, one of its readable names or
		 * one of its file extensions, ignoring case.
		 */
		private static boolean isSupported(String languageName, ELanguage supportedLanguage) {
			// The readable name is split on "/" and each part is compared, so a readable name
			// "A/B" matches "a" or "b"; each file extension is compared against the whole GitLab
			// name.
			return supportedLanguage.name().equalsIgnoreCase(languageName) ||
					Arrays.stream(supportedLanguage.getReadableName().split("/"))
							.anyMatch(readableName -> readableName.equalsIgnoreCase(languageName)) ||
					Arrays.stream(supportedLanguage.getFileExtensions())
							.anyMatch(extension -> languageName.equalsIgnoreCase(extension));
		}

		@JsonProperty
		public String language() {
			return language;
		}

		@JsonProperty
		public double usagePercentage() {
			return usagePercentage;
		}

		@JsonProperty
		public boolean isSupported() {
			return isSupported;
		}
	}

}
