/*
 * Base type for tracker-item references; it adds the item revision, which Jackson binds from the
 * JSON property itemRevision.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemRevision;

public class AbstractTrackerItemReference extends AbstractReference {

	@JsonProperty("itemRevision")
	TrackerItemRevision trackerItemRevision;
}
