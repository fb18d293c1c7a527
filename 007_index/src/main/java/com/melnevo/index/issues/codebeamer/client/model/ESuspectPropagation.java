/*
 * Enumerates four suspect propagation modes, from none to both directions.
 */
package com.melnevo.index.issues.codebeamer.client.model;

public enum ESuspectPropagation {
	DO_NOT_PROPAGATE, PROPAGATE, REVERSE, BIDIRECTIONAL
}
