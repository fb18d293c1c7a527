package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass(containedInBackup = true)
/**
 * A single portfolio overview
 */
public class PortfolioOverviewDescriptor implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * The identifier of this overview
	 */
	@JsonProperty("id")
	private @Nullable UUID id;

	/**
	 * The metadata of this overview
	 */
	@JsonProperty("metadata")
	private PortfolioOverviewMetadata metadata = new PortfolioOverviewMetadata();

	/**
	 * The configuration of this overview.
	 */
	@JsonProperty("config")
	private PortfolioOverviewConfig config = new PortfolioOverviewConfig();

	/**
	 * The id is null until it is set or generated, and the index rejects storing a descriptor
	 * without one.
	 */
	public @Nullable UUID getId() {
		return id;
	}

	public void setId(@Nullable UUID id) {
		this.id = id;
	}

	/**
	 * Sets {@link #id} to a new random UUID.
	 */
	public void generateId() {
		// Each call picks a new random id, so calling it again on a stored overview would store it
		// as a second, separate entry.
		id = UUID.randomUUID();
	}

	public PortfolioOverviewMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(PortfolioOverviewMetadata metadata) {
		this.metadata = metadata;
	}

	public PortfolioOverviewConfig getConfig() {
		return config;
	}

	/**
	 * This reads metadata.name(), so it throws if the metadata was set to null.
	 */
	public String getName() {
		return metadata.name();
	}

}
