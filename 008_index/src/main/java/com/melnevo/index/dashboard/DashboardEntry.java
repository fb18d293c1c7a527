package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.Nullable;

/** An entry in the list of available dashboards. */
@NoIndexValueClass
public record DashboardEntry(@JsonProperty UUID id, @JsonProperty String name, @JsonProperty @Nullable String group,
							 @JsonProperty @Nullable String owner, @JsonProperty boolean isFavorite) {

	/**
	 * Constructs list of available dashboards.
	 *
	 * @param dashboards will be converted into list of dashboard entries
	 */
	public static List<DashboardEntry> fromDashboards(List<? extends DashboardDescriptor> dashboards,
													  Set<UUID> favorites) {
		// Each descriptor yields exactly one entry, in the input order; an empty descriptor list
		// gives an empty result.
		return CollectionUtils.map(dashboards, dashboard -> {
			UUID dashboardId = dashboard.getId();
			CCSMAssert.isNotNull(dashboardId, "Dashboard ID may not be null");
			// An ID present in favorites but not among the descriptors is ignored; membership
			// alone sets the flag.
			boolean isFavorite = favorites.contains(dashboardId);
			// The group field is read directly, while name and owner come through getters.
			return new DashboardEntry(dashboardId, dashboard.getName(), dashboard.group, dashboard.getOwner(),
					isFavorite);
		});
	}

}
