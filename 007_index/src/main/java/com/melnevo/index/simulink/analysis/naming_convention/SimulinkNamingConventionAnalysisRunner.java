/*
 * Configures the naming-convention analysis from a single step parameter that holds a
 * Base64-encoded serialized parameter map. configureSimulinkFindingAnalysis decodes and
 * deserializes the map and passes it to initialize; any other analysis type goes to the base
 * runner unchanged. Initialization failures are logged rather than rethrown, so the analysis
 * instance is still returned.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunner;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.CheckException;

import java.util.Base64;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Runner that configures the SimulinkNamingConventionAnalysis with the serialized analysis parameters.
 */
public class SimulinkNamingConventionAnalysisRunner extends SimulinkAnalysisRunner {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The step framework injects the encoded map into serializedParameterMap under this name.
	 */
	public static final String SERIALIZED_PARAMETER_MAP_PARAMETER = "serialized-parameter-map";

	@StepParameter(SERIALIZED_PARAMETER_MAP_PARAMETER)
	private String serializedParameterMap;

	private static final String FINDINGS_PARTITION = "simulink-naming-convention-checks";

	@Override
	protected String getFindingsPartition() {
		return FINDINGS_PARTITION;
	}

	@Override
	protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(
			SimulinkFindingAnalysisBase analysisInstance) throws SolmeRioException {
		// The pattern variable binds the cast instance, so initialize is called on the same object
		// that is returned.
		if (analysisInstance instanceof SimulinkNamingConventionAnalysis namingConventionsAnalysis) {
			try {
				HashMap<String, String> parameterMap = unwrapParameters();
				namingConventionsAnalysis.initialize(parameterMap);
			} catch (SolmeRioException | CheckException e) {
				LOGGER.error("Failure while initializing Simulink naming patterns", e);
			}

			return namingConventionsAnalysis;
		} else {
			return super.configureSimulinkFindingAnalysis(analysisInstance);
		}
	}

	private HashMap<String, String> unwrapParameters() throws SolmeRioException {
		try {
			// The string is Base64-decoded before it is deserialized, and only a StorageException
			// is wrapped into SolmeRioException.
			return (HashMap<String, String>) StorageUtils
					.deserialize(Base64.getDecoder().decode(serializedParameterMap));
		} catch (StorageException e) {
			throw new SolmeRioException("Exception while decoding and deserializing parameter.", e);
		}
	}
}
