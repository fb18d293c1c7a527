package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.List;

/**
 * Implemented by issue tracker connector descriptors that provide custom
 * fields.
 */
public interface ICustomFieldsProvidingConnectorDescriptor {

	/**
	 * Queries the issue tracker and returns the custom fields that are available
	 * for import into Melnevo.
	 */
	List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException;
}
