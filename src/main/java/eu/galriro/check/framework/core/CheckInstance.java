package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;

/** An instantiated check together with its {@link CheckInfo}. */
public class CheckInstance {

	private final CheckInfo checkInfo;
	private final CheckImplementationBase checkImplementation;

	/** Creates the instance for the given info and check object. */
	public CheckInstance(CheckInfo checkInfo, CheckImplementationBase checkImplementation) {
		this.checkInfo = checkInfo;
		this.checkImplementation = checkImplementation;
	}

	/** Returns the info of the check. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/** Returns the check object. */
	public CheckImplementationBase getCheckImplementation() {
		return checkImplementation;
	}

	/**
	 * Sets the option of the given name to the given value.
	 *
	 * @throws IllegalArgumentException
	 *             if the check has no option of that name or the value has the wrong type.
	 */
	@SuppressWarnings("unchecked")
	public void setOption(String name, Object value) {
		ICheckOption<Object> option = (ICheckOption<Object>) checkInfo.getOptions().get(name);
		if (option == null) {
			throw new IllegalArgumentException("Check " + checkInfo.getId() + " has no option " + name);
		}
		if (value != null && !option.getType().isInstance(value)) {
			throw new IllegalArgumentException("Value " + value + " of option " + name + " of check "
					+ checkInfo.getId() + " is no " + option.getType().getName());
		}
		option.setOption(checkImplementation, value);
	}

	/** Initializes the check (after its options were set). */
	public void initialize() throws CheckException {
		checkImplementation.initialize();
	}

	/** Initializes the check and sets the context it runs in. */
	public void initializeAndSetContext(ICheckContext context) throws CheckException {
		checkImplementation.context = context;
		checkImplementation.initialize();
	}

	/** Runs the check on the file its context is set to. */
	public void execute() throws CheckException {
		checkImplementation.execute();
	}
}
