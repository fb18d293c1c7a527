/*
 * Runs the shared Simulink analysis flow in its own findings partition and supplies naming
 * convention analyses with a parameter map that arrives as one Base64-encoded, serialized step
 * parameter. Each naming convention analysis created by the base runner is initialized from a
 * freshly decoded copy of that map, while other analyses pass through unchanged.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunnerBase;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.CheckException;

import java.util.Base64;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

public class SimulinkNamingConventionAnalysisRunner extends SimulinkAnalysisRunnerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The parameter that configures the serialized parameter-configurations in one hashmap.
	 */
	public static final String SERIALIZED_PARAMETER_MAP_PARAMETER = "serialized-parameter-map";

	/**
	 * Unlike the base class parameters, this one is not marked optional; it is decoded again for
	 * each naming convention analysis.
	 */
	@StepParameter(SERIALIZED_PARAMETER_MAP_PARAMETER)
	private String serializedParameterMap;

	private static final String FINDINGS_PARTITION = "simulink-naming-convention-checks";

	@Override
	protected String getFindingsPartition() {
		return FINDINGS_PARTITION;
	}

	@Override
	protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance) {
		// An initialization failure is logged and the analysis is still returned, so it stays
		// registered in the base runner.
		if (analysisInstance instanceof SimulinkNamingConventionAnalysis namingConventionsAnalysis) {
			try {
				HashMap<String, String> parameterMap = unwrapParameters();
				namingConventionsAnalysis.initialize(parameterMap);
			} catch (SolmeRioException | CheckException exception) {
				LOGGER.error("Failure while initializing Simulink naming patterns", exception);
			}
			return namingConventionsAnalysis;
		}
		return analysisInstance;
	}

	/**
	 * Decodes the Base64 text, then deserializes it into a map of String to String; a storage
	 * failure is rethrown as SolmeRioException, which the caller logs.
	 */
	private HashMap<String, String> unwrapParameters() throws SolmeRioException {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> parameterMap = (HashMap<String, String>) StorageUtils.deserialize(
					Base64.getDecoder().decode(serializedParameterMap));
			return parameterMap;
		} catch (StorageException e) {
			throw new SolmeRioException("Exception while decoding and deserializing parameter.", e);
		}
	}

}
