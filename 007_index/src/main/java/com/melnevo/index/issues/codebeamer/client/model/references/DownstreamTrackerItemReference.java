/*
 * Tracker-item reference that adds nothing to the inherited item revision.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

public class DownstreamTrackerItemReference extends AbstractTrackerItemReference {
}
