package com.melnevo.index.repository.sca.jfrog;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Xray-specific client implementation. */
public class JfrogXrayClient {

	private static final String DEFAULT_PROJECT_KEY = "artifactory";

	/**
	 * Default build repository. Builds in other repositories are addressed by prefixing the build name with the build
	 * repository name in brackets.
	 */
	private static final String DEFAULT_BUILD_REPOSITORY = "artifactory-build-info";

	/** Client for communicating with JFrog's xray service. */
	private final RJFrogRetrofitApi jfrogApi;

	/**
	 * Only jfrog.io cloud instances (or localhost) are accepted.
	 *
	 * @param baseUri   is the URI of the JFrog instance, optionally ending in "/xray"
	 * @param authToken an access token used for bearer authentication
	 */
	public JfrogXrayClient(String baseUri, String authToken) {
		Objects.requireNonNull(baseUri);
		Objects.requireNonNull(authToken);

		// Removing the "/xray" suffix first lets callers pass either the platform root or the Xray
		// URL, because every API path below starts with "xray/" or "artifactory/" itself.
		baseUri = StringUtils.stripSuffix(baseUri, "/xray");
		CCSMAssert.isTrue(StringUtils.stripSuffix(baseUri, "/").endsWith(".jfrog.io") || baseUri.contains("://localhost"),
				"Client can only be used with jfrog.io (cloud instance)");

		// Every call made through this client carries the token as a bearer authorization header.
		this.jfrogApi = Retrofit.builder(baseUri)
				.withBearerAuthentication(authToken)
				.build().create(RJFrogRetrofitApi.class);
	}

	/**
	 * Normalizes the project key, treating the default project key and empty strings as null. Generally speaking, the
	 * default project/repository in JFrog is denoted by <code>null</code> values or <code>"artifactory"</code>, so
	 * their values are equivalent and are represented by <code>null</code> after this function.
	 */
	public static @Nullable String determineXrayApiProjectKey(@Nullable String projectKey) {
		// Both null and "" count as the default project here, and so does "artifactory". All three
		// map to null, so the projectKey query parameter is left out of the request.
		if (isDefaultProjectKey(projectKey)) {
			return null;
		} else {
			return projectKey;
		}
	}

	/**
	 * Determines the Xray build repository for a given Xray or Artifactory project key. Returns <code>null</code> for
	 * empty values or <code>"artifactory"</code> to represent the default repository.
	 * <p>
	 * In case a custom project key "foo" is used, the repository will be "foo-build-info".
	 */
	public static @Nullable String buildRepositoryForProjectKey(@Nullable String projectKey) {
		if (isDefaultProjectKey(projectKey)) {
			return null;
		} else {
			// For example, project key "foo" gives "foo-build-info". The default key gives null,
			// not DEFAULT_BUILD_REPOSITORY, and prefixBuildNameWithRepository handles both of
			// those the same way.
			return projectKey + "-build-info";
		}
	}

	/**
	 * A key counts as the default when it is null, empty or exactly "artifactory". The comparison
	 * is case-sensitive.
	 */
	static boolean isDefaultProjectKey(@Nullable String projectKey) {
		return StringUtils.isEmpty(projectKey) || DEFAULT_PROJECT_KEY.equals(projectKey);
	}

	/**
	 * Both null and "" are treated as the default build repository, in the same way as
	 * DEFAULT_BUILD_REPOSITORY itself.
	 */
	@VisibleForTesting
	static boolean isDefaultBuildRepository(@Nullable String buildRepository) {
		return StringUtils.isEmpty(buildRepository) || buildRepository.equals(DEFAULT_BUILD_REPOSITORY);
	}

	/**
	 * Prefixes a build name with the build repository name in brackets, if the build repository is not the default one.
	 * <p>
	 * If the build repository is the default one, the build name is returned as is.
	 */
	public static String prefixBuildNameWithRepository(String buildName, @Nullable String buildRepository) {
		if (isDefaultBuildRepository(buildRepository)) {
			return buildName;
		} else {
			// For example, build "app" in repository "foo-build-info" becomes
			// "[foo-build-info]/app".
			return "[" + buildRepository + "]" + "/" + buildName;
		}
	}

	public RJFrogRetrofitApi getClient() {
		return this.jfrogApi;
	}

	/** Retrofit API of the JFrog Xray and Artifactory REST services. */
	public interface RJFrogRetrofitApi extends IRetrofitApi {

		/**
		 * @param projectKey (optional) For Platform version 3.x, specify the project key associated with the project
		 *                   you're looking to scan. If unspecified, this defaults to the default project.
		 */
		@GET("xray/api/v1/builds?limit=200")
		Call<BuildsResponse> getXrayBuilds(@Query("offset") Integer offset, @Query("projectKey") @Nullable String projectKey);

		/**
		 * @param projectKey (optional) for Platform version 3.x, specify the project key associated with the project
		 *                   you're looking to scan. If unspecified, this defaults to the default project.
		 */
		@GET("xray/api/v2/summary/build")
		Call<JFrogClasses.BuildSummary> getBuildSummary(@Query("build_name") String buildName,
										   @Query("build_number") String buildNumber, @Query("build_repo") String buildRepo,
										   @Query("projectKey") @Nullable String projectKey);

		/**
		 * This call pages 100 rows at a time through offset. The base64id=true parameter is fixed
		 * here and is not chosen by callers.
		 */
		@GET("xray/api/v1/builds/{buildName}/versions?base64id=true&num_of_rows=100")
		Call<BuildsVersionsResponse> getBuildVersions(
				@Path("buildName") String buildName,
				@Query("build_repository") String buildRepository,
				@Query("offset") int offset,
				@Query("projectKey") @Nullable String projectKey
		);

		/**
		 * All security and violation details matching the given filter.
		 *
		 * @param page1Based starts at 1
		 * @param projectKey (optional) for Platform version 3.x, specify the project key associated with the project
		 *                   you're looking to scan. If unspecified, this defaults to the default project.
		 */
		@POST("xray/ui/unified/userIssues/details?direction=desc&order_by=updated")
		Call<JFrogClasses.XrayListResponse<XrayViolation>> getAllViolations(
				@Body ViolationFilter filter,
				@Query("page_num") int page1Based,
				@Query("num_of_rows") int numOfRows,
				@Query("projectKey") @Nullable String projectKey);

		/**
		 * This is a convenience overload that always requests 1000 rows per page.
		 */
		default Call<JFrogClasses.XrayListResponse<XrayViolation>> getAllViolations(
				ViolationFilter filter,
				int page1Based,
				String projectKey
		) {
			// The page number is 1-based, unlike the offset-based build endpoints.
			return getAllViolations(filter, page1Based, 1000, projectKey);
		}

		@GET("xray/api/v1/ignore_rules")
		Call<JFrogClasses.IgnoreRulesResponse> getIgnoreRules(
				@Query("projectKey") @Nullable String projectKey
		);

		@POST("xray/api/v1/ignore_rules")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> createIgnoreRule(
				@Body IgnoreRuleRequest ignoreRuleRequest,
				@Query("projectKey") @Nullable String projectKey
		);

		@GET("artifactory/api/build/{buildName}/{buildNumber}")
		Call<JFrogClasses.BuildDetails> getBuildDetails(
				@Path("buildName") String buildName,
				@Path("buildNumber") String buildNumber,
				@Query("project") String project
		);

		@DELETE("xray/api/v1/ignore_rules/{ruleId}")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> deleteIgnoreRule(
				@Path("ruleId") String ruleId,
				@Query("projectKey") @Nullable String projectKey
		);

		@POST("xray/api/v2/ci/build")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> triggerRescanOfBuild(
				@Body BuildRescanRequest rescanRequest
		);
	}


	/** JSON response returned by {@link RJFrogRetrofitApi#getXrayBuilds(Integer, String)}. */
	public record BuildsResponse(@Nullable List<JFrogClasses.XrayBuildInfo> data, int offset) {
	}


	/** JSON response returned by {@link RJFrogRetrofitApi#getBuildVersions(String, String, int, String)}. */
	public record BuildsVersionsResponse(@Nullable List<JFrogClasses.XrayBuildVersion> data, int offset) {
	}

	/**
	 * JSON response as part of {@link JFrogClasses.XrayListResponse} returned by {@link JfrogXrayClient.RJFrogRetrofitApi#getAllViolations(JfrogXrayClient.ViolationFilter, int, int, String)}.
	 */
	public record XrayViolation(
			String user_issue_id,
			String comp_id,
			String component_package_type,
			String comp_name,
			String comp_version,
			String type,
			List<ViolationTarget> targets,
			String issue_id,
			List<String> paths,
			String watcher_id,
			String watcher_name,
			List<MatchedPolicy> matched_policies,
			String summary,
			String severity,
			String updated,
			Permissions permissions,
			boolean is_source_root,
			boolean is_high_profile,
			String title,
			ApplicabilityDetail applicability_detail,
			boolean is_exposures_issue,
			boolean is_package_issue,
			List<XrayComponent> sources,
			boolean sources_were_purged
	) {

		/**
		 * These records mirror the server's JSON field names directly, so the snake_case component
		 * names must not be renamed.
		 */
		public record ViolationTarget(
				String type,
				String name,
				String bin_mgr_id,
				Object filters,
				String repo_type,
				Map<String, Object> permissions
		) {
		}

		public record MatchedPolicy(
				String policy,
				String rule,
				boolean is_blocking,
				int blocking_mask,
				boolean is_skip_not_applicable
		) {
		}

		public record Permissions(boolean manageable) {
		}

		public record ApplicabilityDetail(
				String component_id,
				String source_comp_id,
				String vulnerability_id,
				String result
		) {
		}

		public record XrayComponent(
				String source,
				String source_version,
				String source_id,
				boolean is_ignored
		) {
		}
	}

	/** JSON data used to filter the violations of a specific build in Xray. */
	public record ViolationFilter(
			@JsonProperty("package_id") String packageId,
			String version
	) {
		public static ViolationFilter forBuild(String buildName, String buildVersion,
											   @Nullable String buildRepositoryForXrayProject) {
			return new ViolationFilter(
					"build://" + prefixBuildNameWithRepository(buildName, buildRepositoryForXrayProject),
					buildVersion
			);
		}
	}

	/** JSON data used to trigger a scan for a build in Xray. */
	public record BuildRescanRequest(
			@JsonProperty("build_name") String buildName,
			@JsonProperty("build_number") String buildVersion,
			@JsonProperty("project") @Nullable String project,
			@JsonProperty("rescan") boolean rescan
	) {
	}

	/** JSON data, which makes up the body to create an ignore rule in Xray. */
	public record IgnoreRuleRequest(
			@JsonProperty("notes") String notes,
			@JsonProperty("ignore_filters") IgnoreFilters ignore_filters
	) {
		/**
		 * This sentinel makes Xray match any value in that filter field, so an empty filter list
		 * does not mean "match nothing".
		 */
		public static final String ANY_KEYWORD = "any";

		public static IgnoreRuleRequest forTsRequest(IgnoreViolationRequest tsRequest) {
			// A null issue or watch list from the request is treated as empty and then becomes
			// ["any"] further down.
			List<String> issueIds = CollectionUtils.emptyListIfEmpty(Optional.ofNullable(tsRequest.xrayIssueId()));
			String buildRepository = buildRepositoryForProjectKey(tsRequest.externalProjectKey());
			// Build names get the repository prefix before the "any" substitution. An empty name
			// therefore becomes "any" only in the default repository, because in any other
			// repository it becomes "[repo]/".
			List<NameWithVersion> builds = CollectionUtils.emptyListIfEmpty(Optional.ofNullable(tsRequest.build()))
					.stream()
					.map(build -> new NameWithVersion(prefixBuildNameWithRepository(build.name(), buildRepository), build.version()))
					.toList();

			// The projects filter is only set for non-default project keys and stays null otherwise.
			List<String> projectKeys = null;
			// A non-default key is sent both as the projectKey query parameter and in this filter.
			// The default project sends neither.
			if (!isDefaultProjectKey(tsRequest.externalProjectKey())) {
				projectKeys = Collections.singletonList(tsRequest.externalProjectKey());
			}

			// The licenses filter is always an empty list and is never replaced by "any".
			return new IgnoreRuleRequest(
					tsRequest.notes(),
					new IgnoreFilters(
							anyStringIfEmpty(issueIds),
							Collections.emptyList(),
							anyVersionIfEmpty(builds),
							anyVersionIfEmpty(tsRequest.components()),
							anyStringIfEmpty(CollectionUtils.emptyListIfEmpty(Optional.ofNullable(tsRequest.xrayWatchName()))),
							projectKeys
					)
			);
		}

		/**
		 * In JFrogs API 'any' is used to default to not filter by that. Thus, it can be used for 'name' and
		 * 'version' in {@link NameWithVersion}.
		 */
		private static List<NameWithVersion> anyVersionIfEmpty(List<NameWithVersion> namedEntries) {
			return namedEntries
					.stream()
					.map(namedEntry -> {
						// Empty name or version strings are replaced one field at a time. A null
						// name or version would throw here.
						String name = namedEntry.name().isEmpty() ? ANY_KEYWORD : namedEntry.name();
						String version = namedEntry.version().isEmpty() ? ANY_KEYWORD : namedEntry.version();
						return new NameWithVersion(name, version);
					})
					.toList();

		}

		/**
		 * Replaces the empty list by ['any']. Works for vulnerabilities, licenses, watches.
		 */
		private static List<String> anyStringIfEmpty(List<String> entries) {
			// The list that was passed in is returned as is when it is not empty, with no copy
			// made.
			if (entries.isEmpty()) {
				return List.of(ANY_KEYWORD);
			} else {
				return entries;
			}
		}

		@JsonProperty("notes")
		public String notes() {
			return notes;
		}

		@JsonProperty("ignore_filters")
		public IgnoreFilters ignore_filters() {
			return ignore_filters;
		}

		public record IgnoreFilters(
				@JsonProperty("vulnerabilities") List<String> vulnerabilities,
				@JsonProperty("licenses") List<String> licenses,
				@JsonProperty("builds") List<NameWithVersion> builds,
				@JsonProperty("components") List<NameWithVersion> components,
				@JsonProperty("watches") @Nullable List<String> watches,
				@JsonProperty("projects") @Nullable List<String> projectKeys
		) implements Serializable {
			/**
			 * These explicit accessors repeat the JSON names so that serialization uses the same
			 * keys as the constructor annotations.
			 */
			@JsonProperty("vulnerabilities")
			public List<String> vulnerabilities() {
				return vulnerabilities;
			}

			@JsonProperty("licenses")
			public List<String> licenses() {
				return licenses;
			}

			@JsonProperty("builds")
			public List<NameWithVersion> builds() {
				return builds;
			}

			@JsonProperty("components")
			public List<NameWithVersion> components() {
				return components;
			}

			@JsonProperty("watches")
			public @Nullable List<String> watches() {
				return watches;
			}

			@JsonProperty("projects")
			public @Nullable List<String> projectKeys() {
				return projectKeys;
			}
		}
	}
}
