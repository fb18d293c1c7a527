/*
 * Sets up the pre-commit flow for a project by first creating four project indexes and then the
 * triggers that act on them. Three triggers are bound to the pre-commit connector id: a periodic
 * change retriever, a change persister and a parallel content updater. A post-revision-analysis
 * trigger for eligible base revisions is registered for every analysis state. A scheduled trigger
 * deletes stale pre-commit branches. The configuration reports itself as a core configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.DeleteStalePreCommitBranchesTrigger;
import com.melnevo.index.precommit.EligibleBaseRevisionPostAnalysisTrigger;
import com.melnevo.index.precommit.EligibleBaseRevisionsIndex;
import com.melnevo.index.precommit.PreCommitBaseCommitsIndex;
import com.melnevo.index.precommit.PreCommitRequestChangePersister;
import com.melnevo.index.precommit.PreCommitRequestChangeRetriever;
import com.melnevo.index.precommit.PreCommitRequestContentUpdater;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Set;

/** Configuration for the pre-commit flow. */
public class PreCommitAnalysisConfiguration extends AnalysisConfigurationBase {

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
	}

	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This commit tree index is created under the explicit name "precommit-commit-tree". The
		// other three indexes are created by class alone.
		proxy.createProjectIndex(CommitTreeIndex.class, "precommit-commit-tree");
		proxy.createProjectIndex(ActivePreCommitRequestsIndex.class);
		proxy.createProjectIndex(EligibleBaseRevisionsIndex.class);
		proxy.createProjectIndex(PreCommitBaseCommitsIndex.class);
	}

	private static void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The schedule comes from the external-upload base class. All three connector-bound
		// triggers receive the same PRE_COMMIT connector id as their second argument.
		TriggerBuilder changeRetrieverTriggerBuilder =
				ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(PreCommitRequestChangeRetriever.class);
		proxy.createTrigger(changeRetrieverTriggerBuilder, EExternalUploadType.PRE_COMMIT.getConnectorId());

		proxy.createTrigger(new TriggerBuilder(PreCommitRequestChangePersister.class),
				EExternalUploadType.PRE_COMMIT.getConnectorId());

		// Only the content updater is given PARALLEL concurrency. The retriever and persister
		// builders pass no concurrency value.
		proxy.createTrigger(new TriggerBuilder(PreCommitRequestContentUpdater.class, ETriggerConcurrency.PARALLEL),
				EExternalUploadType.PRE_COMMIT.getConnectorId());

		// Iterating over every EAnalysisState value makes the trigger run after revision analysis
		// whatever state results. Any state added to the enum is covered automatically.
		Arrays.stream(EAnalysisState.values())
				.forEach(state -> proxy.addPostRevisionAnalysisTrigger(state,
						EligibleBaseRevisionPostAnalysisTrigger.class));

		// This trigger runs ISOLATED on the period defined by
		// DeleteStalePreCommitBranchesTrigger.SCHEDULING_INTERVAL. It is marked not cancelable.
		proxy.createTrigger(new TriggerBuilder(DeleteStalePreCommitBranchesTrigger.class,
				ETriggerConcurrency.ISOLATED)
				.configureScheduling(config -> config
						.setPeriod(DeleteStalePreCommitBranchesTrigger.SCHEDULING_INTERVAL)
						.setCancelable(false)));
	}

	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		autoExpose(template.getCodeScope());
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
