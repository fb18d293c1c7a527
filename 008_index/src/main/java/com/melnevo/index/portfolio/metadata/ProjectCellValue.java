/*
 * Carries the display text of the project cell for a portfolio entry; columnType always answers
 * PROJECT, whatever the text holds.
 */
package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The name of the Project of a Portfolio Entry.
 */
@IndexValueClass
public record ProjectCellValue(
		@JsonProperty("displayValue") String displayValue
) implements ColumnCellValue {

	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// Constant tag; displayValue never affects it.
		return EPortfolioColumnType.PROJECT;
	}

}
