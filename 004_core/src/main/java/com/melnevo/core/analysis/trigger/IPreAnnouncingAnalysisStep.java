package com.melnevo.core.analysis.trigger;

/**
 * Marker interface for {@link IAnalysisStep}s that are pre-announced before their execution.
 */
public interface IPreAnnouncingAnalysisStep extends IAnalysisStep {}
