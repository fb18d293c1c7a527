package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * The context a check runs in: the current file (see {@link ITokenElementContext}), the creation
 * of findings and locations, and the results of the global extraction phases.
 */
public interface ICheckContext extends ITokenElementContext {

	/** Starts a finding of the current check with the given message at the given location. */
	CheckFindingBuilderBase buildFinding(String message, ElementLocation location);

	/** Returns a builder for locations in the current file. */
	LocationBuilderBase buildLocation();

	/**
	 * Returns a function that, given a uniform path, returns the values the given phase extracted
	 * from that file.
	 */
	<T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass);

	/**
	 * Returns a function that, given a value, returns the values of the given phase with that value
	 * in any file.
	 */
	<T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass);
}
