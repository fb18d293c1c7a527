package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The metadata of a portfolio overview, stored with its {@link PortfolioOverviewDescriptor} and listed in each
 * {@link PortfolioOverviewEntry}.
 *
 * @param name
 * 		the name under which the overview is shown
 */
@IndexValueClass(containedInBackup = true)
public record PortfolioOverviewMetadata(@JsonProperty("name") String name) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Metadata of a new overview, which has no name yet. */
	public PortfolioOverviewMetadata() {
		this("");
	}
}
