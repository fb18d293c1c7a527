/*
 * Sets up pre-commit analysis for a project by creating two project indexes and then three
 * triggers. A periodic trigger retrieves pre-commit uploads, a parallel trigger persists them, and
 * an isolated, non-cancelable trigger periodically deletes stale pre-commit branches. When quality
 * indicators are registered, this configuration registers itself and auto-exposes its options for
 * the template's code scope. It also reports itself as a core configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.precommit.DeleteStalePreCommitBranchesTrigger;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadPersister;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Project configuration for pre-commit analysis.
 */
public class PreCommitAnalysisConfiguration extends AnalysisConfigurationBase {

	/** ID of the index for storing the commit tree. */
	public static final String PRECOMMIT_COMMIT_TREE_INDEX = "precommit-commit-tree";

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are created before triggers.
		createIndexes(proxy);
		createTriggers(proxy);
	}

	/**
	 * Creates the necessary indexes used by pre-commit analysis.
	 */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The commit tree index is created under the explicit PRECOMMIT_COMMIT_TREE_INDEX id,
		// while the staging index is created without an id argument.
		proxy.createProjectIndex(CommitTreeIndex.class, PRECOMMIT_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(PreCommitUploadStagingIndex.class);
	}

	/**
	 * Create the necessary triggers used by pre-commit analysis.
	 */
	private static void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The periodic scheduling for the retriever comes from the shared helper in
		// ExternalUploadChangeRetrieverBase. The persister gets no scheduling parameters here.
		proxy.createTrigger(
				ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(PreCommitUploadChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadPersister.class, ETriggerConcurrency.PARALLEL));

		TriggerBuilder deletionTrigger =
				new TriggerBuilder(DeleteStalePreCommitBranchesTrigger.class, ETriggerConcurrency.ISOLATED);
		// The deletion trigger repeats every SCHEDULING_INTERVAL, runs isolated, and cannot be
		// cancelled once started.
		deletionTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD,
				DeleteStalePreCommitBranchesTrigger.SCHEDULING_INTERVAL);
		deletionTrigger.setSchedulingParameter(ESchedulingParameter.CANCELABLE, false);
		proxy.createTrigger(deletionTrigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		autoExpose(template.getCodeScope());
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true, regardless of project languages or tools.
		return true;
	}
}
