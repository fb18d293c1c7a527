/*
 * Enumerates three status values with no custom JSON names.
 */
package com.melnevo.index.issues.codebeamer.client.model;

public enum EStatus {
	ACTIVATED, DISABLED, INACTIVATION
}
