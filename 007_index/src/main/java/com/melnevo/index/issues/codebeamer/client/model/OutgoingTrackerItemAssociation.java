/*
 * Marks an association as outgoing and adds no fields of its own.
 */
package com.melnevo.index.issues.codebeamer.client.model;

public class OutgoingTrackerItemAssociation extends AbstractTrackerItemAssociation {
}
