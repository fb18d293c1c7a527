/*
 * Reference that adds a tracker id, held as a string, and a list of shared field names, both bound
 * from JSON.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FieldReference extends AbstractReference {

	@JsonProperty("trackerId")
	String trackerId;

	@JsonProperty("sharedFieldNames")
	List<String> sharedFieldNames;
}
