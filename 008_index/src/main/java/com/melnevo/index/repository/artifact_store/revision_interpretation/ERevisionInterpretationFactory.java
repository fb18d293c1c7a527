package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Defines different functions for extracting revision information from
 * {@link ArtifactStoreItemData}.
 */
public enum ERevisionInterpretationFactory {

    /**
     * Interprets the revision as a date in a configured date format.
     */
    DATE {
        @Override
        protected IRevisionInterpretation createFromParameter(String descriptorParameter,
                RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
            // The whole parameter is the date pattern, so it may itself contain colons (e.g.
            // "date:HH:mm"), since the descriptor is split only at the first colon.
            return RevisionIsDateInterpretation.create(descriptorParameter);
        }
    },

    /**
     * Interprets the revision as a numeric timestamp in seconds or milliseconds.
     */
    TIMESTAMP {
        @Override
        protected IRevisionInterpretation createFromParameter(String descriptorParameter,
                RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
            // Only the exact lower-case strings "seconds" and "millis" are accepted; anything
            // else, including an empty parameter, fails here.
            return RevisionIsTimestampInterpretation.create(descriptorParameter);
        }
    },

    /**
     * Find the time stamp for an SVN revision number.
     */
    SVN {
        @Override
        protected IRevisionInterpretation createFromParameter(String descriptorParameter,
                RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
            // Throws if the account id is unknown; a null cache binding is passed when the context
            // lacks a repository id or cache index.
            return new SvnRevisionInterpretation(resolveCredentials(descriptorParameter, revisionInterpretationContext.externalAccountProvider()), buildCacheBinding(revisionInterpretationContext));
        }
    },

    /**
     * Find the time stamp for a Git commit.
     */
    GIT {
        @Override
        protected IRevisionInterpretation createFromParameter(String descriptorParameter,
                RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
            // The account's URI must be a file URL to an existing local repository, otherwise
            // construction fails.
            return new GitRevisionInterpretation(resolveCredentials(descriptorParameter, revisionInterpretationContext.externalAccountProvider()));
        }
    },

    /**
     * Resolve revision identifiers using another connector.
     */
    CONNECTOR(true) {
        @Override
        protected IRevisionInterpretation createFromParameter(String referencedConnectorIdentifier,
                RevisionInterpretationContext revisionInterpretationContext) {
            // An empty identifier covers both "connector" with no colon and "connector:" with
            // nothing after it, since the missing parameter becomes "".
            if (StringUtils.isEmpty(referencedConnectorIdentifier)) {
                return new ConnectorIndependentRevisionInterpretation(
                        revisionInterpretationContext.repositoryRevisionIndex());
            }

            ERepositoryConnector referencedConnectorType =
                    revisionInterpretationContext.foreignConnectorTypesById().get(referencedConnectorIdentifier);

            // An unknown identifier yields null here and falls through to the generic connector
            // interpretation rather than failing.
            if (referencedConnectorType != null && referencedConnectorType.isGitBased()) {
                return new GitConnectorRevisionInterpretation(
                        revisionInterpretationContext.getForeignCommitTreeSupplier(),
                        revisionInterpretationContext.repositoryRevisionIndex(),
                        revisionInterpretationContext.foreignRepositoryIdentifier());
            }

            return new ConnectorRevisionInterpretation(
                    revisionInterpretationContext.getForeignCommitTreeSupplier(),
                    revisionInterpretationContext.repositoryRevisionIndex(),
                    revisionInterpretationContext.foreignRepositoryIdentifier());
        }
    };

    /**
     * Only CONNECTOR sets this; all other kinds require a colon in the descriptor even if the
     * parameter after it is empty.
     */
    private final boolean isParameterOptional;

    ERevisionInterpretationFactory(boolean isParameterOptional) {
        this.isParameterOptional = isParameterOptional;
    }

    ERevisionInterpretationFactory() {
        this(false);
    }

    /**
     * Parses a timestamp interpretation from a string of the form
     * {@code (timestampOption)[:(parameter)]}
     *
     * For SVN and Git, the parameter should be the external account id, for dates, the parameter should be a date
     * format to use when parsing them, for timestamps, it is the granularity and for connectors, the referenced
     * connector's ID.
     *
     * @param stringDescriptor         the timestamp interpretation descriptor.
     * @param interpretationContext    Provides services and configuration used to interpret revisions into artifact
     *                                 store commits.
     */
    public static IRevisionInterpretation createFromDescriptor(String stringDescriptor, RevisionInterpretationContext interpretationContext) throws RepositoryException {
        // Fails with RepositoryException for an unknown kind name or a missing required colon.
        var descriptor = RevisionInterpretationDescriptor.fromString(stringDescriptor);
        // A missing optional parameter is passed on as "", so implementations never see null.
        return descriptor.interpretation().createFromParameter(descriptor.parameter().orElse(""), interpretationContext);
    }

    /**
     * Parses the referenced connector's ID from a given interpretation descriptor.
     *
     * For {@link ERevisionInterpretationFactory#CONNECTOR}, the parameter is the ID of the linked connector.
     *
     * @param interpretationDescriptor the timestamp interpretation descriptor.
     */
    public static Optional<String> getReferencedConnectorId(String interpretationDescriptor) throws RepositoryException {
        var descriptor = RevisionInterpretationDescriptor.fromString(interpretationDescriptor);
        // Any other kind returns empty even if it has a parameter, so account ids or date formats
        // are never mistaken for connector ids.
        if (descriptor.interpretation() == ERevisionInterpretationFactory.CONNECTOR) {
            return descriptor.parameter();
        }
        return Optional.empty();
    }

    /**
     * Creates a (fully initialized) revision interpretation instance.
     *
     * @param descriptorParameter the parameter of the descriptor for this timestamp interpretation (e.g., a date
     *                            format or a repository ID).
     * @param revisionInterpretationContext Provides services and configuration used to interpret revisions into artifact
     *                                 store commits.
     */
    protected abstract IRevisionInterpretation createFromParameter(String descriptorParameter,
            RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException;

    /**
     * Both a missing account and a storage failure surface as RepositoryException, so callers
     * handle a single exception type.
     */
    private static ExternalAccount resolveCredentials(String id, IExternalAccountProvider externalAccountProvider)
            throws RepositoryException {
        try {
            var credentials = externalAccountProvider.getExternalAccount(id);
            if (credentials == null) {
                throw new RepositoryException("Credentials with id " + id + " not found!");
            }
            return credentials;
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Build a {@link SvnRevisionInterpretation.PersistentCacheBinding} from a revisionInterpretationContext, or return
     * {@code null} if any of the required inputs are missing.
     */
    private static SvnRevisionInterpretation.@Nullable PersistentCacheBinding buildCacheBinding(
            RevisionInterpretationContext context) {
        // A cache binding needs both values; with either missing, the SVN interpretation runs
        // without a persistent cache.
        if (context.foreignRepositoryIdentifier() == null || context.artifactStoreCommitResolutionCacheIndex() == null) {
            return null;
        }
        return new SvnRevisionInterpretation.PersistentCacheBinding(context.foreignRepositoryIdentifier(),
                context.artifactStoreCommitResolutionCacheIndex());
    }

    private record RevisionInterpretationDescriptor(ERevisionInterpretationFactory interpretation,
                                                    Optional<String> parameter) {

        private static RevisionInterpretationDescriptor fromString(String rawDescriptor) throws RepositoryException {
            // The limit of 2 keeps every colon after the first inside the parameter, e.g.
            // "date:yyyy:MM" gives kind "date" and parameter "yyyy:MM".
            String[] parts = rawDescriptor.split(":", 2);
            ERevisionInterpretationFactory interpretation = determineInterpretation(parts[0]);
            if (!interpretation.isParameterOptional && parts.length < 2) {
                throw new RepositoryException("Invalid timestamp interpretation '%s': missing colon!".formatted(rawDescriptor));
            }
            return new RevisionInterpretationDescriptor(interpretation,
                    parts.length == 2 ? Optional.of(parts[1]) : Optional.empty());
        }

        private static ERevisionInterpretationFactory determineInterpretation(String interpretationName) throws RepositoryException {
            // Kind names match case-insensitively, so "GIT", "git" and "Git" are equivalent.
            ERevisionInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ERevisionInterpretationFactory.class, interpretationName);
            if (factory == null) {
                throw new RepositoryException("Unknown timestamp interpretation: '%s'".formatted(interpretationName));
            }
            return factory;
        }
    }
}
