package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the status of a backup import, including the import progress of each project.
 */
@IndexValueClass
public class BackupImportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds at most one entry per project, as long as entries are only added through
	 * getOrCreateProjectStatus.
	 */
	@JsonProperty("projectProgress")
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	@JsonProperty("backupImportOptions")
	private final BackupImportOptions backupImportOptions;

	@JsonProperty("importedProjects")
	private final Set<PublicProjectId> importedProjects = new HashSet<>();

	@JsonProperty("updatedProjects")
	private final Set<InternalProjectId> updatedProjects = new HashSet<>();

	@JsonCreator
	public BackupImportStatus(@JsonProperty("backupImportOptions") BackupImportOptions backupImportOptions) {
		// Set as the initial status message until the import starts.
		super("Waiting for backup import to start...");
		this.backupImportOptions = backupImportOptions;
	}

	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the import progress of the projects. */
	public List<ImportProgress> getProjectProgress() {
		return projectProgress;
	}

	/** Adds the given project to the list of updated projects. */
	public void addUpdatedProject(InternalProjectId projectId) {
		updatedProjects.add(projectId);
	}

	/** Whether the given project was added as updated project. */
	public boolean isUpdatedProject(InternalProjectId projectId) {
		return updatedProjects.contains(projectId);
	}

	/** Returns the set of updated projects. */
	public UnmodifiableSet<InternalProjectId> getUpdateProjects() {
		// Returns a view through CollectionUtils.asUnmodifiable, so callers cannot add to the set
		// here.
		return CollectionUtils.asUnmodifiable(updatedProjects);
	}

	/** Returns a project status for the given project. */
	public ImportProgress getOrCreateProjectStatus(PublicProjectId projectId) {
		// Performs a linear search followed by an unsynchronized add, so concurrent calls for the
		// same project can create duplicate entries.
		return projectProgress.stream()
				.filter(progress -> projectId.equals(progress.project))
				.findFirst()
				.orElseGet(() -> {
					ImportProgress progress = new ImportProgress(projectId);
					projectProgress.add(progress);
					return progress;
				});
	}

	/** Contains the status of the import for one project. */
	@IndexValueClass
	public static class ImportProgress implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("project")
		private final PublicProjectId project;

		@JsonProperty("status")
		private EBackupStatus status = EBackupStatus.IN_PROGRESS;

		@JsonProperty("statusMessage")
		private String statusMessage = "Importing...";

		@JsonProperty("logs")
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/**
		 * Not serialized, so after the status has been stored and reloaded, the introductory
		 * warning is logged again.
		 */
		@JsonIgnore
		private boolean loggedUnconfiguredCheck = false;

		@JsonCreator
		public ImportProgress(@JsonProperty("project") PublicProjectId project) {
			this.project = project;
		}

		/** The project to which this import status refers to. */
		public PublicProjectId getProject() {
			return project;
		}

		/** The status of this particular import. */
		public synchronized EBackupStatus getStatus() {
			return status;
		}

		/** see {@link #getStatus()} */
		public synchronized void setStatus(EBackupStatus status) {
			this.status = status;
		}

		/** The current status message of this particular import. */
		public synchronized String getStatusMessage() {
			return statusMessage;
		}

		/** see {@link #getStatusMessage()} */
		public synchronized void setStatusMessage(String statusMessage) {
			// Every message change is also recorded as an info log entry.
			info(statusMessage);
			this.statusMessage = statusMessage;
		}

		/** Returns a copy of all logs. */
		public synchronized List<LoggingEventTransport> getLogs() {
			// Returns a copy so callers can iterate without holding this lock.
			return new ArrayList<>(logs);
		}

		/** Marks the import as failed using the given message. */
		public synchronized void setFailed(String message) {
			// The raw message goes into the log, while the status message gets the "Import failed!
			// " prefix.
			error(message);
			this.status = EBackupStatus.FAILURE;
			this.statusMessage = "Import failed! " + message;
		}

		/** Appends the given message as an error log to {@link #logs} */
		public synchronized void error(String message) {
			logs.add(new LoggingEventTransport(message, ELogLevel.ERROR, DateTimeUtils.millisNow()));
		}

		/** Appends the given message as a warning log to {@link #logs} */
		public synchronized void warn(String message) {
			logs.add(new LoggingEventTransport(message, ELogLevel.WARN, DateTimeUtils.millisNow()));
		}

		/** Appends the given message as an informal log to {@link #logs} */
		public synchronized void info(String message) {
			logs.add(new LoggingEventTransport(message, ELogLevel.INFO, DateTimeUtils.millisNow()));
		}

		/**
		 * Logs a warning that an unconfigured check is available. The introductory explanation is only logged once.
		 */
		public synchronized void logUnconfiguredCheck(String analysisProfile, String checkReadableName,
				String analysisGroupName) {
			if (!loggedUnconfiguredCheck) {
				// The flag is set before warning, so the introduction appears once per progress
				// object.
				loggedUnconfiguredCheck = true;
				warn(
						"The backup contains analysis profiles that were last edited with an older version of Melnevo. There are new checks available in this version that could be enabled in the imported analysis profiles. Following is a list of new checks that could be enabled (via Projects -> Analysis Profiles).");
			}
			warn("New check available for analysis profile '" + analysisProfile + "': '" + checkReadableName
					+ "' in analysis group '" + analysisGroupName + "'");
		}

	}

	/**
	 * To mark an import as finished it is checked that none of the project imports has failed. To not override this
	 * state it is therefore carful when this is called manually.
	 */
	public void finish() {
		// A failure set earlier on the whole import is kept. Otherwise the maximum project status
		// in enum declaration order becomes the overall status; with no projects, the result is
		// SUCCESS.
		if (getStatus() != EBackupStatus.FAILURE) {
			setStatus(projectProgress.stream().map(ImportProgress::getStatus)
					.max(Comparator.naturalOrder()).orElse(EBackupStatus.SUCCESS));
		}

		// The message is replaced even when the status stays FAILURE.
		setStatusMessage("Backup import finished");
	}

	/** Adds the given project to the list of imported projects. */
	public void addImportedProject(PublicProjectId projectId) {
		importedProjects.add(projectId);
	}

	/** Returns the set of imported projects. */
	public Set<PublicProjectId> getImportedProjects() {
		return CollectionUtils.asUnmodifiable(importedProjects);
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		// The backup status doesn't contain a project ID.
		// Thus, return empty here always
		return Optional.empty();
	}

}
