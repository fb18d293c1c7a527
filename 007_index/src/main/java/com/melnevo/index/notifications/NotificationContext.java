package com.melnevo.index.notifications;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import com.melnevo.index.repository.RepositoryLogFileChurnIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Encapsulates commit understanding, index storage system layers, repository and user information and everything
 * related.
 */
public class NotificationContext implements IStorageInfo {

	/** The logger of this class */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Instance of the index layer */
	private final IndexLayer indexLayer;

	/** Instance of the project related commit resolving storage system */
	private final CommitResolvingStorageSystem projectStorageSystem;

	/** Instance of the global storage system */
	private final GlobalStorageSystem globalStorageSystem;

	/** Instance of the mail utils */
	private final MailUtils mailUtils;

	/** Instance of the user group index */
	private final UserGroupIndex userGroupIndex;

	/** Instance of the repository log index */
	private final RepositoryLogIndex repositoryLogIndex;

	/** Instance of the repository file churn log index */
	private final RepositoryLogFileChurnIndex repositoryLogFileChurnIndex;

	/** Determined commit */
	private final CommitDescriptor commit;

	/** The internal project ID */
	private final InternalProjectId internalId;

	/** The list of public IDs of the project */
	private final List<PublicProjectId> publicIds;

	/** Readable name of the project */
	private final String projectReadableName;

	/** The user name of the commit */
	private final String commitUserName;

	/** The commit log to fire the commits notification for */
	private final RepositoryLogEntryAggregate logEntry;

	/** The file churn of the commit of interest */
	private final RepositoryLogFileChurn fileChurn;
	
	/** Retriever for metric schemas */
	private final MetricSchemaRetrieverFactory schemaRetrieverFactory;

	/**
	 * Constructor. Initializes everything in relation to the store, the commit and mails.
	 * 
	 * @throws StorageException
	 *             if anything fails while retrieving store components or during essential logging operations.
	 */
	private NotificationContext(RepositoryLogEntryAggregate logEntry, JobDescriptor jobDescriptor,
			IndexLayer indexLayer, MailUtils mailUtils) throws StorageException {
		// These asserts run before any storage is opened, so a missing job descriptor or log entry
		// fails early instead of part way through opening indexes.
		CCSMAssert.isNotNull(jobDescriptor, "Should not be scheduled without a job descriptor.");
		CCSMAssert.isNotNull(logEntry, "Log entry must not be null.");

		this.logEntry = logEntry;
		this.mailUtils = mailUtils;
		this.indexLayer = indexLayer;

		globalStorageSystem = indexLayer.openGlobalStorageSystem();
		projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);

		repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		commit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(commit, "Should not be scheduled without valid commit!");

		// This reassigns the constructor parameter, not the field. The field keeps the entry
		// passed by the factory, and this lookup only checks that the commit still resolves.
		logEntry = repositoryLogIndex.getEntry(commit);

		if (logEntry == null) {
			throw new StorageException("Could not retrieve log entry at commit " + commit + ".");
		}

		// The file churn may be null here. getRepositoryLogFileChurn replaces null with an empty
		// churn.
		repositoryLogFileChurnIndex = projectStorageSystem
				.openProjectIndex(RepositoryLogFileChurnIndex.class, null);
		fileChurn = repositoryLogFileChurnIndex.getEntry(commit);

		// Lookup user names
		commitUserName = UserAliasLookup.createInstance(globalStorageSystem).resolveAuthorOf(logEntry)
				.map(User::getUsername).orElse(logEntry.getAuthor());

		internalId = jobDescriptor.getInternalProjectId();

		// getPrimaryPublicId relies on this list having at least one entry, since it reads index
		// 0.
		publicIds = ((ProjectIndex) globalStorageSystem.openGlobalIndex(ProjectIndex.class))
				.resolveProject(internalId).getPublicIds();

		// The project is resolved a second time through the getters. The two lookups must agree,
		// because the public IDs and the readable name are taken from them separately.
		ProjectIndex projectIndex = (ProjectIndex) getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		ProjectInfo projectInfo = projectIndex.resolveProject(getInternalId());
		projectReadableName = projectInfo.getName();
		
		schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
	}

	/**
	 * Factory method for notification context instances. The notification context contains {@link MailUtils} that are
	 * configured to send notification mails to an SMTP server, or this method returns null if no mail server is
	 * configured.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor, IndexLayer indexLayer)
			throws StorageException {
		// A missing SMTP configuration, or an empty host, yields null instead of a context, so
		// callers must check for null before sending notifications.
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);
		if (mailOptions == null) {
			return null;
		} else if (StringUtils.isEmpty(mailOptions.host)) {
			return null;
		}

		RepositoryLogIndex repositoryLogIndex = indexLayer.openProjectStorageSystem(jobDescriptor
				.getInternalProjectId()).openProjectIndex(RepositoryLogIndex.class, null);

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(schedulingCommit);

		// This is checked before construction so that a commit without a log entry is logged and
		// skipped rather than raising a StorageException from the constructor.
		if (logEntry == null) {
			LOGGER.warn("Could not retrieve log entry for commit " + schedulingCommit + ". "
					+ "No notifications will be sent.");
			return null;
		}

		return new NotificationContext(logEntry, jobDescriptor, indexLayer, new MailUtils(mailOptions));
	}

	/**
	 * The index layer instance.
	 */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	@Override
	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	public MailUtils getMailUtils() {
		return mailUtils;
	}

	public UserGroupIndex getUserGroupIndex() {
		return userGroupIndex;
	}

	public RepositoryLogEntryAggregate getRepositoryLogEntry() {
		return logEntry;
	}

	/**
	 * Returns the file churn for the commit. If there is no file churn information an empty file churn is returned.
	 */
	public RepositoryLogFileChurn getRepositoryLogFileChurn() {
		if (fileChurn == null) {
			// A fresh all-zero churn for this commit is created on every call when no churn is
			// stored, so the mail text never has to handle null.
			return new RepositoryLogFileChurn(commit, 0, 0, 0, 0, 0);
		} else {
			return fileChurn;
		}
	}

	/**
	 * The commit this context is related to.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * The project this context is related to.
	 */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the primary ID to use within the links */
	public PublicProjectId getPrimaryPublicId() {
		// This throws if the project has no public IDs. Links are built from the first ID only.
		return publicIds.get(0);
	}

	/** Returns a list of all known public ids of a project */
	public List<PublicProjectId> getPublicIds() {
		return publicIds;
	}

	public String getProjectReadableName() {
		return projectReadableName;
	}

	public String getCommitUserName() {
		return commitUserName;
	}

	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

	public MetricSchemaRetrieverFactory getSchemaRetrieverFactory() {
		return schemaRetrieverFactory;
	}
}
