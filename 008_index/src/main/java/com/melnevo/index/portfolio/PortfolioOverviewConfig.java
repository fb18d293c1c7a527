package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
/**
 * The configuration of a portfolio overview.
 */
public class PortfolioOverviewConfig implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * The start date, as for baseline.
	 */
	@JsonProperty("startDate")
	public PortfolioPointInTime startDate;

	/**
	 * The end date, as for baseline.
	 */
	@JsonProperty("endDate")
	public PortfolioPointInTime endDate;

	/**
	 * The columns.
	 */
	@JsonProperty("columns")
	public List<PortfolioOverviewColumn> columns = new ArrayList<>();

	/**
	 * Whether the precomputation results are still usable.
	 *
	 * @see PortfolioOverviewColumn#withoutDisplayAttributes()
	 */
	public boolean hasSameComputation(PortfolioOverviewConfig other) {
		// Both dates and all columns without display attributes must be equal. Display-only edits
		// such as a changed title keep the precomputed results valid.
		return Objects.equals(this.startDate, other.startDate) &&
				Objects.equals(this.endDate, other.endDate) &&
				this.computationKeyByColumnId().equals(other.computationKeyByColumnId());
	}

	private Map<UUID, PortfolioOverviewColumn> computationKeyByColumnId() {
		// A LinkedHashMap keeps column order, but map equality ignores order, so reordering
		// columns alone does not invalidate results. Columns with a duplicate id collapse to the
		// last one.
		Map<UUID, PortfolioOverviewColumn> result = new LinkedHashMap<>();
		for (PortfolioOverviewColumn column : columns) {
			result.put(column.id(), column.withoutDisplayAttributes());
		}
		return result;
	}
}
