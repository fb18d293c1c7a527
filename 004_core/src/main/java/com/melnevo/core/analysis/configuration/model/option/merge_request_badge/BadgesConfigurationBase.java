/*
 * Holds the list of badge entries for one kind of badge and reports whether any are set. The list
 * is hidden from JSON and TypeScript export here. Subclasses publish it under their own property
 * name by overriding getConfiguredBadges.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.js_export.NotExported;

/** Base class for the merge-request badge configurations. */
@ExportToTypeScript
public abstract class BadgesConfigurationBase<T extends IBadgeConfigurationEntry> implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotExported
	@JsonIgnore
	private final ArrayList<T> badges;

	protected BadgesConfigurationBase() {
		badges = new ArrayList<>();
	}

	protected BadgesConfigurationBase(List<T> badges) {
		// The given list is copied, so later changes to the caller's list do not reach this
		// object. A null list makes the ArrayList copy constructor throw NullPointerException.
		this.badges = new ArrayList<>(badges);
	}

	protected String serializeToJson() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Returns 'true' if at least one badge is configured. */
	public boolean isEnabled() {
		// Example: an empty list gives false, and a list with a single entry gives true.
		return !this.badges.isEmpty();
	}

	protected List<T> getConfiguredBadges() {
		// Returns the stored list itself, so changes made through it change this configuration.
		return this.badges;
	}
}
