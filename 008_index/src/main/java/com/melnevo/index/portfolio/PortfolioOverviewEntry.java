package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.List;
import java.util.UUID;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

@NoIndexValueClass
/**
 * A single entry for the frontend containing the {@link #id} and the {@link #metadata}.
 *
 * @param id
 * 		the identifier
 * @param metadata
 * 		the metadata
 */
public record PortfolioOverviewEntry(@JsonProperty UUID id, @JsonUnwrapped PortfolioOverviewMetadata metadata) {

	/**
	 * Given a list of {@link PortfolioOverviewDescriptor}s, returns a list of {@link PortfolioOverviewEntry}s.
	 */
	public static List<PortfolioOverviewEntry> fromDescriptors(List<PortfolioOverviewDescriptor> overviews) {
		return CollectionUtils.map(overviews, overview -> {
			UUID id = overview.getId();
			// A descriptor without an id fails here and stops the whole conversion, so only
			// persisted descriptors should be passed in.
			CCSMAssert.isNotNull(id, "Portfolio overview ID may not be null");

			return new PortfolioOverviewEntry(id, overview.getMetadata());
		});
	}

}
