package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a Threshold Profiles Portfolio Overview Column.
 *
 * @param id    ID of this column. Stays the same throughout the life time of this column.
 * @param title Title of this column.
 */
@IndexValueClass(containedInBackup = true)
public record ThresholdProfileColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title
) implements PortfolioOverviewColumn {
	/**
	 * Columns are part of backups, so changing this version number or the components breaks
	 * reading stored columns.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Returns a copy of this column that has all its display attributes reset.
	 */
	@Override
	public PortfolioOverviewColumn withoutDisplayAttributes() {
		// Only the title is reset; the id is kept so the copy still names the same column.
		return new ThresholdProfileColumn(id, "");
	}

}
