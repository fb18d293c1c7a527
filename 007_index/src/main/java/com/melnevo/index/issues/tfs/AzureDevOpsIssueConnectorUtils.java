/*
 * Probes an Azure DevOps connection by running one small WIQL query with the given projects,
 * filter and item types. Any ServiceCallException becomes a ConnectorValidationException.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.tfs.IWorkItemRestClient;

import java.util.Collections;
import java.util.List;

/**
 * Utility methods for Azure DevOps issue connectors.
 */
public class AzureDevOpsIssueConnectorUtils {

	/**
	 * @param projects Only work items from this set of projects are requested.
	 */
	public static void checkWorkItemRetrieval(String url, IWorkItemRestClient workItemRestClient, List<String> projects,
			TfsWorkItemFilterParameters filter, List<String> itemTypes)
			throws ConnectorValidationException {
		try {
			// The -1 skips the changed-date clause, and the 1 adds the clause System.Id < 1. Only
			// the id field is selected.
			String wiql = TfsWiqlHelper.createWiqlQueryString(-1, 1, projects, filter, itemTypes,
					Collections.singletonList("id"));

			IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
			// The returned ids are ignored; only whether the call throws matters.
			workItemRestClient.getWorkItemIds(query);

		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(
					"Could not connect to " + url + ": " + e.getMessage(),
					e);
		}
	}
}
