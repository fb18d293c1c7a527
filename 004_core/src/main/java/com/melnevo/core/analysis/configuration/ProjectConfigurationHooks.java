package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jetbrains.annotations.TestOnly;

/**
 * Holds registered configurators which are all invoked when a project is configured.
 */
public final class ProjectConfigurationHooks {

	/**
	 * Function invoked to configure a project via the given {@link ProjectCreationProxy}.
	 */
	@FunctionalInterface
	public interface IConfigurator {

		/**
		 * Configures a project via the given {@link ProjectCreationProxy}.
		 */
		void configure(ProjectCreationProxy proxy, ConfigurationInitializationContext initializationContext,
					   boolean validateProject) throws ProjectConfigurationException;
	}

	public static ProjectConfigurationHooks getInstance() {
		return Instance.getInstance();
	}

	private final Map<UUID, IConfigurator> configurators = new HashMap<>();

	private ProjectConfigurationHooks() {
	}

	/**
	 * Returns an instance separate from the shared singleton, so tests do not see production
	 * registrations.
	 */
	@TestOnly
	public static ProjectConfigurationHooks createInstanceForTesting() {
		return new ProjectConfigurationHooks();
	}

	/**
	 * Registering an existing id replaces the earlier configurator.
	 */
	public synchronized void registerConfigurator(UUID id, IConfigurator configuratorFunction) {
		this.configurators.put(id, configuratorFunction);
	}

	/**
	 * Runs all registered configurators. Exceptions of later configurators are added as suppressed to the first one.
	 */
	public void configure(ProjectCreationProxy proxy, ConfigurationInitializationContext initializationContext,
								 boolean validateProject)
			throws ProjectConfigurationException {
		// Reads the map without synchronisation, so registrations are expected to be complete
		// before configuration starts.
		List<RunnableWithException<ProjectConfigurationException>> runnables = new ArrayList<>();
		// HashMap iteration order is unspecified, so configurators must not depend on running in
		// registration order.
		for (IConfigurator entry : configurators.values()) {
			runnables.add(() -> entry.configure(proxy, initializationContext, validateProject));
		}
		// Every configurator runs even if an earlier one fails; the first exception is thrown with
		// the later ones attached as suppressed.
		ExceptionUtils.runAllAndAddAsSuppressed(ProjectConfigurationException.class,
				runnables.toArray(new RunnableWithException[0]));
	}

	/**
	 * Enum holder gives a lazily and thread-safely created single instance.
	 */
	private enum Instance {
		INSTANCE(new ProjectConfigurationHooks());

		private final ProjectConfigurationHooks instance;

		private static ProjectConfigurationHooks getInstance() {
			return INSTANCE.instance;
		}

		Instance(ProjectConfigurationHooks instance) {
			this.instance = instance;
		}
	}

}
