package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Singleton registry of configuration hooks that can be called for creating project configurations.
 */
public final class ProjectConfigurationHooks {

	@FunctionalInterface
	public interface IConfigurator {
		/**
		 * Called when a project configuration is to be created.
		 *
		 * @param proxy           The proxy that initially holds the project configuration to be created.
		 * @param context         The context of the configuration initialization.
		 * @param validateProject Whether the project should be validated.
		 */
		void configure(ProjectCreationProxy proxy, ConfigurationInitializationContext context, boolean validateProject)
				throws ProjectConfigurationException;
	}

	/** Singleton access. */
	public static ProjectConfigurationHooks getInstance() {
		return Instance.getInstance();
	}

	/**
	 * Keyed by UUID, so registering again with the same id replaces the earlier configurator.
	 */
	private final Map<UUID, IConfigurator> configurators = new HashMap<>();

	/**
	 * Registers a new configurator that is called whenever a project configuration is created.
	 */
	public synchronized void registerConfigurator(UUID id, IConfigurator configurator) {
		configurators.put(id, configurator);
	}

	/**
	 * Applies all registered configurators to the given proxy.
	 */
	public void configure(ProjectCreationProxy proxy, ConfigurationInitializationContext context,
			boolean validateProject) throws ProjectConfigurationException {
		// Every configurator is run even if an earlier one fails; its exceptions are added as
		// suppressed ones, not stopping the loop.
		List<RunnableWithException<ProjectConfigurationException>> runnables = new ArrayList<>();

		// Reads the map without the lock that guards registration.
		for (IConfigurator entry : configurators.values()) {
			runnables.add(() -> entry.configure(proxy, context, validateProject));
		}
		ExceptionUtils.runAllAndAddAsSuppressed(ProjectConfigurationException.class,
				runnables.toArray(new RunnableWithException[0]));
	}

	@VisibleForTesting
	ProjectConfigurationHooks() {
		// Only visible for testing -> use singleton access for production code
	}

	/**
	 * Use initialization-on-demand holder idiom to keep singleton creation
	 * synchronized without the need for synchronizing the getInstance() method
	 * itself.
	 */
	private enum Instance {
		/**
		 * Created when the enum class is first used, which the JVM runs only once.
		 */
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
