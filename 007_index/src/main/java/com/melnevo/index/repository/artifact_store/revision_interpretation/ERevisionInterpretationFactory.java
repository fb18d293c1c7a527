package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Different interpretation types of revisions. A descriptor has the form {@code <type>:<parameter>}.
 */
public enum ERevisionInterpretationFactory {

	/**
	 * All revision values are date strings that match the given format.
	 */
	DATE {
		@Override
		protected IRevisionInterpretation createFromParameter(String parameter,
				RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException {
			return RevisionIsDateInterpretation.create(parameter);
		}
	},

	/**
	 * All revision values are decimal timestamps in the granularity given as parameter ("seconds" or "millis").
	 */
	TIMESTAMP {
		@Override
		protected IRevisionInterpretation createFromParameter(String parameter,
				RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException {
			return RevisionIsTimestampInterpretation.create(parameter);
		}
	},

	/**
	 * All revision values are interpreted using an SVN repository. The parameter is the id of the credentials
	 * which will be used to find the credentials in the account manager.
	 */
	SVN {
		@Override
		protected IRevisionInterpretation createFromParameter(String parameter, RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException {
			var credentials = resolveCredentials(parameter, revisionInterpretationParameters.externalCredentialsProvider);
			SvnRevisionInterpretation svnRevisionInterpretation = new SvnRevisionInterpretation(credentials);
			// Without a cache index the SVN interpretation is returned bare; every lookup then
			// goes straight to the repository.
			if (revisionInterpretationParameters.artifactStoreCommitResolutionCacheIndex == null) {
				return svnRevisionInterpretation;
			}
			return new CommitCachingDecorator(svnRevisionInterpretation, revisionInterpretationParameters.foreignRepositoryIdentifier, revisionInterpretationParameters.artifactStoreCommitResolutionCacheIndex);
		}
	},

	/**
	 * All revision values are interpreted using a local git repository. The parameter is the id of the credentials
	 * which will be used to find the credentials in the account manager.
	 */
	GIT {
		@Override
		protected IRevisionInterpretation createFromParameter(String parameter, RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException {
			var credentials = resolveCredentials(parameter, revisionInterpretationParameters.externalCredentialsProvider);
			return new GitRevisionInterpretation(credentials);
		}
	},

	/**
	 * All revision values are interpreted using the commit tree of a connector, whose id is given as parameter.
	 */
	CONNECTOR {
		@Override
		protected IRevisionInterpretation createFromParameter(String parameter, RevisionInterpretationParameters revisionInterpretationParameters) {
			// Git-based connectors get their own interpretation, which indexes the whole foreign
			// commit tree by revision; other connectors use the plain connector interpretation.
			if (ERepositoryConnector.isGitBasedConnector(revisionInterpretationParameters.foreignRepositoryConnectorType)) {
				return new GitConnectorRevisionInterpretation(revisionInterpretationParameters.foreignCommitTree);
			}
			return new ConnectorRevisionInterpretation(revisionInterpretationParameters.foreignCommitTree);
		}
	};

	/**
	 * Parses a descriptor and returns the appropriate {@link IRevisionInterpretation} for it
	 */
	public static IRevisionInterpretation createFromDescriptor(String descriptor,
			RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException {
		// The descriptor is split once to pick the enum constant and again for its parameter; with
		// limit 2, "date:yyyy-MM-dd HH:mm:ss" keeps every later colon in the parameter.
		return determineInterpretation(descriptor).createFromParameter(splitDescriptor(descriptor)[1], revisionInterpretationParameters);
	}

	private static ERevisionInterpretationFactory determineInterpretation(String descriptor)
			throws RepositoryException {
		// The type is matched case-insensitively, so "Git" and "GIT" both select GIT; an unknown
		// name yields null and is rejected below.
		ERevisionInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ERevisionInterpretationFactory.class,
				splitDescriptor(descriptor)[0]);
		if (factory == null) {
			throwInvalidException(descriptor,
					"Unknown interpretation: '" + splitDescriptor(descriptor)[0] + "'");
		}
		return factory;
	}

	private static String[] splitDescriptor(String descriptor) throws RepositoryException {
		// A limit of 2 splits only at the first colon, so "connector:a:b" yields the parameter
		// "a:b"; a descriptor without a colon yields one part and is rejected below.
		String[] parts = descriptor.split(":", 2);
		// An empty parameter such as "timestamp:" still gives two parts and passes; the chosen
		// constant must reject it itself.
		if (parts.length < 2) {
			throwInvalidException(descriptor, "missing colon!");
		}
		return parts;
	}

	/**
	 * @return the id of the connector referenced by this descriptor, if the revision interpretation refers to one.
	 * Currently only supported for the {@link #CONNECTOR} revision interpretation.
	 */
	public static Optional<String> getReferencedConnectorId(String descriptor) throws RepositoryException {
		// Only CONNECTOR references another connector; every other valid type returns empty, while
		// a malformed descriptor still throws.
		if (determineInterpretation(descriptor) == CONNECTOR) {
			return Optional.of(splitDescriptor(descriptor)[1]);
		}
		return Optional.empty();
	}

	/**
	 * Creates an {@link IRevisionInterpretation} with the given parameter
	 */
	protected abstract IRevisionInterpretation createFromParameter(String parameter,
			RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException;

	/**
	 * A missing id and a storage failure both end as RepositoryException, so callers handle only
	 * one exception type.
	 */
	private static ExternalCredentials resolveCredentials(String id, IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
		try {
			ExternalCredentials credentials = externalCredentialsProvider.getExternalCredentials(id);
			if (credentials == null) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}
			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private static void throwInvalidException(String descriptor, String message)
			throws RepositoryException {
		// Every descriptor error, whatever its type, carries this prefix and the full descriptor
		// text.
		throw new RepositoryException("Invalid timestamp interpretation '" + descriptor + "': " + message);
	}

	/**
	 * Bundles parameters required for creating an {@link IRevisionInterpretation}
	 */
	public static class RevisionInterpretationParameters {

		private final IExternalCredentialsProvider externalCredentialsProvider;

		/**
		 * Used to check if the repository connector is Git-based
		 */
		private final ERepositoryConnector foreignRepositoryConnectorType;

		private final String foreignRepositoryIdentifier;

		private final ICommitTree foreignCommitTree;

		private final ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex;

		public RevisionInterpretationParameters(IExternalCredentialsProvider externalCredentialsProvider,
				ERepositoryConnector foreignRepositoryConnectorType, String foreignRepositoryIdentifier,
				ICommitTree foreignCommitTree, ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex) {
			this.externalCredentialsProvider = externalCredentialsProvider;
			this.foreignRepositoryConnectorType = foreignRepositoryConnectorType;
			this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
			this.foreignCommitTree = foreignCommitTree;
			this.artifactStoreCommitResolutionCacheIndex = artifactStoreCommitResolutionCacheIndex;
		}

		/**
		 * Only the credentials provider is set; CONNECTOR needs a foreign commit tree and would
		 * receive null from here, while SVN skips its cache.
		 */
		public RevisionInterpretationParameters(IExternalCredentialsProvider externalCredentialsProvider) {
			this(externalCredentialsProvider, null, null, null, null);
		}
	}
}
