/*
 * REST resource that lists projects usable for benchmarking together with their latest revision,
 * language and optional metadata. For every known project, getProjectDescription keeps the project
 * only if its analysis profiles configure exactly one language. It then resolves the newest commit
 * on the default branch through getLatestTimestampAndRevision. The endpoint afterwards copies any
 * benchmark metadata option into the description. ProjectDescription is the serialized shape of
 * each list element.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;

@Path("api/benchmark-projects")
public class BenchmarkProjectsService extends ApiBase {

	/**
	 * Access requires the audit perspective permission; the result is one entry per qualifying
	 * project, in the order the project index returns them.
	 */
	@GET
	@Operation(summary = "Get benchmark projects", description = "Returns the projects with benchmark analysis profiles")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public List<ProjectDescription> getBenchmarkProjects() throws StorageException {

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		List<ProjectDescription> projectDescriptions = new ArrayList<>();

		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			Optional<ProjectDescription> projectDescription = getProjectDescription(projectInfo);
			// Projects that do not qualify are skipped without opening their option index.
			if (projectDescription.isEmpty()) {
				continue;
			}
			// A second commit-resolving storage system is opened here; the one used while
			// computing the revision is not shared.
			CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo);
			ProjectOptionIndex projectOptionIndex = projectStorageSystem
					.openProjectIndex(ProjectOptionIndex.class, null);

			Optional<BenchmarkMetaDataOption> benchmarkMetaData = BenchmarkMetaDataOption.getBenchmarkMetaData(projectOptionIndex);
			// Without metadata, company and domain remain null and both flags remain false in the
			// serialized description.
			benchmarkMetaData.ifPresent(projectDescription.get()::addMetaData);

			projectDescriptions.add(projectDescription.get());
		}
		return projectDescriptions;
	}

	private Optional<ProjectDescription> getProjectDescription(ProjectInfo projectInfo)
			throws StorageException {
		// The analysis profiles are read from the project's own storage, addressed by its primary
		// public id.
		ProjectStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectInfo.getPrimaryPublicId());
		Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getConfiguredLanguages(
				AnalysisProfileUtils.getEmbeddedAnalysisProfiles(
						projectStorageSystem));
		// Zero or several languages exclude the project; for example, a project configuring both
		// Java and C# is omitted from the list.
		if (configuredLanguages.size() != 1) {
			return Optional.empty();
		}
		Pair<Long, String> latestTimestampAndRevision = getLatestTimestampAndRevision(projectInfo);

		// With exactly one element in the set, getAny necessarily returns that single language.
		return Optional.of(
				new ProjectDescription(projectInfo.getPrimaryPublicId(), projectInfo.getName(),
						latestTimestampAndRevision.getFirst(),
						latestTimestampAndRevision.getSecond(),
						CollectionUtils.getAny(configuredLanguages)));
	}

	private Pair<Long, String> getLatestTimestampAndRevision(ProjectInfo projectInfo) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo);
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem
				.openProjectIndex(RepositoryLogIndex.class, null);
		String defaultBranch = projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The default branch name comes from the meta index and decides which branch's newest
		// commit is used.
		Optional<ParentedCommitDescriptor> latestCommit = commitDescriptorIndex.getLatestCommitForBranch(defaultBranch);
		if (latestCommit.isPresent()) {
			// Timestamp and revision come from the same commit; requireNonNull throws if the
			// repository log has no entry for it.
			return Pair.createPair(latestCommit.get().getTimestamp(),
					Objects.requireNonNull(repositoryLogIndex.getEntry(latestCommit.get())).getRevision());
		}
		// When no latest commit is recorded, the descriptor for the branch head is built twice,
		// once for the timestamp and once for the log lookup.
		return Pair.createPair(CommitDescriptor.latestOnBranch(defaultBranch).getTimestamp(),
				Objects.requireNonNull(repositoryLogIndex.getEntry(CommitDescriptor.latestOnBranch(defaultBranch))).getRevision());
	}

	/** Represents a project in this resource's REST API */
	private static class ProjectDescription {

		/** The public project id */
		@JsonProperty("projectId")
		private final PublicProjectId projectId;

		/** The project name */
		@JsonProperty("projectName")
		private final String projectName;

		/** The project's configured language */
		@JsonProperty("language")
		private final ELanguage language;

		/** Whether the project name and source should be anonymised */
		@JsonProperty("anonym")
		private final boolean anonym;

		/** The company that develops this project */
		@JsonProperty("company")
		private @Nullable String company;

		/** The revision of the project to use */
		@JsonProperty("revision")
		private String revision;

		/** The date of the revision */
		@JsonProperty("date")
		private Date date;

		/** The domain this project belongs to */
		@JsonProperty("domain")
		private String domain;

		/** Whether this project is open source */
		@JsonProperty("isOpenSource")
		private boolean isOpenSource;

		/** Whether this project is quality controlled */
		@JsonProperty("isQualityControlled")
		private boolean isQualityControlled;

		/** Private constructor */
		private ProjectDescription(PublicProjectId projectId, String projectName,
				long timestamp, String revision,
				ELanguage language) {
			this.projectId = projectId;
			this.projectName = projectName;
			// The revision timestamp is turned into a Date through a zoned date-time, and Jackson
			// serializes that Date under "date".
			this.date = Date.from(DateTimeUtils.atZone(timestamp).toInstant());
			this.revision = revision;
			this.language = language;
			// Every description is created with anonym false; nothing in this class sets it
			// otherwise.
			anonym = false;
		}

		/**
		 * Overwrites all four metadata fields at once, so empty strings from the option appear as
		 * empty strings rather than null.
		 */
		private void addMetaData(BenchmarkMetaDataOption benchmarkMetaData) {
			company = benchmarkMetaData.organization;
			domain = benchmarkMetaData.domain;
			isOpenSource = benchmarkMetaData.openSource;
			isQualityControlled = benchmarkMetaData.qualityControlled;
		}
	}
}
