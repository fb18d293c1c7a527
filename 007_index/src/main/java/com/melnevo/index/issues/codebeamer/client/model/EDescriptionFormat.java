/*
 * Maps the JSON strings PlainText, Html and Wiki to three formats.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EDescriptionFormat {
	@JsonProperty("PlainText") PLAIN_TEXT, @JsonProperty("Html") HTML, @JsonProperty("Wiki") WIKI
}
