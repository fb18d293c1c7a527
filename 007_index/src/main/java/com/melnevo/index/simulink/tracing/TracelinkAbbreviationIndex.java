package com.melnevo.index.simulink.tracing;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An index that maps abbreviation tags in tracelinks to their replacement
 * values.
 */
@Index(name = TracelinkAbbreviationIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class TracelinkAbbreviationIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "simulink-tracelink-abbr";

	/**
	 * Store for abbreviation values. The keys are in the form
	 * <code>ModelName/AbbreviationName</code> (e.g. Model1/IO). The value is in
	 * the form <code>ModelName/ReplacementValue</code> (e.g. Model1/IO/MultiOut).
	 * <p>
	 * Both abbreviation-name and replacement value must be model-unique as we
	 * generate this index also for submodels, i.e. file1 in submodel1 may be
	 * replaced using an abbreviation defined in file2 in submodel2. At another
	 * location, file3 in submodel1 may use an abbreviation named the same as the
	 * one used for replacing file1. Thus, the abbreviation itself can be reused
	 * within a model.
	 */
	private final ValueIndex<String> delegate;

	public TracelinkAbbreviationIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/**
	 * Replaces the substring of the tracelink in the form of an
	 * <code>&lt;AbbreviationName&gt;</code> if defined in the given model. Returns
	 * {@link Optional#empty()} if no such abbreviation could be found in the given
	 * model, else returns the tracelink with the tag replaced.
	 */
	public Optional<String> replaceAbbreviation(String tracelink, String modelName, String abbreviation) throws StorageException {
		// Keys are model-scoped, matching the keys written by the synchronizer, so the same
		// abbreviation name in two models resolves separately.
		String abbreviationPath = UniformPathUtils.concatenate(modelName, abbreviation);
		String abbreviationResolved = delegate.getValue(abbreviationPath);
		if (abbreviationResolved == null) {
			return Optional.empty();
		}
		// Replaces every occurrence of the tag, e.g. '<IO>/x' with Model1/IO -> Model1/IO/MultiOut
		// becomes 'Model1/IO/MultiOut/x'. The inserted value already carries the model name.
		return Optional.of(tracelink.replace(generateAbbreviationTag(abbreviation), abbreviationResolved));
	}

	/**
	 * The tag form must match the angle-bracketed first part of CODE_LINK_PATTERN.
	 */
	private static String generateAbbreviationTag(String abbreviation) {
		return "<" + abbreviation + ">";
	}

	/**
	 * Writes all pairs in one call; callers build the full batch first.
	 */
	public void setAbbreviations(PairList<String, String> abbreviationValues) throws StorageException {
		delegate.setValues(abbreviationValues);
	}

	@VisibleForTesting
	List<String> getAllKeys() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Returns the value stored at the given key or null if no such value is
	 * stored in the index.
	 */
	public @Nullable String getAbbreviation(String modelAndAbbreviation) throws StorageException {
		// Expects the key already in ModelName/AbbreviationName form; no concatenation is done
		// here.
		return delegate.getValue(modelAndAbbreviation);
	}

	public void setAbbreviation(String modelAndAbbreviation, String modelAndDestination) throws StorageException {
		delegate.setValue(modelAndAbbreviation, modelAndDestination);
	}
}
