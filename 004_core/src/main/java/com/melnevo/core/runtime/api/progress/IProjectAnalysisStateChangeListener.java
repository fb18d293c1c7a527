package com.melnevo.core.runtime.api.progress;

import com.melnevo.core.spi.IMelnevoService;

/**
 * A service to detect project analysis state changes
 */
public interface IProjectAnalysisStateChangeListener extends IMelnevoService {
	/**
	 * Invokes all services implementing this interface.
	 *
	 * @param oldAnalysisState old analysis state
	 * @param newAnalysisState new analysis state as is
	 */
	void onProjectAnalysisStateChange(EAnalysisState oldAnalysisState, EAnalysisState newAnalysisState);
}
