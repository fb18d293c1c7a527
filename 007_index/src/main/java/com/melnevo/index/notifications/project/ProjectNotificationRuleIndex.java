package com.melnevo.index.notifications.project;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Defines the {@link IGlobalIndex} to store {@link ProjectNotificationRules}.
 */
@Index(name = "project-notification-rules", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectNotificationRuleIndex implements IGlobalIndex {

	/** The key used to store the project notification rules. */
	private static final String PROJECT_NOTIFICATION_RULES_KEY = "rules";

	/** The delegate <code>ValueIndex</code> */
	private final ValueIndex<ProjectNotificationRules> delegate;

	/** Constructor for index instantiation. */
	@SuppressWarnings("unused")
	public ProjectNotificationRuleIndex(IStore store) {
		// Values are stored through Java serialization, so the value classes must stay
		// Serializable and keep their serialVersionUID.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the available {@link ProjectNotificationRules}.
	 */
	public Optional<ProjectNotificationRules> getNotificationRules() throws StorageException {
		// A missing stored value becomes an empty Optional, e.g. before any rules have been saved.
		return Optional.ofNullable(delegate.getValue(PROJECT_NOTIFICATION_RULES_KEY));
	}

	/** Sets the {@link ProjectNotificationRules}. */
	public void setNotificationRules(ProjectNotificationRules projectNotificationRules) throws StorageException {
		// All rules are stored under one key, so every call replaces the whole rule set.
		delegate.setValue(PROJECT_NOTIFICATION_RULES_KEY, projectNotificationRules);
	}
}
