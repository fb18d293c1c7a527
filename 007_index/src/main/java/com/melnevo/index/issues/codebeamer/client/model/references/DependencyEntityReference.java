/*
 * Reference that adds an integer typeId, which stays 0 when the property is absent.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DependencyEntityReference extends AbstractReference {

	@JsonProperty("typeId")
	int typeId;
}
