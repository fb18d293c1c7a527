package com.melnevo.core.option;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A task that a server option schedules: it runs in the process of the server (not as a job of a worker) each time
 * the schedule of the option matches. Subclasses need a public constructor without parameters; instances are created
 * for each run through {@link #createInstance(Class, String, IndexLayer)}.
 */
public abstract class OptionScheduledRunnable implements Runnable {

	/** Name of the option that scheduled this run. */
	private String optionName;

	/** The index layer the run works on. */
	private IndexLayer indexLayer;

	/**
	 * Creates an instance of the given runnable class for a run scheduled by the option with the given name.
	 *
	 * @throws ReflectiveOperationException if the class has no accessible constructor without parameters or the
	 *                                      constructor fails.
	 */
	public static OptionScheduledRunnable createInstance(Class<? extends OptionScheduledRunnable> runnableClass,
			String optionName, IndexLayer indexLayer) throws ReflectiveOperationException {
		OptionScheduledRunnable runnable = runnableClass.getDeclaredConstructor().newInstance();
		runnable.optionName = optionName;
		runnable.indexLayer = indexLayer;
		return runnable;
	}

	/** Returns the index layer the run works on. */
	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the server option that scheduled this run. Fails by assertion if no such option exists. */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		return IOption.getServerOptionForName(optionClass, optionName, indexLayer)
				.orElseGet(() -> CCSMAssert.fail("Triggering option not found!"));
	}

	@Override
	public String toString() {
		return getClass().getName() + " (scheduled by option " + optionName + ")";
	}
}
