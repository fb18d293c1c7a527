package eu.galriro.check.framework.core;

import com.melnevo.wia.MelnevoIssue;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.uniformpath.UniformPath;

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

	/**
	 * Returns the variables visible at each entity of the current file in the given view, as
	 * tracked by the type tracker of the file's language.
	 *
	 * @throws CheckException
	 *             if the file cannot be parsed or its language has no type tracker.
	 */
	ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException;

	/**
	 * Returns the work item (issue, spec item, manual test case) the current file stands for, if
	 * the file is a work item of the given class.
	 *
	 * @throws CheckException
	 *             if the work item cannot be loaded.
	 */
	<T extends MelnevoIssue> Optional<T> getWorkItem(Class<T> workItemClass) throws CheckException;

	/**
	 * Returns the work item with the given uniform path (e.g. an item linked from the current one),
	 * or an empty optional if there is none.
	 *
	 * @throws CheckException
	 *             if the work item cannot be loaded.
	 */
	Optional<MelnevoIssue> getWorkItem(UniformPath uniformPath) throws CheckException;

	/**
	 * Returns the clang translation unit of the current file (C, C++), parsed on first request and
	 * again if a check closed it.
	 *
	 * @throws IllegalStateException
	 *             if clang cannot parse the file.
	 */
	ClangTranslationUnitWrapper getClangTranslationUnitWrapper();
}
