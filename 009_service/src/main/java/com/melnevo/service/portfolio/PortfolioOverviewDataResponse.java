package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EntryResult;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Response for {@link PortfolioOverviewService#getPortfolioOverviewData} and
 * {@link PortfolioOverviewService#getPortfolioOverviewPreview}. Pairs the assembled entry results with the epoch-millis
 * timestamp when the backing pre-computed data was produced.
 * <p>
 * {@code lastCalculatedAtMillis} may be {@code null} if no stored calculation is available.
 */
public record PortfolioOverviewDataResponse(@JsonProperty("lastCalculatedAtMillis") @Nullable Long lastCalculatedAtMillis,
                                            @JsonProperty("entries") List<EntryResult> entries) implements Serializable {

    /**
     * Both records are Serializable, so the version id must change whenever the record components
     * change, otherwise previously serialized instances will fail or misread on deserialization.
     */
    @Serial
    private static final long serialVersionUID = 1L;
}
