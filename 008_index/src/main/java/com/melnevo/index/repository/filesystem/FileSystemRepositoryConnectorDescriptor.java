/*
 * Registers the file system connector type. It names the retriever, persister and content updater
 * step classes that run the connector, and wires a per-connector cache index into the project
 * configuration. The same index name, derived from connectorIdentifier, is created as a project
 * index and also substituted for the cache placeholder in trigger parameters. The connector can be
 * switched off through a feature toggle.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;

import org.solmerio.engine.core.configuration.EFeatureToggle;

@ConnectorDescriptor(disabledByFeatureToggle = EFeatureToggle.DISABLE_FILE_SYSTEM_CONNECTOR)
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return FileSystemChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return FileSystemChangePersister.class;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// Cast through the raw type, as the content updater is not statically a change processor step
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) FileSystemContentUpdater.class;
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder,
										  ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// Runs after the base class has set the input directory. The placeholder is replaced with
		// the same name that configureIndices uses, so the triggers and the created index point at
		// one store.
		triggerBuilder.resolveIndexNamePlaceholder("fs-cache-placeholder",
				FileSystemCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates the cache index under the name that setConnectorParameters substitutes for the
		// placeholder.
		indexCreator.createProjectIndex(FileSystemCacheIndex.class,
				FileSystemCacheIndex.createIndexName(connectorIdentifier));
	}

}
