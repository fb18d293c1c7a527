package com.melnevo.index.metadata;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Metadata that is stored for a file in addition to its content (e.g. the ABAP attributes of a
 * program), and from which file metrics are computed.
 */
public interface IFileMetadata extends Serializable {

	/** Returns the metrics computed from this metadata as pairs of metric name and metric value. */
	PairList<String, Serializable> getMetrics();
}
