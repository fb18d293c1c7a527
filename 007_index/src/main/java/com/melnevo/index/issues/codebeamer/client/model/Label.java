package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;

/** The label entity describes a label. */
public record Label(
    /** Timestamp when the entity was created. In ISO8601 format */
    @JsonProperty("createdAt") String createdAt,
    /** The user who created the entity */
    @JsonProperty("createdBy") UserReference createdBy,
    /** Describes whether this entity has to hidden or not */
    @JsonProperty("hidden") boolean hidden,
    /** Id of the entity. Identifies the entity uniquely */
    @JsonProperty("id") int id,
    /** The optional and textual name of the object. */
    @JsonProperty("name") String name,
    /** Describes whether this entity has to displayed privately or not */
    @JsonProperty("privateLabel") boolean privateLabel
) {
  /**
   * Canonical constructor used by Jackson for deserialization.
   */
  @JsonCreator
  public Label {}

}
