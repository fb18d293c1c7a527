package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Options used for computing and storing the suggested tests on the backend side.
 *
 * <p><b>Careful:</b> This class is serialized to index and JSON. Adding fields here should be backwards compatible!</p>
 */
@IndexValueClass
public final class ChangeIndependentSuggestionJobOptions extends TestSuggestionJobBase {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1;

	@QueryParam("covering-path")
	@JsonProperty("coveringPath")
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	/** Scoped test set. {@code null} ⇔ no scoping (all tests). */
	@JsonProperty("tests")
	private @Nullable Set<PartitionAndPath> tests;

	public void setTests(@Nullable Set<PartitionAndPath> tests) {
		this.tests = tests;
	}

	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	public @Nullable Set<PartitionAndPath> getTests() {
		return tests;
	}
}
