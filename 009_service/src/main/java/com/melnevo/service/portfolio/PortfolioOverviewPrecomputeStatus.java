package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.precalc.ECalculationStatus;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Lightweight wrapper around
 * {@link com.melnevo.index.portfolio.precalc.PortfolioOverviewCalculationStatus} for the REST wire format, with the
 * last calculation time given as epoch millis.
 */
public record PortfolioOverviewPrecomputeStatus(@JsonProperty("status") ECalculationStatus status,
                                                @JsonProperty("lastCalculatedAtMillis") @Nullable Long lastCalculatedAtMillis) implements Serializable {

    /**
     * This record implements Serializable, so bump this id whenever a component is added, removed
     * or retyped, or older serialized status values stop deserializing.
     */
    @Serial
    private static final long serialVersionUID = 1L;
}
