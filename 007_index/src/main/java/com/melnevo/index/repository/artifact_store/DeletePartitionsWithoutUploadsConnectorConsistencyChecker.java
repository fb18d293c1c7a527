/*
 * Rejects a connector setup in which artifact store connectors disagree on whether partitions
 * without new uploads are deleted. validate keeps only the artifact store descriptors and splits
 * them by their deletePartitionsWithoutNewUploads flag. If both groups are non-empty, it throws
 * ConnectorValidationException, naming the identifiers of each group. Descriptors of other
 * connector types never take part in the check.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.IConnectorDescriptorConsistencyValidator;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Ensures that the option for deleting partitions without new uploads is set consistently over all artifact store
 * connectors.
 */
public enum DeletePartitionsWithoutUploadsConnectorConsistencyChecker implements IConnectorDescriptorConsistencyValidator {

	/**
	 * The single constant is the shared, stateless validator, and getInstance hands it out.
	 */
	INSTANCE;

	public static DeletePartitionsWithoutUploadsConnectorConsistencyChecker getInstance() {
		return INSTANCE;
	}


	@Override
	public void validate(List<ConnectorDescriptorBase> connectors) throws ConnectorValidationException {
		// A list with no artifact store connectors, or an empty list, ends here through the size
		// check below.
		List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> relevantConnectors = filterArtifactStoreConnectors(connectors);
		if (relevantConnectors.size() < 2) {
			// With fewer than two connectors there is nothing to compare.
			return;
		}

		// The two filters use opposite conditions, so each connector lands in exactly one list.
		// With flags true, false, true, the enabled list holds two connectors and the disabled
		// list holds one, so validation fails.
		List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> deletePartitionsEnabledConnectors = relevantConnectors.stream()
				.filter(connector -> connector.deletePartitionsWithoutNewUploads).toList();
		List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> deletePartitionsDisabledConnectors = relevantConnectors.stream()
				.filter(connector -> !connector.deletePartitionsWithoutNewUploads).toList();
		// The check fails only on a mix: when all flags are true or all are false, one list is
		// empty and validation passes.
		if (!deletePartitionsEnabledConnectors.isEmpty() && !deletePartitionsDisabledConnectors.isEmpty()) {
			throw new ConnectorValidationException(
					"Inconsistent connector configuration detected. The following connectors have the option '%s' enabled: %s. However, for the following connectors it is disabled: %s. To avoid unexpected behavior, please ensure that this option is set consistently over all connectors."
							.formatted(
									"Delete Partitions Without New Uploads",
									extractIdentifiers(deletePartitionsEnabledConnectors),
									extractIdentifiers(deletePartitionsDisabledConnectors)));
		}
	}

	/**
	 * Uses an instanceof pattern to keep input order in a new list, so the identifier lists in the
	 * error message follow configuration order.
	 */
	private static @NonNull List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> filterArtifactStoreConnectors(List<ConnectorDescriptorBase> connectors) {
		List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> relevantConnectors = new ArrayList<>();
		for (ConnectorDescriptorBase connector : connectors) {
			if (connector instanceof ArtifactStoreRepositoryConnectorDescriptorBase<?> relevantConnector) {
				relevantConnectors.add(relevantConnector);
			}
		}
		return relevantConnectors;
	}

	private static String extractIdentifiers(List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> connectors) {
		// Joins identifiers with a comma and a space, so connectors "a" and "b" become "a, b" in
		// the message.
		return String.join(", ", CollectionUtils.map(connectors, RepositoryConnectorDescriptorBase::getConnectorIdentifier));
	}
}
