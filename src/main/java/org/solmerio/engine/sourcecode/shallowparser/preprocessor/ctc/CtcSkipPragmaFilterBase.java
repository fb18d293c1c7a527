package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ExclusionCounter;

/**
 * Base class of the filters for code that CTC++ skip pragmas exclude from coverage measurement: the code between
 * {@code #pragma CTC SKIP} and {@code #pragma CTC ENDSKIP}. The filter is a predicate to be passed to a pre-order
 * traversal of the shallow entities (e.g.
 * {@link eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils#selectEntities}); it selects
 * the entities that lie in a skipped region and hands them to {@link #handleSkippedEntity(ShallowEntity)}.
 */
public abstract class CtcSkipPragmaFilterBase implements Predicate<ShallowEntity> {

	/** Matches the CTC++ skip pragma (case-insensitive). */
	private static final Pattern SKIP_PRAGMA = Pattern.compile("#\\s*pragma\\s+ctc\\s+skip\\b");

	/** Matches the CTC++ end skip pragma (case-insensitive). */
	private static final Pattern END_SKIP_PRAGMA = Pattern.compile("#\\s*pragma\\s+ctc\\s+endskip\\b");

	/** Counts the open skip regions. */
	private final ExclusionCounter exclusionCounter = new ExclusionCounter();

	@Override
	public boolean test(ShallowEntity entity) {
		if (isPragma(entity, SKIP_PRAGMA)) {
			exclusionCounter.signalExclusionStart();
			return false;
		}
		if (isPragma(entity, END_SKIP_PRAGMA)) {
			exclusionCounter.signalExclusionEnd();
			return false;
		}
		if (!exclusionCounter.isExclusionActive()) {
			return false;
		}
		handleSkippedEntity(entity);
		return true;
	}

	/** Returns whether the entity is a pragma directive matching the given pattern. */
	private static boolean isPragma(ShallowEntity entity, Pattern pattern) {
		if (entity.getType() != EShallowEntityType.META || entity.includedTokens().isEmpty()) {
			return false;
		}
		String text = entity.includedTokens().getFirst().getText().toLowerCase(Locale.ROOT);
		return pattern.matcher(text).lookingAt();
	}

	/** Called for each entity (visited in pre-order) that lies in a skipped region. */
	protected abstract void handleSkippedEntity(ShallowEntity entity);
}
