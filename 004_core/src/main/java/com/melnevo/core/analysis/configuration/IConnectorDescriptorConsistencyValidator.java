package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;

import java.util.List;

/**
 * Validates consistency of repository connector configurations beyond the validation of each connector itself. For
 * example, to ensure that a connector is configured consistently with a second connector.
 * <p>
 * Validators are registered via {@link ConnectorUtils#registerConnectorConsistencyValidator}.
 */
@FunctionalInterface
public interface IConnectorDescriptorConsistencyValidator {

	/**
	 * Validates consistency of the set of connectors.
	 *
	 * @throws ConnectorValidationException to signal that the set of repository connectors is not consistent with
	 *                                      regard to this validator.
	 */
	void validate(List<ConnectorDescriptorBase> connectors) throws ConnectorValidationException;

}
