/*
 * Wraps information about one external process step under a uniform path as an import info. It
 * hands that information unchanged to a process step analysis result. Equality and hashing combine
 * the base class state with the step information. toString is delegated to a reflective helper
 * rather than listing fields by hand.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info containing information about an external process step.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoProcessStepInfo extends
		ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	private static final String PROCESS_INFO_PROPERTY = "processInfo";

	@JsonProperty(PROCESS_INFO_PROPERTY)
	private final ExternalProcessStepInfo processInfo;

	@JsonCreator
	public ExternalAnalysisImportInfoProcessStepInfo(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(PROCESS_INFO_PROPERTY) ExternalProcessStepInfo processInfo) {
		super(uniformPath);
		// Stored without copying; getData and createAnalysisResult both use this same object.
		this.processInfo = processInfo;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}

	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(processInfo);
	}

	@Override
	public String toString() {
		// Delegates to ToStringHelpers with this instance, so unlike equals and hashCode, no
		// fields are named here.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.PROCESS_STEP_INFO;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (!(o instanceof ExternalAnalysisImportInfoProcessStepInfo that)) {
			return false;
		}
		// The base class state is compared first, so infos with differing base state are unequal
		// whatever their step information.
		return super.equals(that) && Objects.equals(processInfo, that.processInfo);
	}

	@Override
	public int hashCode() {
		// Uses the same two parts as equals, so equal infos always get equal hash codes.
		return Objects.hash(super.hashCode(), processInfo);
	}
}
