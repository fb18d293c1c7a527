/*
 * Holds a user group's name, description and creation and modification metadata, with the users
 * kept as references, filled by Jackson through package-private annotated fields.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;

public class UserGroup {

    @JsonProperty("createdAt")
    String createdAt;
    @JsonProperty("createdBy")
    UserReference createdBy;
    @JsonProperty("description")
    String description;
    @JsonProperty("modifiedAt")
    String modifiedAt;
    @JsonProperty("modifiedBy")
    UserReference modifiedBy;
    @JsonProperty("name")
    String name;

}
