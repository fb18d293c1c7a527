package com.melnevo.index.portfolio.precalc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Contains the calculation status of a portfolio overview, for example whether it is currently being calculated and
 * when it was last calculated (if ever).
 */
public record PortfolioOverviewCalculationStatus(
		@JsonProperty("status") ECalculationStatus status,
		@JsonProperty("lastCalculatedAt") @Nullable Instant lastCalculatedAt) implements Serializable {

	/**
	 * Serialized as part of the index, so changes to the components need a new version.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

}
