package com.melnevo.index.portfolio.precalc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ColumnCellResult;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Contains the precalculated cell values for a single overview.
 *
 * @see #cells
 */
@IndexValueClass
public record PortfolioOverviewPrecalculation(
		@JsonProperty("overviewId") @Nullable UUID overviewId,
		/**
		 * The top-level map is keyed by column IDs, the second-level map is keyed by assessable IDs. This allows for fast access to
		 * individual cells.
		 */
		@JsonProperty("cells")
		Map<UUID, Map<UUID, ColumnCellResult<?>>> cells
) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Empty immutable cell map; callers must not try to add cells to the result.
	 */
	public static PortfolioOverviewPrecalculation empty(@Nullable UUID overviewId) {
		return new PortfolioOverviewPrecalculation(overviewId, Map.of());
	}
}
