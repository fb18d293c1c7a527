/*
 * REST service behind the portfolio overview. getPortfolioOverview walks the projects, keeps those
 * whose PortfolioOptions labels match the requested ones, and builds a result per project. Each
 * result combines the analysis profile name, the labels, a findings quality goal assessment and a
 * task summary, all computed over the commits resolved from the requested time range. The manual
 * assessment endpoints open the project's PortfolioManualAssessmentIndex and operate on the entry
 * returned by getDefaultEntryId. A project without a default entry gets a NotFoundException.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.manual_assessment.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.admin.ProjectService;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.tasks.TaskSummaryService;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Aggregated portfolio overview
 */
@Path("api/quality-reports/portfolio-overview")
public class PortfolioOverviewService extends TimeRangeResourceServiceBase implements IPortfolioOverviewService {

	/**
	 * Injected request context, used to obtain a ProjectService instance managed by the framework
	 * instead of creating one directly.
	 */
	@Context
	private ResourceContext resourceContext;

	@Override
	public List<ProjectPortfolioResult> getPortfolioOverview(TimeIntervalBasedServiceQueryOptions timeRange,
			List<String> selectedLabels) throws StorageException {
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		List<ProjectInfo> projectInfos = resource.getAllProjects(false, true);
		List<ProjectPortfolioResult> results = new ArrayList<>();

		for (ProjectInfo projectInfo : projectInfos) {

			PortfolioOptions portfolioOptions = PortfolioOptions.getOptionsData(getIndexLayer(), projectInfo);
			// Projects whose labels share nothing with the selection are skipped; an empty
			// selection keeps every project.
			if (!portfolioOptions.includesOneOf(selectedLabels)) {
				continue;
			}

			ProjectPortfolioResult projectPortfolioResult = createPortfolioResult(timeRange, projectInfo,
					portfolioOptions);

			results.add(projectPortfolioResult);
		}

		return results;
	}

	@Override
	public Set<String> getAllProjectPortfolioLabels() throws StorageException {
		// Labels come from the projects visible to the current user. The set merges duplicates
		// across projects, so its order is not defined.
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects(false, true);
		Set<String> labels = new HashSet<>();
		for (ProjectInfo projectInfo : visibleProjects) {
			PortfolioOptions optionData = PortfolioOptions.getOptionsData(getIndexLayer(), projectInfo);
			labels.addAll(optionData.getLabels());
		}
		return labels;
	}

	@Override
	public List<QualityGoalManualAssessment> getPortfolioManualAssessments(PublicProjectId projectId)
			throws StorageException {
		// Every manual assessment operation is scoped to the project's default portfolio entry;
		// getDefaultEntryId throws before the index is touched if none exists.
		return openManualAssessmentIndex(projectId).getAllAssessments(getDefaultEntryId(projectId));
	}

	@Override
	public void addPortfolioManualAssessment(PublicProjectId projectId, QualityGoalManualAssessment manualAssessment)
			throws StorageException {
		openManualAssessmentIndex(projectId).addAssessment(getDefaultEntryId(projectId), manualAssessment);
	}

	@Override
	public void removePortfolioManualAssessment(PublicProjectId projectId, QualityGoalManualAssessment manualAssessment)
			throws StorageException {
		openManualAssessmentIndex(projectId).removeAssessment(getDefaultEntryId(projectId), manualAssessment);
	}

	@Override
	public void updatePortfolioSelectedManualAssessment(PublicProjectId projectId,
			QualityGoalManualAssessment manualAssessment) throws StorageException {
		openManualAssessmentIndex(projectId).setSelectedManualAssessment(getDefaultEntryId(projectId), manualAssessment);
	}

	private ProjectPortfolioResult createPortfolioResult(TimeIntervalBasedServiceQueryOptions timeRange,
			ProjectInfo projectInfo, PortfolioOptions portfolioOptions)
			throws StorageException {

		PublicProjectId publicId = projectInfo.getPrimaryPublicId();
		// Both commits are resolved from the same time range against the project's own storage
		// system, which is supplied lazily through a lambda.
		CommitDescriptor startCommit = timeRange.resolveBaselineCommit(() -> getProjectStorageSystem(publicId));
		CommitDescriptor endCommit = timeRange.resolveEndCommit(() -> getProjectStorageSystem(publicId));

		// QG assessment
		FindingsQualityGoalAssessment goalAssessment = calculateAssessment(projectInfo, startCommit, endCommit,
				portfolioOptions.getQualityGoal());

		// Task summary
		PortfolioTaskSummary taskSummary = getTaskSummary(publicId, startCommit, endCommit);

		// Labels are re-parsed from the options here, so they match the filter check done earlier
		// for this project.
		return new ProjectPortfolioResult(getAnalysisProfileName(publicId), portfolioOptions.getLabels(),
				goalAssessment,
				taskSummary);
	}

	private FindingsQualityGoalAssessment calculateAssessment(ProjectInfo projectInfo, CommitDescriptor start,
			CommitDescriptor end,
			EQualityGoal criteria) throws StorageException {
		PortfolioFindingsQualityGoal portfolioFindingsQualityGoal = new PortfolioFindingsQualityGoal(
				projectInfo,
				getIndexLayer(),
				criteria);
		// The finding counts must be filled before the goal is wrapped, because the assessment
		// reads them through the goal's getters.
		portfolioFindingsQualityGoal.calculateFindingsInfo(start, end);

		return new FindingsQualityGoalAssessment(portfolioFindingsQualityGoal);
	}

	private PortfolioManualAssessmentIndex openManualAssessmentIndex(PublicProjectId projectId)
			throws StorageException {
		return getProjectStorageSystem(projectId).openProjectIndex(PortfolioManualAssessmentIndex.class, null);
	}

	/**
	 * Returns the id of the project's default portfolio entry: the manual assessments of a project are those of
	 * this entry, which covers the whole project.
	 */
	private UUID getDefaultEntryId(PublicProjectId projectId) throws StorageException {
		UUID entryId = PortfolioEntryOption.getDefaultEntryId(getIndexLayer().resolveProject(projectId),
				getIndexLayer());
		if (entryId == null) {
			// Reported as a JAX-RS NotFoundException, so the client receives a not-found response
			// instead of a storage error.
			throw new NotFoundException("Project '" + projectId + "' has no default portfolio entry.");
		}
		return entryId;
	}

	private String getAnalysisProfileName(PublicProjectId publicId)
			throws StorageException {
		return ProjectConfigurationUtils.getProjectConfiguration(publicId, getIndexLayer())
				.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	private PortfolioTaskSummary getTaskSummary(PublicProjectId publicId, CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		TaskIndex taskIndex = getIndexLayer().openProjectIndex(publicId, TaskIndex.class, null);
		List<Task> allTasks = taskIndex.getAllTasks();
		// Tasks created between the two commit timestamps, as decided by
		// TaskSummaryService.wasCreatedBetween.
		long numCreated = allTasks.stream().filter(task -> TaskSummaryService.wasCreatedBetween(task, start.getTimestamp(),
				end.getTimestamp())).count();
		// Half-open window: with start 100 and end 200, a status update at 100 counts and one at
		// 200 does not.
		Function<Task, Boolean> mapFilter = task -> task.getLastStatusUpdate() >= start.getTimestamp() && task.getLastStatusUpdate() < end.getTimestamp();
		return new PortfolioTaskSummary(numCreated, TaskSummaryService.toFilteredStatusCountMap(allTasks, mapFilter));
	}

	public record ProjectPortfolioResult(@JsonProperty String analysisProfile,
			@JsonProperty List<String> portfolioLabels,
			FindingsQualityGoalAssessment goalResult,
			@JsonProperty PortfolioTaskSummary taskSummary) {

		@JsonProperty
		public String analysisProfile() {
			return analysisProfile;
		}

		@JsonProperty
		public List<String> portfolioLabels() {
			return portfolioLabels;
		}

		@JsonProperty
		public PortfolioTaskSummary taskSummary() {
			return taskSummary;
		}
	}

	/**
	 * Task figures for the time range: the number of tasks created, and the status counts of tasks
	 * whose last status update falls inside the range.
	 */
	public record PortfolioTaskSummary(@JsonProperty long numberOfCreated,
			@JsonProperty Map<ETaskStatus, Integer> summaryByStatus) {

		@JsonProperty
		public long numberOfCreated() {
			return numberOfCreated;
		}

		@JsonProperty
		public Map<ETaskStatus, Integer> summaryByStatus() {
			return summaryByStatus;
		}
	}
}
