/*
 * Picks chat, streaming chat and embedding models by reading AI engine provider options stored
 * under the "server:ai-engine." prefix and routing each request through the "server:ai.routing"
 * option. refresh() rebuilds two display-name-to-option maps and swaps in the routing option under
 * refreshLock. init runs it once, then again whenever the message broker signals
 * "ai-options-changed" or "backup-import-finished". Lookups resolve a name and its option under
 * that lock, then build the model outside it. A separate usage map, guarded by its own monitor, is
 * flushed to usageIndex by a daemon timer and once more on destroy.
 */
package com.melnevo.core.ai;

import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.ai.options.ModelRoutingOption;
import com.melnevo.core.ai.routing.AiModelRouting;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Default implementation that reads engine configurations from the server options.
 */
@NullMarked
@ApplicationScoped
public class DefaultAiModelProvider implements IAiModelProvider {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used both as the first delay and as the period of the usage flush.
	 */
	private static final long USAGE_PERSIST_PERIOD_MILLIS = Duration.ofSeconds(5).toMillis();
	/**
	 * Separates the display prefix from the provider's own model name;
	 * findSimpleModelNameAndOption drops everything up to it before creating a model.
	 */
	private static final String PROVIDER_SEPARATOR = "::";

	@Inject
	private ServerOptionIndex serverOptionIndex;
	@Inject
	private AiEngineUsageIndex usageIndex;
	@Inject
	private IMessageBroker messageBroker;
	@Inject
	private OidcTokenManager oidcTokenManager;

	/**
	 * Keys are display names of the form "<type> <last option name part>::<model>"; a model listed
	 * by several options keeps only the first option registered for it.
	 */
	private final Map<String, AiEngineProviderOptionBase> chatModelNameToOption = new HashMap<>();
	private final Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption = new HashMap<>();
	/**
	 * Replaced as a whole on each successful refresh; any option that is not a ModelRoutingOption
	 * gives this default.
	 */
	private ModelRoutingOption routingOption = new ModelRoutingOption();

	/**
	 * Guarded by synchronizing on the map itself, not by refreshLock.
	 */
	private final Map<String, Long> usage = new HashMap<>();
	/**
	 * Daemon thread, so the timer does not keep the JVM alive.
	 */
	private final Timer usageSyncTimer = new Timer("LLM Usage Sync Timer", true);

	/**
	 * Lock for synchronizing access to mutable state fields: {@link #chatModelNameToOption}, {@link
	 * #embeddingsModelNameToOption} and {@link #routingOption}. All reads and writes of these fields must be guarded
	 * by this lock.
	 */
	private final Object refreshLock = new Object();

	@PostConstruct
	/* package */ void init() {
		refresh();

		// First run comes one period after init and repeats at that interval.
		usageSyncTimer.schedule(new TimerTask() {
							   @Override
							   public void run() {
								   DefaultAiModelProvider.this.persistUsageStatistics();
							   }
						   }, USAGE_PERSIST_PERIOD_MILLIS, USAGE_PERSIST_PERIOD_MILLIS
		);

		// The message payload is ignored; both events simply re-read all options.
		messageBroker.registerListener("ai-options-changed", s -> refresh());
		messageBroker.registerListener("backup-import-finished", s -> refresh());
	}

	@PreDestroy
	/* package */ void destroy() {
		// Cancelling first stops further periodic flushes, so the final call writes what remains.
		usageSyncTimer.cancel();
		persistUsageStatistics();
	}

	private void persistUsageStatistics() {
		PairList<String, Long> valuesToPersist;

		// Copies and clears under the lock so the storage write runs without holding it.
		synchronized (usage) {
			if (usage.isEmpty()) {
				return;
			}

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
			// The options are read outside of the synchronized block, so that model lookups are not blocked while
			// reading.
			PairList<String, IOption> options = readAiEngineProviderOptions(serverOptionIndex);
			// Read before the lock as well, together with the provider options.
			ModelRoutingOption newRoutingOption = getRoutingOption();

			// Both swaps happen under one lock, so a lookup never sees the maps from one refresh
			// with the routing from another.
			synchronized (refreshLock) {
				updateAiProvidersFromOptions(options);
				routingOption = newRoutingOption;
			}
		} catch (StorageException e) {
			// On a read failure the previous maps and routing stay in place.
			LOGGER.error("Failed to read options during AI engine provider refresh.", e);
		}
	}

	private ModelRoutingOption getRoutingOption() throws StorageException {
		IOption option = serverOptionIndex.getOption("server:ai.routing");
		// A missing option (null) fails the instanceof check and also falls back to the default.
		if (option instanceof ModelRoutingOption modelRoutingOption) {
			return modelRoutingOption;
		}
		return new ModelRoutingOption();
	}

	private void updateAiProvidersFromOptions(PairList<String, IOption> options) {
		Map<String, AiEngineProviderOptionBase> collectedChatModelNameToOption = new HashMap<>();
		Map<String, AiEngineProviderOptionBase> collectedEmbeddingsModelNameToOption = new HashMap<>();

		registerAiEngineProviderOptions(options, collectedChatModelNameToOption, collectedEmbeddingsModelNameToOption);

		// The maps are final fields, so their contents are replaced in place from the fully
		// collected copies.
		chatModelNameToOption.clear();
		chatModelNameToOption.putAll(collectedChatModelNameToOption);
		embeddingsModelNameToOption.clear();
		embeddingsModelNameToOption.putAll(collectedEmbeddingsModelNameToOption);
	}

	private void registerAiEngineProviderOptions(PairList<String, IOption> options,
												 Map<String, AiEngineProviderOptionBase> chatModelNameToOption,
												 Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption
	) {
		for (Pair<String, IOption> optionNameAndOption : options) {
			IOption option = optionNameAndOption.getSecond();
			if (option instanceof AiEngineProviderOptionBase aiEngineProviderOption) {
				registerAiEngineProviderOption(optionNameAndOption.getFirst(), aiEngineProviderOption, chatModelNameToOption,
						embeddingsModelNameToOption
				);
			} else {
				// Such options are logged and skipped; they contribute no models.
				LOGGER.error("Obtained an option that is not a {} but a {} during AI engine provider refresh!",
						AiEngineProviderOptionBase.class.getSimpleName(), option.getClass()
				);
			}
		}
	}

	private static PairList<String, IOption> readAiEngineProviderOptions(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return serverOptionIndex.getOptionsStartingWith("server:ai-engine.");
	}

	private void registerAiEngineProviderOption(String optionName, AiEngineProviderOptionBase aiEngineProviderOption,
												Map<String, AiEngineProviderOptionBase> chatModelNameToOption,
												Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption
	) {
		// Example: option name "server:ai-engine.x/abc" of a class FooEngineProviderOption gives
		// the prefix "Foo abc::", so model "m1" is keyed "Foo abc::m1".
		String[] nameParts = optionName.split("/");

		// Prefix consists of the provider type, the last part of the option name and the separator
		String optionNamePrefix =
				aiEngineProviderOption.getClass().getSimpleName()
						.replace("EngineProviderOption", "") +
						" " + nameParts[nameParts.length - 1] + PROVIDER_SEPARATOR;

		// Set before the listing calls below, which run on the same option instance.
		if (aiEngineProviderOption instanceof IOidcAuthenticationAware oidcAware) {
			oidcAware.setOidcTokenManager(oidcTokenManager);
		}

		try {
			for (String chatModel : aiEngineProviderOption.listAvailableChatModels()) {
				// putIfAbsent keeps the option met first in the options list when two produce the
				// same display name.
				chatModelNameToOption.putIfAbsent(optionNamePrefix + chatModel, aiEngineProviderOption);
			}
			for (String embeddingModel : aiEngineProviderOption.listAvailableEmbeddingModels()) {
				embeddingsModelNameToOption.putIfAbsent(optionNamePrefix + embeddingModel, aiEngineProviderOption);
			}
		} catch (LangChain4jException e) {
			// Models already added before the exception stay registered; the remaining ones of
			// this option are skipped.
			LOGGER.warn("Could not list models for AI engine provider option '{}'; skipping it.", optionName, e);
		}
	}

	@Override
	public Optional<ChatModel> getChatModel(ChatModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		Optional<Pair<String, AiEngineProviderOptionBase>> modelNameAndOption =
				findSimpleModelNameAndOption(parameters, routing -> routing.chatModelRouting, chatModelNameToOption);

		if (modelNameAndOption.isEmpty()) {
			return Optional.empty();
		}

		// The model is created outside refreshLock, using the name without its display prefix.
		return Optional.of(modelNameAndOption.get().getSecond().createChatModel(modelNameAndOption.get().getFirst(), parameters));
	}

	@Override
	public Optional<StreamingChatModel> getStreamingChatModel(ChatModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		Optional<Pair<String, AiEngineProviderOptionBase>> modelNameAndOption =
				findSimpleModelNameAndOption(parameters, routing -> routing.chatModelRouting, chatModelNameToOption);

		if (modelNameAndOption.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(
				modelNameAndOption.get().getSecond().createStreamingChatModel(modelNameAndOption.get().getFirst(), parameters));
	}

	@Override
	public Optional<EmbeddingModel> getEmbeddingModel(EmbeddingModelParameters parameters) {
		Optional<Pair<String, AiEngineProviderOptionBase>> modelNameAndOption =
				findSimpleModelNameAndOption(parameters, routing -> routing.embeddingModelRouting, embeddingsModelNameToOption);

		// Unlike the chat variants, no checked exceptions are declared here.
		return modelNameAndOption.map(pair -> pair.getSecond().createEmbeddingModel(pair.getFirst(), parameters));
	}

	private Optional<Pair<String, AiEngineProviderOptionBase>> findSimpleModelNameAndOption(ModelParametersBase parameters,
			Function<ModelRoutingOption, AiModelRouting> modelRoutingSelector,
			Map<String, AiEngineProviderOptionBase> modelNameToOption
	) {
		synchronized (refreshLock) {
			AiModelRouting modelRouting = modelRoutingSelector.apply(routingOption);
			// The routing only sees which display names are currently registered.
			Optional<String> modelName = modelRouting.evaluate(parameters, modelNameToOption.keySet()::contains);
			if (modelName.isEmpty()) {
				return Optional.empty();
			}

			AiEngineProviderOptionBase option = modelNameToOption.get(modelName.get());
			// Checked again because the routing result is returned as a name, not as an option.
			if (option == null) {
				return Optional.empty();
			}

			// Example: "Foo abc::m1" becomes "m1", the name the provider option expects.
			String simpleModelName = StringUtils.getLastPart(modelName.get(), PROVIDER_SEPARATOR);
			return Optional.of(Pair.createPair(simpleModelName, option));
		}
	}

	@Override
	public List<String> listChatModelNames() {
		synchronized (refreshLock) {
			// Returns a new sorted list, so callers never hold a view of the locked map.
			return sortedNames(chatModelNameToOption);
		}
	}

	@Override
	public List<String> listEmbeddingModelNames() {
		synchronized (refreshLock) {
			return sortedNames(embeddingsModelNameToOption);
		}
	}

	@Override
	public AiModelNames listModelNames(@Nullable IStorageInfo storageInfo) throws StorageException {
		// Without storage info or a global storage system, the cached maps of the current server
		// are used.
		GlobalStorageSystem globalStorageSystem = null;
		if (storageInfo != null) {
			globalStorageSystem = storageInfo.getGlobalStorageSystem();
		}

		if (globalStorageSystem == null) {
			return new AiModelNames(listChatModelNames(), listEmbeddingModelNames());
		}

		// Local maps only, so listing another storage's models leaves this provider's fields
		// untouched.
		Map<String, AiEngineProviderOptionBase> chatModelNameToOption = new HashMap<>();
		Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption = new HashMap<>();

		PairList<String, IOption> options =
				readAiEngineProviderOptions(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// This also sets the token manager on the options read from that storage.
		registerAiEngineProviderOptions(options, chatModelNameToOption, embeddingsModelNameToOption);

		return new AiModelNames(
				sortedNames(chatModelNameToOption), sortedNames(embeddingsModelNameToOption)
		);
	}

	/**
	 * Sorted in natural string order, which groups names by their display prefix.
	 */
	private static List<String> sortedNames(Map<String, AiEngineProviderOptionBase> modelNameToOption) {
		return modelNameToOption.keySet().stream().sorted().toList();
	}

}
