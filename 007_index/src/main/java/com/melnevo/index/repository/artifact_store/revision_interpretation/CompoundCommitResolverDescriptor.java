package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.committree.EmptyCommitTree;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.PatternBasedItemPathExtractor;
import com.melnevo.index.utils.CollectionValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.jspecify.annotations.NullMarked;

/**
 * Describes how to extract the revision string and how to interpret it to build a {@link CompoundCommitResolver}.
 * Every interaction with this class should consider at least calling
 * {@link #validate(ConfigurationInitializationContext)}.
 */
@NullMarked
public final class CompoundCommitResolverDescriptor {

	private static final String EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME = "patterns-and-interpretations";

	@JsonProperty(EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME)
	private final PairList<String, String> extractionPatternsAndInterpretations;

	@JsonCreator
	private CompoundCommitResolverDescriptor(
			@JsonProperty(EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME) PairList<String, String> extractionPatternsAndInterpretations
	) {
		// Deserialized configurations must carry at least one pair; a violation fails JSON binding
		// with IllegalArgumentException instead of reaching validate().
		Preconditions.checkArgument(!extractionPatternsAndInterpretations.isEmpty(),
				"At least one extraction pattern and interpretation must be provided.");
		this.extractionPatternsAndInterpretations = extractionPatternsAndInterpretations;
	}

	/**
	 * Doesn't validate any of the parameters.
	 */
	@SafeVarargs
	public CompoundCommitResolverDescriptor(Pair<String, String> extractionPatternAndInterpretation,
			Pair<String, String>... extractionPatternsAndInterpretations) {
		// This public constructor skips the emptiness check, but it always receives at least the
		// first pair, so the list is never empty.
		this.extractionPatternsAndInterpretations = PairList.fromPairs(extractionPatternAndInterpretation,
				extractionPatternsAndInterpretations);
	}

	/**
	 * If this descriptor references another connector, returns its ID from the {@code CONNECTOR:ID} string.
	 *
	 * @throws IllegalStateException if there is a {@link RepositoryException} for one of the interpretations within this
	 *                               descriptor.
	 */
	public Optional<String> getReferencedConnectorId() throws IllegalStateException {
		// Returns the first CONNECTOR parameter in list order; validate() rejects configurations
		// naming more than one, so the order only matters for unvalidated instances.
		return extractionPatternsAndInterpretations.getSecondList().stream().map(interpretationDescriptor -> {
			try {
				// orElse(null) together with filter(nonNull) drops interpretations that are not
				// connector references, including a bare "CONNECTOR" with no parameter.
				return ERevisionInterpretationFactory.getReferencedConnectorId(interpretationDescriptor).orElse(null);
			} catch (RepositoryException e) {
				// The lambda cannot throw the checked RepositoryException, so it is wrapped in the
				// IllegalStateException declared on this method.
				throw new IllegalStateException("Invalid referenced connector ID: " + interpretationDescriptor, e);
			}
		}).filter(Objects::nonNull).findFirst();
	}

	/**
	 * Builds one resolver per pair, in list order; the compound resolver receives them in that
	 * same order.
	 */
	public CompoundCommitResolver compile(RevisionInterpretationContext context, boolean allowExtractionFailures)
			throws RepositoryException {
		ArrayList<IArtifactStoreCommitResolver> resolvers = new ArrayList<>();
		for (Pair<String, String> extractionPatternAndInterpretation : extractionPatternsAndInterpretations) {
			PatternBasedItemPathExtractor extractor = PatternBasedItemPathExtractor.create(
					extractionPatternAndInterpretation.getFirst(), "revision");
			IRevisionInterpretation interpretation = ERevisionInterpretationFactory.createFromDescriptor(
					extractionPatternAndInterpretation.getSecond(), context);
			resolvers.add(new ItemPathBasedCommitResolver(extractor, interpretation));
		}
		return new CompoundCommitResolver(resolvers, allowExtractionFailures);
	}

	/**
	 * Validates whether this instance can resolve a revision to a commit.
	 *
	 * @return true if the configuration is valid.
	 */
	public boolean validateRevision(String revision, @Nullable String branchName,
			RevisionInterpretationContext revisionInterpretationContext) {
		// Extraction failures are allowed here, so a pattern that does not match only counts as
		// "not resolved" rather than failing the check; the resolver is always closed.
		try (CompoundCommitResolver compoundCommitResolver = compile(revisionInterpretationContext, true)) {
			return compoundCommitResolver.resolveCommit(revision, branchName).isPresent();
		} catch (RepositoryException e) {
			// Configuration errors surface as false, the same result as a revision that cannot be
			// resolved.
			return false;
		}
	}

	/**
	 * Validates the configuration by ensuring all patterns and interpretations are valid.
	 *
	 * @throws ConnectorValidationException if the configuration is invalid.
	 */
	public void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		// Unreachable for instances built by either constructor, but kept so validate() alone
		// still reports an empty list.
		if (extractionPatternsAndInterpretations.isEmpty()) {
			throw new ConnectorValidationException("No extraction patterns were provided.");
		}
		validatePatterns(extractionPatternsAndInterpretations.extractFirstList());
		validateInterpretations(extractionPatternsAndInterpretations.extractSecondList(), context);
		// Runs after validateInterpretations so that malformed descriptors are reported before the
		// count of connector references is checked.
		validateReferencedConnectorId();
	}

	/**
	 * Validates the given list of extraction patterns.
	 *
	 * @throws ConnectorValidationException if any provided {@code pattern} is not a valid extraction pattern.
	 */
	private static void validatePatterns(List<String> patterns) throws ConnectorValidationException {
		CollectionValidationUtils.validateCollection(patterns,
				pattern -> ConnectorUtils.validateCapturingGroupInRegexPattern(pattern, "Extraction pattern"));
	}

	/**
	 * Validates that at most one connector is referenced in the interpretations.
	 *
	 * @throws ConnectorValidationException if more than one connector reference is present.
	 */
	private void validateReferencedConnectorId() throws ConnectorValidationException {
		// Descriptors without a parameter give an empty Optional and are not counted; e.g.
		// "CONNECTOR" and "CONNECTOR:a" count as one reference, "CONNECTOR:a" and "CONNECTOR:b" as
		// two.
		List<String> referencedConnectorIds = CollectionValidationUtils.validateAndMap(extractionPatternsAndInterpretations.extractSecondList(), ERevisionInterpretationFactory::getReferencedConnectorId).stream().filter(Optional::isPresent).map(Optional::get).toList();
		if (referencedConnectorIds.size() > 1) {
			throw new ConnectorValidationException(
					"Configuration references multiple connectors, but at most one connector reference is supported: [%s]."
							.formatted(String.join(", ", referencedConnectorIds)));
		}
	}

	/**
	 * Validates all provided interpretations.
	 *
	 * @throws ConnectorValidationException if any of the {@code interpretations} is invalid.
	 */
	private static void validateInterpretations(List<String> interpretations,
			ConfigurationInitializationContext context) throws ConnectorValidationException {
		CollectionValidationUtils.validateCollection(interpretations, validateInterpretation(context));
	}

	private static ConsumerWithException<String, Exception> validateInterpretation(
			ConfigurationInitializationContext context) {
		return interpretation -> validateInterpretationWithContext(context, interpretation);
	}

	private static void validateInterpretationWithContext(ConfigurationInitializationContext context,
			String interpretation) throws ConnectorValidationException {
		try {
			// A referenced connector cannot be built from the stub context below, so connector
			// references are checked only by validateReferencedConnectorId.
			if (ERevisionInterpretationFactory.getReferencedConnectorId(interpretation).isPresent()) {
				// skip validation of connector references
				return;
			}
			// Stub context with no foreign connector types, empty commit tree and no cache index;
			// this is enough to construct and close the interpretation as a syntax and credential
			// check.
			RevisionInterpretationContext revisionInterpretationContext = new RevisionInterpretationContext(
					context.getExternalCredentialsProvider(), Collections.emptySet(), null, EmptyCommitTree::new, null,
					new RepositoryRevisionIndex());
			ERevisionInterpretationFactory.createFromDescriptor(interpretation, revisionInterpretationContext).close();
			// Checked only after creation succeeded, so a malformed date pattern gets the parser's
			// error first; the prefix match ignores case, e.g. "date:YYYY-MM-dd" is rejected.
			if (interpretation.toLowerCase().startsWith(ERevisionInterpretationFactory.DATE.name().toLowerCase())
					&& interpretation.contains("Y")) {
				throw new ConnectorValidationException(
						"Found uppercase 'Y' in date pattern '" + interpretation + "', which refers to the week year. " +
								"You will probably want to use lowercase 'y' instead.");
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
