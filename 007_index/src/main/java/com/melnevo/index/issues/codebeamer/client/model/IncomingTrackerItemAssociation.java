/*
 * Marks an association as incoming and adds no fields of its own.
 */
package com.melnevo.index.issues.codebeamer.client.model;

public class IncomingTrackerItemAssociation extends AbstractTrackerItemAssociation {
}
