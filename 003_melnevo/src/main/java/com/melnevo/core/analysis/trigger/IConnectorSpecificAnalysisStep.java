package com.melnevo.core.analysis.trigger;

/**
 * Marks an analysis step as a connector-specific analysis step, indicating that it belongs to a particular connector
 * rather than Melnevo itself.
 */
public interface IConnectorSpecificAnalysisStep {
}
