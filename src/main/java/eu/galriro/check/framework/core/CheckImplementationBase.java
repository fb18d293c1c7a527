package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Base class of all checks (classes annotated with {@link Check}). A check is initialized once
 * with its options set and is then executed for each file its context is set to.
 */
public abstract class CheckImplementationBase {

	/** The context of the file the check currently runs on. */
	protected ICheckContext context;

	/**
	 * Prepares the check after its options were set, before it runs on any file. Checks override
	 * this to compile patterns or parse option values; by default there is nothing to prepare.
	 */
	public void initialize() throws CheckException {
		// Nothing to prepare for checks that do not override this.
	}

	/** Runs the check on the file of the {@link #context}. */
	public abstract void execute() throws CheckException;

	/** Returns the code view the check reads tokens and entities in. */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/** Starts a finding with the given message at the given location. */
	protected CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		return context.buildFinding(message, location);
	}

	/**
	 * Starts a finding with the given message at the given location or, if there is none, for the
	 * whole file.
	 */
	protected CheckFindingBuilderBase buildFinding(String message, Optional<? extends ElementLocation> location) {
		return context.buildFinding(message, location.isPresent() ? location.get()
				: new ElementLocation(context.getUniformPath()));
	}

	/** Returns a builder for locations in the current file. */
	protected LocationBuilderBase buildLocation() {
		return context.buildLocation();
	}

	/**
	 * Returns the options of the check that are not declared as {@code CheckOption} fields, for the
	 * check with the given readable name. By default there are none.
	 */
	public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
		return List.of();
	}
}
