/*
 * Configures the single-directory file system connector by tying the FILE_SYSTEM connector type to
 * the FileSystemChangeRetriever and FileSystemContentUpdater steps and adding a file-system cache
 * index per repository. configureIndices creates a project index named after the repository
 * identifier plus "-fs-cache", and setCommonParameters renames the step-level index name
 * "fs-cache" to that same name. The two suffixes must stay in step, because
 * FileSystemRepositoryConnector reaches its cache branching layer through indexName "fs-cache".
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/** A {@link ConnectorDescriptorBase} to specify a file system repository. */
@ConnectorDescriptor(disabledByFeatureToggle = EFeatureToggle.DISABLE_FILE_SYSTEM_CONNECTOR)
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return FileSystemChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return FileSystemContentUpdater.class;
	}

	@Override
	protected void setCommonParameters(TriggerBuilder analysisTriggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setCommonParameters(analysisTriggerBuilder, triggerCreator);
		// The super call runs first, so the input directory is checked and passed on before the
		// rename. Renaming maps the generic name onto this repository's own index, e.g. identifier
		// "src" turns "fs-cache" into "src-fs-cache".
		analysisTriggerBuilder.renameIndex("fs-cache", repositoryIdentifier + "-fs-cache");
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// File system cache for content updates.
		indexCreator.createProjectIndex(FileSystemCacheIndex.class, repositoryIdentifier + "-fs-cache");
	}
}
