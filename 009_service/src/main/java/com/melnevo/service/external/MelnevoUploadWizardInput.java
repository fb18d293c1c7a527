package com.melnevo.service.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The input for a Melnevo upload wizard request.
 */
public record MelnevoUploadWizardInput(@JsonProperty("users") List<String> users) {
}
