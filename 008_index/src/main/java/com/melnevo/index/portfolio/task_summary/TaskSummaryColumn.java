package com.melnevo.index.portfolio.task_summary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Portfolio overview column that displays an overview of tasks for findings in
 * that assessable.
 */
@IndexValueClass(containedInBackup = true)
public record TaskSummaryColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title
)
		implements PortfolioOverviewColumn {

	/**
	 * Contained in backups, so changes need a new version to reject old data.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public PortfolioOverviewColumn withoutDisplayAttributes() {
		// Blanking the title leaves only the id, so any two task summary columns with equal ids
		// compare equal.
		return new TaskSummaryColumn(id, "");
	}
}
