/*
 * Builds LLM completers from the server options whose IDs carry the AI engine prefix, and answers
 * listing and completion calls from that set. A refresh runs once at construction and again on
 * each options-changed or backup-import-finished message. Each refresh builds a fresh list and
 * map, then swaps them in under both locks. Completers report usage into a shared in-memory map,
 * and a daemon timer drains that map into the usage index every five seconds.
 */
package com.melnevo.core.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Default implementation of {@link IAiEngineProvider}. */
public class DefaultAiEngineProvider implements IAiEngineProvider {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Five seconds is 5000 ms, used as both the first delay and the repeat period of the timer.
	 */
	private static final long USAGE_PERSIST_PERIOD_MILLIS = Duration.ofSeconds(5).toMillis();
	private final ServerOptionIndex serverOptionIndex;
	private final AiEngineUsageIndex usageIndex;
	private final List<AiEngineDescription> availableAiEngines = new ArrayList<>();
	private final Map<String, ILlmCompleter> completerByName = new HashMap<>();
	/**
	 * Holds pending counts keyed as internal name, a dot, then statistic name. Completer callbacks
	 * and the timer thread both touch it, so every access synchronizes on the map itself.
	 */
	private final Map<String, Long> usage = new HashMap<>();

	/** Default constructor. */
	public DefaultAiEngineProvider(ServerOptionIndex serverOptionIndex, AiEngineUsageIndex usageIndex,
			IMessageBroker messageBroker) {
		this.serverOptionIndex = serverOptionIndex;
		this.usageIndex = usageIndex;

		// Runs before the listeners are registered, so the provider holds the current engines as
		// soon as construction ends.
		refresh();

		// Schedule task to persist usage statistics
		Timer timer = new Timer("LLM Usage Sync Timer", true);
		// The timer thread is a daemon, so it does not keep the JVM alive.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				persistUsageStatistics();
			}
		}, USAGE_PERSIST_PERIOD_MILLIS, USAGE_PERSIST_PERIOD_MILLIS);

		// Register listeners to trigger refresh on option change or backup import.
		messageBroker.registerListener(OPTIONS_CHANGED_CHANNEL, _unused -> refresh());
		messageBroker.registerListener("backup-import-finished", _unused -> refresh());
	}

	private void persistUsageStatistics() {
		PairList<String, Long> valuesToPersist;
		synchronized (usage) {
			if (usage.isEmpty()) {
				return;
			}

			// The counts are copied and cleared while the lock is held, and the storage write
			// happens after release. This way, completers reporting usage are not blocked while
			// the write is in progress.
			valuesToPersist = new PairList<>(usage);
			usage.clear();
		}

		try {
			usageIndex.updateUsages(valuesToPersist);
		} catch (StorageException e) {
			LOGGER.error("Failed to persist LLM usage statistics: " + e.getMessage(), e);
		}
	}

	private void refresh() {
		try {
			// Server option IDs carry a "server:" scope before the AI engine prefix, e.g.
			// "server:ai-engine." followed by the engine's own part.
			PairList<String, IOption> options = serverOptionIndex.getOptionsStartingWith(
					"server:" + AiEngineProviderOptionBase.OPTION_ID_PREFIX);
			updateAiProvidersFromOptions(options);
		} catch (StorageException e) {
			LOGGER.error("Failed to read options during AI engine provider refresh: " + e.getMessage(), e);
		}

	}

	private void updateAiProvidersFromOptions(PairList<String, IOption> options) {
		List<AiEngineDescription> aiEngineDescriptions = new ArrayList<>();
		Map<String, ILlmCompleter> completers = new HashMap<>();

		for (IOption option : options.extractSecondList()) {
			if (option instanceof AiEngineProviderOptionBase aiEngineProviderOption) {
				registerAiEngine(aiEngineProviderOption, aiEngineDescriptions, completers);
			} else {
				LOGGER.error("Obtained an option that is not a " + AiEngineProviderOptionBase.class.getSimpleName()
						+ " but a " + option.getClass() + " during AI engine provider refresh!");
			}
		}

		// Sorting here fixes the order that listAvailableAiEngines returns.
		aiEngineDescriptions.sort(Comparator.comparing(AiEngineDescription::displayName));

		storeLlmProviderInformation(aiEngineDescriptions, completers);
	}

	private void registerAiEngine(AiEngineProviderOptionBase aiEngineProviderOption,
			List<AiEngineDescription> aiEngineDescriptions, Map<String, ILlmCompleter> completers) {
		try {
			String internalAiEngineName = aiEngineProviderOption.getInternalName();
			// The callback captures the internal name, so a statistic "tokens" of 100 from engine
			// "x" is added to key "x.tokens".
			Optional<ILlmCompleter> completer = aiEngineProviderOption.createCompleter((name, addedUsage) -> {
				synchronized (usage) {
					usage.merge(internalAiEngineName + "." + name, addedUsage, Long::sum);
				}
			});
			// An empty optional leaves the engine out of both the list and the map, so it can be
			// neither listed nor completed.
			if (completer.isPresent()) {
				aiEngineDescriptions.add(
						new AiEngineDescription(internalAiEngineName, aiEngineProviderOption.getDisplayName()));
				completers.put(aiEngineProviderOption.getInternalName(), completer.get());

			}
		} catch (ServiceCallException e) {
			// A failure drops only this engine, and the other options are still registered.
			LOGGER.error("Could not instantiate completer from AI engine option "
					+ aiEngineProviderOption.getInternalName() + ": " + e.getMessage(), e);
		}
	}

	private void storeLlmProviderInformation(List<AiEngineDescription> aiEngineDescriptions,
			Map<String, ILlmCompleter> completers) {
		// The lock order is list first, then map, and any other code taking both must follow it.
		// Because each reader takes only one of the two locks, a reader sees either the old
		// contents or the new contents of its collection, never a half-filled one.
		synchronized (availableAiEngines) {
			synchronized (completerByName) {
				availableAiEngines.clear();
				availableAiEngines.addAll(aiEngineDescriptions);

				completerByName.clear();
				completerByName.putAll(completers);
			}
		}
	}

	@Override
	public List<AiEngineDescription> listAvailableAiEngines() {
		synchronized (availableAiEngines) {
			// Returns a copy, so callers can iterate while a refresh replaces the contents.
			return new ArrayList<>(availableAiEngines);
		}
	}

	@Override
	public String complete(String internalAiEngineName, String prompt) throws ServiceCallException {
		ILlmCompleter completer;
		synchronized (completerByName) {
			completer = completerByName.get(internalAiEngineName);
		}
		// A name that is unknown, or that was dropped by the last refresh, ends here.
		if (completer == null) {
			throw new ServiceCallException("No LLM completer found for internal name " + internalAiEngineName);
		}
		// The call runs outside the lock, so a slow completion does not block a refresh, and a
		// refresh does not disturb a call already in progress.
		return completer.complete(prompt);
	}
}
