package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

/**
 * A phase that runs on every file of its languages before the checks and extracts values the
 * checks later query for any file (see {@code ICheckContext#accessPhaseResult}).
 */
public interface IGlobalExtractionPhase<T extends IExtractedValue<D>, D extends Serializable> {

	/** Extracts the values of the file the context is set to. */
	List<T> extract(ITokenElementContext fileContext) throws CheckException;

	/** Recreates a value from its stored parts. */
	T createValue(String uniformPath, String value, D additionalInformation);

	/** Whether the values must also be found by their value (inverted index), not only by file. */
	boolean needsAccessByValue();

	/** Returns the languages of the files the phase runs on. */
	EnumSet<ELanguage> getLanguages();

	/** Returns the context parameters the phase needs prepared. */
	EnumSet<ECheckParameter> getRequiredContextParameters();
}
