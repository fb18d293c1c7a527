package com.melnevo.index.dashboard.templates;

import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the dashboard templates, keyed by the template ID. */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class DashboardTemplateIndex implements IGlobalIndex {

	/** Name of the index (the store that the dashboard migrators also migrate). */
	public static final String INDEX_NAME = "dashboard-templates";

	private final ValueIndex<DashboardTemplateDescriptor> delegateIndex;

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the given template under its ID, replacing a template stored under the same ID. The template must
	 * have an ID.
	 */
	public void storeDashboardTemplate(DashboardTemplateDescriptor template) throws StorageException {
		delegateIndex.setValue(template.getId().toString(), template);
	}

	/** Returns the template with the given ID, or {@code null} if there is none. */
	public @Nullable DashboardTemplateDescriptor getDashboardTemplate(UUID templateId) throws StorageException {
		return delegateIndex.getValue(templateId.toString());
	}

	/** Returns all stored templates. */
	public List<DashboardTemplateDescriptor> getAllDashboardTemplates() throws StorageException {
		return delegateIndex.getAllEntries().extractSecondList();
	}

	/** Removes the template with the given ID; does nothing if there is none. */
	public void removeDashboardTemplate(UUID templateId) throws StorageException {
		delegateIndex.removeValue(templateId.toString());
	}
}
