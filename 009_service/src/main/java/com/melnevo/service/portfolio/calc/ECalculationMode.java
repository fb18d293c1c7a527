package com.melnevo.service.portfolio.calc;

/**
 * Whether a column's cells are computed live on each page render or are sourced from the Precomputation Store.
 */
public enum ECalculationMode {

	/**
	 * Computed on every page render from indices.
	 */
	LIVE,

	/**
	 * Result blobs read from {@code PortfolioOverviewPrecalculatedIndex}, computed ahead of time.
	 */
	PRECOMPUTED
}
