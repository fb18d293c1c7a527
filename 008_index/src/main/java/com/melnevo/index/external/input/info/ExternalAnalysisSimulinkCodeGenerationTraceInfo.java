package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** External analysis information with code generation traces */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisSimulinkCodeGenerationTraceInfo
		extends ExternalAnalysisImportInfo<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	/** {@link SerializationUID} */
	private static final long serialVersionUID = 1;

	/**
	 * The key is shared by the field and the creator parameter so stored data stays readable after
	 * a rename.
	 */
	private static final String CODE_GENERATION_TRACES_PROPERTY_NAME = "codeGenerationTraces";

	@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME)
	private final SimulinkCodeGenerationTraces codeGenerationTraces;

	@JsonCreator
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME) SimulinkCodeGenerationTraces codeGenerationTraces) {
		super(uniformPath);

		// The traces object is stored as given and is also handed out unchanged by getData and
		// createAnalysisResult.
		this.codeGenerationTraces = codeGenerationTraces;
	}

	@Override
	public SimulinkCodeGenerationTraces getData() {
		return codeGenerationTraces;
	}

	@Override
	public ExternalAnalysisResultSimulinkCodeGeneration createAnalysisResult() {
		return new ExternalAnalysisResultSimulinkCodeGeneration(codeGenerationTraces);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.SIMULINK_CODE_GENERATION_TRACE_INFO;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Equality needs both the base fields and equal traces; the traces class does not override
		// equals, so two separately built traces objects compare by identity.
		return o instanceof ExternalAnalysisSimulinkCodeGenerationTraceInfo
				&& (super.equals(o) && Objects.equals(codeGenerationTraces, ((ExternalAnalysisSimulinkCodeGenerationTraceInfo) o).codeGenerationTraces));
	}

	@Override
	public int hashCode() {
		// The hash uses the traces object's own hashCode, which matches the identity-based
		// equality above.
		return Objects.hash(super.hashCode(), codeGenerationTraces);
	}

	/** Contains the traces from the source code to the model sources. */
	@IndexValueClass(containedInBackup = true)
	public static class SimulinkCodeGenerationTraces implements Serializable {

		/** {@link SerializationUID} */
		private static final long serialVersionUID = 1;

		/**
		 * Used for both the public field and the creator parameter, keeping the JSON name in one
		 * place.
		 */
		private static final String CODE_TO_SIMULINK_LOCATION_LINKS_PROPERTY = "codeToSimulinkLocationLinks";

		@JsonProperty(CODE_TO_SIMULINK_LOCATION_LINKS_PROPERTY)
		/**
		 * Map from source code locations to model elements. Internally, the target locations are always a qualified
		 * name location. For paths to models, these are top level elements, for line-based targets, the name is just
		 * the element's index. Note that the internal model relationship information is thus lost which is not relevant
		 * for Melnevo though.
		 */
		public final Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks;

		@JsonCreator
		public SimulinkCodeGenerationTraces(
				@JsonProperty(CODE_TO_SIMULINK_LOCATION_LINKS_PROPERTY) Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks) {
			// The map is kept as given without a copy, so later changes by the caller show through
			// this field.
			this.codeToSimulinkLocationLinks = codeToSimulinkLocationLinks;
		}
	}

}
