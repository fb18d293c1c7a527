package com.melnevo.index.external.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.List;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * A {@link MaintenanceTriggerBase Maintenance Trigger} that checks the availability of all analysis tools configured in
 * the instance.
 */
public class ToolAvailabilityCheckTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Method that checks the availability of all analysis tools configured in the current Melnevo instance, if the
	 * corresponding feature toggle is enabled. A success or error message will be logged.
	 */
	@Override
	public void execute() throws Exception {
		// The check runs only when this feature toggle is enabled; otherwise the trigger does
		// nothing.
		if (!EFeatureToggle.CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP.isEnabled()) {
			return;
		}
		runToolAvailabilityCheckTrigger(indexLayer.openGlobalStorageSystem());
	}

	/**
	 * Method that checks the availability of all analysis tools configured in the given Global Storage System. A success
	 * or error message will be logged and returned.
	 */
	public static String runToolAvailabilityCheckTrigger(GlobalStorageSystem storageSystem) {
		List<AnalysisConfigurationBase> configs;
		try {
			// If the configurations cannot be built, nothing is checked and the failure surfaces
			// as an HTTP 500 error.
			configs = new AnalysisToolsContributor().createAllConfigurations(storageSystem);
		} catch (ProjectConfigurationException e) {
			throw new InternalServerErrorException("Failed to create analysis tool configurations", e);
		}
		StringJoiner result = new StringJoiner("\n");
		for (AnalysisConfigurationBase config : configs) {
			// Only tool configurations whose tool is internal are checked; all other
			// configurations are skipped.
			if (config instanceof ToolConfigurationBase toolConfigurationBase && toolConfigurationBase.getTool()
					.isInternal()) {
				String info = "Checking availability of tool: " + toolConfigurationBase.getTool();
				result.add(info);
				LOGGER.info(info);
				try {
					toolConfigurationBase.validateTools();
					info = "Successfully executed tool: " + toolConfigurationBase.getTool();
					result.add(info);
					LOGGER.info(info);
				} catch (ProjectConfigurationException | RuntimeException e) {
					String error = "Failed to execute tool: " + toolConfigurationBase.getTool();
					result.add(error);
					result.add(ExceptionUtils.getStacktraceAsString(e));
					LOGGER.error(error, e);
				}
			}
		}
		// Returns one entry per line; it is empty when no internal tool is configured.
		return result.toString();
	}
}
