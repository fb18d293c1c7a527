package com.melnevo.index.quality_report;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marker interface for {@link Serializable} and {@link IndexValueClass} classes that are stored within Melnevo's
 * embedded data store and have a generic {@link QualityArtifactMetaInfo}.
 */
@IndexValueClass(containedInBackup = true)
public interface QualityArtifactWithMetaInfo extends Serializable {

	/**
	 * The returned meta info is mutated in place by the index (id assignment), so implementations
	 * must return the stored instance, not a copy.
	 */
	QualityArtifactMetaInfo getMetaInfo();

}
