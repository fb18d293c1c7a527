/*
 * Receives GitLab webhook POSTs, picks a handler from the X-Gitlab-Event header, and turns the
 * JSON body into one of the private nested model classes. Push events, and merge requests coming
 * from a different source project, schedule the repository triggers found for the repository's
 * URLs through RepositoryUpdateUtils. Merge request and job events go to the inherited
 * scheduleMergeRequestUpdateTriggers overloads with GitLabMergeRequestUpdateTrigger. Push and
 * merge request lookups use the HTTP URL and, when one is present, the SSH URL after
 * GitUtils.rewriteGitAtUrl; the job handler uses only the HTTP URL. Every call passes a null
 * webhook actor, so no project is skipped as self-triggered.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.gitlab.GitLabChangeRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to manage WebHook API requests from GitLab.
 */
@Path("api/gitlab/web-hook")
public class GitLabWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Passing GitLabChangeRetriever makes the base class act only on projects whose triggers
	 * mapped to the webhook URL include that exact retriever class.
	 */
	public GitLabWebHookService() {
		super(GitLabChangeRetriever.class);
	}

	/**
	 * Handles the incoming requests for all events.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitLab server.", description = "Handles the incoming requests from the GitLab server " +
			"and processes the request body depending on the event. The events which are handled by the service are 'Push Hook' and 'Merge Request Hook'.",
			tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-Gitlab-Event") String event,
								   @RequestBody byte[] requestBody)
			throws StorageException {

		// The payload is decoded before the header check, so it is logged at debug level even for
		// requests that are then rejected.
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from Gitlab with event \"{}\" and payload: {}", event, queryContent);
		// An event header that StringUtils.isEmpty rejects is answered with 400 before the switch
		// runs.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		switch (event) {
			case "Push Hook":
				handlePushEvent(queryContent);
				break;
			case "Merge Request Hook":
				handleMergeRequestEvent(queryContent);
				break;
			case "Job Hook":
				handleBuildJobEvent(queryContent);
				break;
			// Other GitLab events are ignored and still answered with 200 OK below.
			default:
				break;
		}
		return Response.ok().build();
	}

	/**
	 * A SolmeRioException during deserialization becomes a 400 response with its message, while a
	 * StorageException from scheduling propagates to the caller.
	 */
	private void handlePushEvent(String content) throws StorageException, BadRequestException {
		GitLabPushEvent pushEvent;
		try {
			pushEvent = (GitLabPushEvent) JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// Only the repository block of the push payload supplies the URLs.
		String gitHttpUrl = pushEvent.repository.gitHttpUrl;
		String gitSshUrl = pushEvent.repository.gitSshUrl;
		scheduleAffectedTriggers(gitHttpUrl, gitSshUrl);
	}

	/**
	 * The HTTP URL is always used. The SSH URL is passed through GitUtils.rewriteGitAtUrl only
	 * when it is non-empty, and that result is scheduled in a separate lookup.
	 */
	private void scheduleAffectedTriggers(String gitHttpUrl, String gitSshUrl) throws StorageException {
		RepositoryUpdateUtils
				.extractAndScheduleAffectedTriggers(gitHttpUrl, getIndexLayer(), null);
		if (!StringUtils.isEmpty(gitSshUrl)) {
			RepositoryUpdateUtils
					.extractAndScheduleAffectedTriggers(GitUtils.rewriteGitAtUrl(gitSshUrl), getIndexLayer(), null);
		}
	}

	private void handleMergeRequestEvent(String content) throws StorageException, BadRequestException {
		GitLabMergeRequestEvent mergeRequestEvent;
		try {
			mergeRequestEvent = (GitLabMergeRequestEvent) JsonUtils
					.deserializeFromJsonWithNullCheck(content, GitLabMergeRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// The event's top-level project is the source of the merge request. When its path differs
		// from object_attributes.target's path, for example source "fork/app" and target
		// "team/app", the source repository's own triggers are also scheduled. The merge request
		// update triggers below run in every case.
		if (!mergeRequestEvent.project.pathWithNamespace.equals(mergeRequestEvent.objectAttributes.target.pathWithNamespace)) {
			// If the source repository differs from the target repository we update the affected triggers for the source repository
			// e.g. if the merge request is updated in the fork repository.
			scheduleAffectedTriggers(mergeRequestEvent.project.gitHttpUrl, mergeRequestEvent.project.sshUrlToRepo);
		}
		scheduleNecessaryMergeRequestUpdateTriggers(mergeRequestEvent);
	}

	/**
	 * Resolves to the long-id overload. The identifier is built from path_with_namespace and the
	 * iid, and the numeric project id travels as the extra job parameter. For example, project 42
	 * and iid 7 give identifier ("team/app", 7) with extra parameter "42".
	 */
	private void scheduleNecessaryMergeRequestUpdateTriggers(GitLabMergeRequestEvent mergeRequestEvent) throws StorageException {
		scheduleMergeRequestUpdateTriggers(mergeRequestEvent.project.gitHttpUrl,
				mergeRequestEvent.project.pathWithNamespace,
				mergeRequestEvent.objectAttributes.iid,
				String.valueOf(mergeRequestEvent.project.id),
				GitLabMergeRequestUpdateTrigger.class,
				null);
		// The same identifier and parameter are scheduled again for projects mapped to the
		// rewritten SSH URL, only when git_ssh_url is non-empty.
		if (!StringUtils.isEmpty(mergeRequestEvent.project.sshUrlToRepo)) {
			scheduleMergeRequestUpdateTriggers(GitUtils.rewriteGitAtUrl(mergeRequestEvent.project.sshUrlToRepo),
					mergeRequestEvent.project.pathWithNamespace,
					mergeRequestEvent.objectAttributes.iid,
					String.valueOf(mergeRequestEvent.project.id),
					GitLabMergeRequestUpdateTrigger.class,
					null);
		}
	}

	/**
	 * Handles a {@link GitLabBuildJobEvent}.
	 */
	private void handleBuildJobEvent(String content) throws StorageException, BadRequestException {
        // Job payloads carry no merge request number, so the commit-hash overload is used and each
        // matching project's MergeRequestIndex resolves the merge request from sha.
        GitLabBuildJobEvent buildJobEvent;
        try {
			buildJobEvent = (GitLabBuildJobEvent) JsonUtils
					.deserializeFromJsonWithNullCheck(content, GitLabBuildJobEvent.class);
        } catch (JsonSerializationException e) {
            throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
        }
        // These arguments resolve to the String-hash overload. project_name appears only in its
        // log messages, sha is the lookup key, and project_id becomes the extra job parameter.
        // Only the HTTP URL is tried.
        scheduleMergeRequestUpdateTriggers(buildJobEvent.repository.gitHttpUrl, buildJobEvent.projectName,
                buildJobEvent.sha, String.valueOf(buildJobEvent.projectId), GitLabMergeRequestUpdateTrigger.class, null);
	}

	/* Classes representing the data we expect from the Gitlab WebHook API */

	@SuppressWarnings("unused")
	private static class GitLabPushEvent {

		@JsonProperty("project")
		private GitLabProject project;

		@JsonProperty("repository")
		private GitLabRepository repository;
	}

	/**
	 * Shared by push and job payloads; git_ssh_url may be absent, in which case the push handler
	 * schedules only the HTTP URL.
	 */
	@SuppressWarnings("unused")
	private static class GitLabRepository {
		@JsonProperty("git_http_url")
		private String gitHttpUrl;

		@JsonProperty("git_ssh_url")
		private @Nullable String gitSshUrl;
	}

	@SuppressWarnings("unused")
	private static class GitLabMergeRequestEvent {
		@JsonProperty("project")
		private GitLabProject project;

		@JsonProperty("object_attributes")
		private GitLabObjectAttributes objectAttributes;
	}

	/**
	 * Used both for the event's top-level project, which is the merge request source, and for
	 * object_attributes.target, of which only pathWithNamespace is read.
	 */
	@SuppressWarnings("unused")
	private static class GitLabProject {
		@JsonProperty("id")
		private int id;

		@JsonProperty("path_with_namespace")
		private String pathWithNamespace;

		@JsonProperty("git_http_url")
		private String gitHttpUrl;

		/**
		 * Bound to the JSON key git_ssh_url despite the field name; an empty or absent value skips
		 * the SSH scheduling.
		 */
		@JsonProperty("git_ssh_url")
		private @Nullable String sshUrlToRepo;
	}

	@SuppressWarnings("unused")
	private static class GitLabObjectAttributes {
		/**
		 * Becomes the mergeRequestId of the MergeRequestIdentifier; it is declared long to match
		 * the scheduling overload's parameter.
		 */
		@JsonProperty("iid")
		private long iid;

		@JsonProperty("target")
		private GitLabProject target;
	}

	/**
	 * Represents a GitLabBuildJobEvent.
	 */
	@SuppressWarnings("unused")
	private static class GitLabBuildJobEvent {

		/**
		 * Converted with String.valueOf into the extra job parameter, as project.id is for merge
		 * request events.
		 */
		@JsonProperty("project_id")
        private int projectId;

		@JsonProperty("project_name")
        private String projectName;

		@JsonProperty("sha")
        private String sha;

		@JsonProperty("repository")
		private GitLabRepository repository;
	}
}
