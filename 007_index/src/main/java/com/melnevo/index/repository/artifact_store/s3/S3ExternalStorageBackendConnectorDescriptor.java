/*
 * Configures an S3 connector whose options are generated from the project's external storage
 * backend rather than set one by one. On initialization, except for backups, it selects the
 * backend from global and project storage and reads the project configuration. It then overwrites
 * the inherited S3 fields: bucket, credentials, key prefix, path-extraction patterns and polling
 * interval. Validation requires a backend name before the parent's S3 checks run. The change
 * retriever is registered as an externally started trigger, and the default report mapping covers
 * every report format found inside uploaded zips.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StorageBackendLookup;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.IExternalStorageBackendConnectorDescriptor;

import java.util.Collections;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@ConnectorDescriptor
public class S3ExternalStorageBackendConnectorDescriptor extends S3RepositoryConnectorDescriptor
		implements IExternalStorageBackendConnectorDescriptor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returned by guessDefaultBranch when no connector of a known type in the project sets a
	 * default branch name.
	 */
	private static final String DUMMY_DEFAULT_BRANCH_NAME = "##UNKNOWN##";

	/**
	 * Filled only by the generated options; validate rejects the connector while this is null or
	 * empty.
	 */
	@ConfigExposed(name = "External Storage Backend", description = "External storage backend targeted by this connector.")
	private String externalStorageBackendName;

	/**
	 * Passes the external-storage connector type to the S3 parent. The empty set given to
	 * hideAllOptionsExcept excepts no option from hiding.
	 */
	private S3ExternalStorageBackendConnectorDescriptor() {
		super(ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND);

		hideAllOptionsExcept(Collections.emptySet());
		autoExpose();
	}

	/**
	 * The default is read from a feature toggle on each call instead of being a fixed value.
	 */
	@Override
	protected boolean getDeletePartitionsWithoutNewUploadsDefault() {
		return EFeatureToggle.ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE.isEnabled();
	}

	/**
	 * Generated options are applied after the parent's initialization, so they replace any values
	 * it put in the shared fields.
	 */
	@Override
	protected void initInternal() {
		super.initInternal();
		setGeneratedOptions();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// This runs before super.validate(), so a missing backend is reported before the bucket or
		// other S3 checks.
		if (StringUtils.isEmpty(externalStorageBackendName)) {
			throw new ConnectorValidationException(
					"Connector '%s' has no configured external storage backend. Please contact support@vendor.example."
							.formatted(repositoryIdentifier));
		}
		super.validate();
	}

	private void setGeneratedOptions() {
		// Options are not regenerated during backups.
		if (getContext().getReason() != ConfigurationInitializationContext.EInitializationReason.BACKUP) {
			// Uses the index layer from the initialization context together with this descriptor's
			// project id.
			setGeneratedOptions(getContext().getIndexLayer(), getProjectId());
		}
	}

	/**
	 * Registers the change retriever trigger to be started externally.
	 */
	@Override
	public void scheduleChangeRetriever(IndexLayer indexLayer) throws StorageException {
		// The trigger name combines the repository identifier with the simple trigger name derived
		// from the change retriever class.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer, getProjectId(),
				TriggerBuilder.buildTriggerName(getRepositoryIdentifier(),
						TriggerBuilder.getSimpleTriggerName(getChangeRetrieverBlockName())));
	}

	/**
	 * Process all reports in a report zip
	 */
	@Override
	protected PairList<String, String> reportMappingDefaultValue() {
		PairList<String, String> reportMappings = new PairList<>();
		for (EReportFormat reportFormat : EReportFormat.values()) {
			reportMappings.add("**.zip/" + reportFormat.name() + "/**", reportFormat.toString());
		}
		return reportMappings;
	}

	/**
	 * If no backend is selected, or the project schema does not exist yet, the method returns and
	 * the current option values stay as they are. Any other StorageException becomes an
	 * IllegalStateException, so initialization fails.
	 */
	private void setGeneratedOptions(IndexLayer indexLayer, InternalProjectId projectId) {
		try {
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
			Optional<ExternalStorageBackend> externalStorageBackend = StorageBackendLookup
					.selectStorageBackend(indexLayer.openGlobalStorageSystem(), projectStorageSystem);
			if (externalStorageBackend.isEmpty()) {
				LOGGER.debug(
						"Could not reinitialize S3ExternalStorageBackendConnectorDescriptor because of a changed storage backend. Reusing the old one.");
				return;
			}
			// The project configuration read here supplies both the connectors used to guess the
			// branch and the mapping id used in the key prefix.
			ProjectConfiguration project = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
					.getValue(ProjectConfiguration.class);
			String defaultBranchName = guessDefaultBranch(project);
			setGeneratedOptions(project, externalStorageBackend.get(), defaultBranchName);
		} catch (SchemaNotFoundException schemaNotFoundException) {
			LOGGER.debug(
					"Could not reinitialize S3ExternalStorageBackendConnectorDescriptor"
							+ " for not (yet) existing project. Reusing the old one.");
		} catch (StorageException e) {
			throw new IllegalStateException("Failed not automatically configure connector '%s'."
					.formatted(repositoryIdentifier), e);
		}
	}

	/**
	 * Overwrites every generated option. Lists are cleared before filling, so repeated
	 * initialization does not accumulate entries. The included-key list is left empty, which
	 * replaces the parent's *.zip default.
	 */
	private void setGeneratedOptions(ProjectConfiguration project,
									 ExternalStorageBackend externalStorageBackend, String defaultBranchName) {
		LOGGER.traceEntry("Internal project ID: '{}'; Default Branch Name: '{}'; External Storage Backend: '{}'",
				project::getInternalId, () -> defaultBranchName, externalStorageBackend::toString);
		this.repositoryIdentifier = IExternalStorageBackendConnectorDescriptor.createConnectorIdentifier(externalStorageBackend);
		this.externalStorageBackendName = externalStorageBackend.externalStorageBackendName();
		this.accountIdentifier = new AccountCredentials(externalStorageBackend.credentialsName());
		this.codeIncludePatterns.clear();
		this.codeIncludePatterns.add("**");
		this.defaultBranchName = defaultBranchName;
		this.ignoreChangesOlderThanDays = null;
		// Each pattern captures the text between two fixed path markers. For a key containing
		// /__connectors__/c1/__revisions__/r7/__partitions__/p/__reports__/, the repository
		// pattern yields c1 and the partition pattern yields p. With a revision-based backend, the
		// timestamp pattern yields r7.
		this.partitionPattern = "/__partitions__/(.*)/__reports__/";
		this.prefixExtractionPattern = "(.*)";
		this.branchExtractionPattern = "/__branches__/(.*)/__timestamps__/";
		this.repositoryExtractionPattern = "/__connectors__/(.*)/__revisions__/";
		// Revision-based backends store revisions where other backends store timestamps, so only
		// the left marker of the timestamp pattern changes.
		if (externalStorageBackend.useRevisionBasedBackend()) {
			this.timestampExtractionPattern = "/__revisions__/(.*)/__partitions__/";
		} else {
			this.timestampExtractionPattern = "/__timestamps__/(.*)/__partitions__/";
		}
		// 86400 seconds is one day.
		this.pollingIntervalSeconds = 86400;
		this.bucketName = externalStorageBackend.repositoryOrBucketName();
		this.useCredentialsProcess = externalStorageBackend.useS3CredentialsProcess();
		this.keyPrefixes.clear();
		// Exactly one prefix is set, built from the backend's upload path and the project's
		// mapping id.
		this.keyPrefixes.add(createKeyPrefix(project, externalStorageBackend));
		this.includedKeyPatterns.clear();
		this.excludedKeyPatterns.clear();
		this.codeExcludePatterns.clear();
		LOGGER.debug("Initialized S3 external storage backend connector with options:\n{}",
				() -> getAllOptions());
	}

	/**
	 * Walks the connectors in configuration order. The first connector of a known type whose
	 * "Default branch name" option is non-null wins, so connectors of unknown type never supply
	 * the branch.
	 */
	private static String guessDefaultBranch(ProjectConfiguration projectConfiguration) {
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			if (ERepositoryConnector.findByReadableName(connector.getType()) == null) {
				// skip connectors of unknown type
				continue;
			}
			String defaultBranch = connector.getOptionValue("Default branch name");
			if (defaultBranch != null) {
				return defaultBranch;
			}
		}
		return DUMMY_DEFAULT_BRANCH_NAME;
	}

	private static String createKeyPrefix(ProjectConfiguration project,
										  ExternalStorageBackend externalStorageBackend) {
		// For an upload path prefix uploads and a mapping id whose string form is abc, the result
		// is uploads/abc.
		return String.join("/", externalStorageBackend.uploadPathPrefix(),
				project.getExternalStorageProjectMappingId().toString());
	}
}
