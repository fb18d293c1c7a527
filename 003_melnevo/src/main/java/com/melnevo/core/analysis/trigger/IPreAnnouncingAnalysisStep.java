package com.melnevo.core.analysis.trigger;

/**
 * Marks an analysis step as pre-announcing changes that need to be imported.
 *
 * <p>The purpose of the pre-announcements is to delay execution until all pre-announced changes have been persisted
 * by the importer.
 */
public interface IPreAnnouncingAnalysisStep {
}
