package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;

/**
 * Bundles a {@link TgaMethodTreeMapNode} for the treemap of the code usage with additional information for
 * that treemap into one object.
 */
public class UsageTreeMapWrapper {

	/** The {@link TgaMethodTreeMapNode} for the treemap of the code usage. */
	@JsonProperty("treemap")
	private final TgaMethodTreeMapNode treemap;

	/** The maximum execution count of all methods. */
	@JsonProperty("maximumCount")
	private final long maximumCount;

	/**
	 * The fraction of methods that are unused.
	 */
	@JsonProperty("unusedPercentage")
	private final double unusedPercentage;

	/**
	 * The maximum count and unused fraction come from the same usage list as the treemap, so the
	 * serialized fields agree with the tiles.
	 */
	public UsageTreeMapWrapper(TgaMethodTreeMapNode treemap, long maximumCount, double unusedPercentage) {
		this.treemap = treemap;
		this.maximumCount = maximumCount;
		this.unusedPercentage = unusedPercentage;
	}

}
