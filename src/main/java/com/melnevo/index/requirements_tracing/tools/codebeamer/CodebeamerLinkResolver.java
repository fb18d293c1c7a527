package com.melnevo.index.requirements_tracing.tools.codebeamer;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.issues.codebeamer.client.model.AssociationType;
import com.melnevo.index.issues.model.ExternalToolLinkRole;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Resolves the link roles of a codebeamer instance: its association types. The id of a role is the lowercased
 * name of the association type, the key under which the imported spec items group their related items (see
 * {@code TrackerItem}). Associations lead from one item to another, so the roles are directed.
 */
public class CodebeamerLinkResolver implements IExternalToolLinkRoleResolver {

	/** The client for the codebeamer REST API. */
	private final ICodebeamerClient codebeamerClient;

	/** Constructor. */
	public CodebeamerLinkResolver(ICodebeamerClient codebeamerClient) {
		this.codebeamerClient = codebeamerClient;
	}

	/** {@inheritDoc} */
	@Override
	public List<ExternalToolLinkRole> loadLinkRoles() throws ServiceCallException {
		Response<List<AssociationType>> response;
		try {
			response = codebeamerClient.getAssociationTypes().execute();
		} catch (IOException e) {
			throw new ServiceCallException("Could not fetch the association types from codebeamer.", e);
		}
		List<AssociationType> associationTypes = response.body();
		if (!response.isSuccessful() || associationTypes == null) {
			throw new ServiceCallException("Could not fetch the association types from codebeamer: " + response.message(),
					response.code());
		}
		return associationTypes.stream().map(associationType -> new ExternalToolLinkRole(
				associationType.name().toLowerCase(Locale.ROOT), associationType.name(), false)).toList();
	}
}
