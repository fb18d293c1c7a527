package com.melnevo.index.requirements_tracing.tools.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.IWorkItemRestClient.GetWorkItemRelationTypesResponse.WorkItemRelationType;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.model.ExternalToolLinkRole;

import java.util.List;

/**
 * Resolves the link roles of an Azure DevOps instance: the work item relation types that link two work items. The
 * reference name of a relation type (e.g. {@code System.LinkTypes.Related}) is the id of its role, its display name
 * the role's name.
 */
public class AzureDevOpsLinkResolver implements IExternalToolLinkRoleResolver {

	/** The client for the work item REST API of the instance. */
	private final IWorkItemRestClient workItemRestClient;

	/** Constructor. */
	public AzureDevOpsLinkResolver(IWorkItemRestClient workItemRestClient) {
		this.workItemRestClient = workItemRestClient;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Resource links (hyperlinks, artifact links, attachments) point to no work item and are left out.
	 */
	@Override
	public List<ExternalToolLinkRole> loadLinkRoles() throws ServiceCallException {
		return workItemRestClient.getWorkItemRelationTypes().getRelations().stream()
				.filter(relationType -> relationType.getAttributes() instanceof WorkItemRelationType.WorkItemLinkAttributes)
				.map(relationType -> new ExternalToolLinkRole(relationType.getReferenceName(), relationType.getName(),
						((WorkItemRelationType.WorkItemLinkAttributes) relationType.getAttributes()).isBidirectional()))
				.toList();
	}
}
