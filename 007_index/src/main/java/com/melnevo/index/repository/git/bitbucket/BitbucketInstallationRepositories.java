/*
 * Jackson-mapped, read-only model of a JSON repository listing for an installation.
 * InstallationRepositories holds the "values" array and finds one repository by exact slug. Each
 * InstallationRepository exposes its slug and its project key, and it can give an HTTP clone URL
 * taken from its optional clone links. CloneLinks and CloneUrl hold the "clone" entries, and
 * Project holds only the "key" property.
 */
package com.melnevo.index.repository.git.bitbucket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Class containing the information needed to determine the repository configuration for a given installation.
 * Can be either connected to a workspace or an account.
 */
public class BitbucketInstallationRepositories {

	public static class InstallationRepositories {
		@JsonProperty(value = "values")
		private InstallationRepository[] values;

		/**
		 * Returns the first entry whose slug equals the given name exactly, matching case. The
		 * result is empty if nothing matches. repositoryName must not be null, since equals is
		 * called on it.
		 */
		public Optional<InstallationRepository> getRepositoryByName(String repositoryName) {
			return Arrays.stream(values).filter(repo -> repositoryName.equals(repo.slug)).findFirst();
		}
	}

	public static class InstallationRepository {

		private static final String SLUG_PROPERTY_NAME = "slug";
		private static final String LINKS_PROPERTY_NAME = "links";
		private static final String PROJECT_PROPERTY_NAME = "project";
		@JsonProperty(value = SLUG_PROPERTY_NAME)
		private String slug;
		@JsonProperty(value = LINKS_PROPERTY_NAME)
		private @Nullable CloneLinks links;
		@JsonProperty(value = PROJECT_PROPERTY_NAME)
		private Project project;

		/**
		 * Jackson builds instances through this constructor. The parameter annotations reuse the
		 * same constants as the field annotations, so both always name the same JSON properties.
		 */
		@JsonCreator
		public InstallationRepository(
				@JsonProperty(value = SLUG_PROPERTY_NAME) String slug,
				@JsonProperty(value = LINKS_PROPERTY_NAME) @Nullable CloneLinks links,
				@JsonProperty(value = PROJECT_PROPERTY_NAME) Project project
		) {
			this.slug = slug;
			this.links = links;
			this.project = project;
		}

		/**
		 * links is nullable because the response may leave it out; in that case this returns empty
		 * without looking at any clone entries.
		 */
		public Optional<String> getHttpCloneUrl() {
			if (links == null) {
				return Optional.empty();
			}
			return links.getHttpCloneUrl();
		}

		public String getProjectKey() {
			return project.getKey();
		}

		public String getSlug() {
			return slug;
		}
	}

	public static class CloneLinks {

		@JsonProperty(value = "clone")
		private CloneUrl[] clone;

		/**
		 * Takes the first clone entry, in array order, whose name starts with "http", so a name of
		 * "https" also matches. For example, entries named [ssh, https] yield the href of the
		 * https entry. The result is empty if no name matches.
		 */
		public Optional<String> getHttpCloneUrl() {
			return Arrays.stream(clone).filter(cloneUrl -> cloneUrl.getCloneName().startsWith("http")).findFirst()
					.map(CloneUrl::getCloneHref);
		}
	}

	public static class CloneUrl {

		@JsonProperty(value = "name")
		private String name;
		@JsonProperty(value = "href")
		private String href;

		String getCloneHref() {
			return href;
		}

		String getCloneName() {
			return name;
		}
	}

	public static class Project {
		private static final String KEY_PROPERTY_NAME = "key";

		@JsonProperty(value = KEY_PROPERTY_NAME)
		private String key;

		@JsonCreator
		public Project(@JsonProperty(value = KEY_PROPERTY_NAME) String key) {
			this.key = key;
		}

		String getKey() {
			return key;
		}
	}

}
