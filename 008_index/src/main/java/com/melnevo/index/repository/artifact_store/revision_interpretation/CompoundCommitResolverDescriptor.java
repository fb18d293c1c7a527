/*
 * Holds an ordered list of (extraction pattern, interpretation descriptor) string pairs, read by
 * Jackson under "patterns-and-interpretations", and turns it into a CompoundCommitResolver.
 * compile builds one ItemPathBasedCommitResolver per pair, in list order, from a
 * PatternBasedItemPathExtractor and an interpretation made by ERevisionInterpretationFactory.
 * validate checks the configuration ahead of use: each pattern needs a capturing group, each
 * non-referencing interpretation must be constructible, and at most one pair may reference another
 * connector. validateRevision compiles a short-lived resolver to test a single revision.
 */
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

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public final class CompoundCommitResolverDescriptor {

	private static final String EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME = "patterns-and-interpretations";

	/**
	 * Pair order is resolver priority in the compiled CompoundCommitResolver.
	 */
	@JsonProperty(EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME)
	private final PairList<String, String> extractionPatternsAndInterpretations;

	/**
	 * Used by Jackson. An empty list fails Preconditions.checkArgument with
	 * IllegalArgumentException during deserialization.
	 */
	@JsonCreator
	private CompoundCommitResolverDescriptor(
			@JsonProperty(EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME)
			PairList<String, String> extractionPatternsAndInterpretations
	) {
		Preconditions.checkArgument(!extractionPatternsAndInterpretations.isEmpty(), "At least one extraction " +
				"pattern and interpretation must be provided.");
		this.extractionPatternsAndInterpretations = extractionPatternsAndInterpretations;
	}

	/**
	 * The first pair is a separate parameter, so instances built this way always hold at least one
	 * pair.
	 */
	@SafeVarargs
	public CompoundCommitResolverDescriptor(
			Pair<String, String> extractionPatternAndInterpretation,
			Pair<String, String>... extractionPatternsAndInterpretations
	) {
		this.extractionPatternsAndInterpretations =
				PairList.fromPairs(extractionPatternAndInterpretation, extractionPatternsAndInterpretations);
	}

	/**
	 * Checks if any of the configured extractions points to another connector.
	 * If so, the connector ID of the first referenced connector is returned, otherwise an empty optional is returned.
	 *
	 * @throws IllegalStateException if an interpretation has an invalid configuration value
	 */
	public Optional<String> getReferencedConnectorId() throws IllegalStateException {
		// Scans descriptors in pair order and stops at the first that names a connector. The
		// RepositoryException is rethrown unchecked because the stream lambda cannot throw checked
		// exceptions.
		return extractionPatternsAndInterpretations.getSecondList().stream()
				.map(interpretationDescriptor -> {
					try {
						return ERevisionInterpretationFactory.getReferencedConnectorId(interpretationDescriptor)
								.orElse(null);
					} catch (RepositoryException e) {
						throw new IllegalStateException("Invalid referenced connector ID: " + interpretationDescriptor
								, e);
					}
				})
				.filter(Objects::nonNull)
				.findFirst();
	}

	/**
	 * Each call builds new resolvers and interpretations, and the caller owns and must close the
	 * returned CompoundCommitResolver.
	 */
	public CompoundCommitResolver compile(
			RevisionInterpretationContext revisionInterpretationContext,
			boolean allowExtractionFailures
	) throws RepositoryException {
		ArrayList<IArtifactStoreCommitResolver> resolvers = new ArrayList<>();
		for (Pair<String, String> extractionPatternAndInterpretation : extractionPatternsAndInterpretations) {
			var pattern = PatternBasedItemPathExtractor.create(extractionPatternAndInterpretation.getFirst(), "revision");
			IRevisionInterpretation interpretation = ERevisionInterpretationFactory.createFromDescriptor(
					extractionPatternAndInterpretation.getSecond(), revisionInterpretationContext);
			resolvers.add(new ItemPathBasedCommitResolver(pattern, interpretation));
		}
		return new CompoundCommitResolver(resolvers, allowExtractionFailures);
	}

	public boolean validateRevision(String revision, @Nullable String branchName,
									RevisionInterpretationContext revisionInterpretationContext) {
		// Compiles with allowExtractionFailures set to true, so failures of the resolvers are
		// logged rather than thrown. Try-with-resources closes every compiled resolver afterwards.
		// Any RepositoryException from compile, resolveCommit or close makes the method return
		// false.
		try (CompoundCommitResolver resolver = compile(revisionInterpretationContext, true)) {
			return resolver.resolveCommit(revision, branchName).hasCommit();
		} catch (RepositoryException ignored) {
		}

		return false;
	}

	public void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		if (extractionPatternsAndInterpretations.isEmpty()) {
			throw new ConnectorValidationException("No extraction patterns were provided.");
		}

		// The checks run in this order, and the first failing one throws, so later checks are
		// skipped.
		validatePatterns(extractionPatternsAndInterpretations.getFirstList());
		validateInterpretations(extractionPatternsAndInterpretations.getSecondList(), context);
		validateReferencedConnectorId();
	}

	private static void validatePatterns(List<String> patterns) throws ConnectorValidationException {
		CollectionValidationUtils.validateCollection(patterns, pattern -> {
			ConnectorUtils.validateCapturingGroupInRegexPattern(pattern, "Extraction pattern");
		});
	}

	/**
	 * Duplicates count separately. Two pairs referencing connectors "a" and "b" fail with "[a,
	 * b]", and two pairs referencing "a" twice also fail.
	 */
	private void validateReferencedConnectorId() throws ConnectorValidationException {
		List<String> referencedConnectorIds = CollectionValidationUtils.validateAndMap(
				extractionPatternsAndInterpretations.getSecondList(),
				ERevisionInterpretationFactory::getReferencedConnectorId
		).stream().filter(Optional::isPresent).map(Optional::get).toList();

		// Only one referenced connector is supported at the moment when using compound commit trees. Multiple referenced connectors would require additional logic.
		if (referencedConnectorIds.size() > 1) {
			throw new ConnectorValidationException(
					"Configuration references multiple connectors, but at most one connector reference is supported: [%s].".formatted(
							String.join(", ", referencedConnectorIds))
			);
		}
	}

	private static void validateInterpretations(
			List<String> interpretations,
			ConfigurationInitializationContext context
	) throws ConnectorValidationException {
		CollectionValidationUtils.validateCollection(
				interpretations, validateInterpretation(context)
		);
	}

	private static ConsumerWithException<String, Exception> validateInterpretation(
			ConfigurationInitializationContext context
	) {
		// Wraps the check as a ConsumerWithException so validateCollection can apply it to each
		// descriptor with the same context.
		return interpretation -> validateInterpretationWithContext(context, interpretation);
	}

	private static void validateInterpretationWithContext(
			ConfigurationInitializationContext context,
			String interpretation
	) throws ConnectorValidationException {
		try {
			// Descriptors that reference another connector are not built here, and reading the
			// reference is their only check.
			if (ERevisionInterpretationFactory.getReferencedConnectorId(interpretation).isPresent()) {
				return;
			}

			// Built only so that construction can run. It uses an empty map, null values, an
			// EmptyCommitTree supplier and a new RepositoryRevisionIndex.
			RevisionInterpretationContext revisionInterpretationContext = new RevisionInterpretationContext(
					context.getExternalAccountProvider(),
					Collections.emptyMap(), null,
					EmptyCommitTree::new, null,
					new RepositoryRevisionIndex()
			);
			// Constructs the interpretation and closes it at once. Only the construction itself is
			// checked.
			ERevisionInterpretationFactory.createFromDescriptor(interpretation, revisionInterpretationContext).close();

			// The prefix check ignores case, but the 'Y' search covers the whole descriptor
			// string. It runs after construction, so a descriptor that fails to build reports that
			// error instead.
			if (interpretation.toLowerCase().startsWith(ERevisionInterpretationFactory.DATE.name().toLowerCase()) &&
					interpretation.contains("Y")) {
				throw new ConnectorValidationException(
						"Found uppercase 'Y' in date pattern '" + interpretation +
								"', which refers to the week year. You will probably want to use lowercase 'y' instead.");
			}
		} catch (RepositoryException e) {
			// Keeps the RepositoryException as the cause so the factory's message reaches the
			// configuration error.
			throw new ConnectorValidationException(e);
		}
	}

}
