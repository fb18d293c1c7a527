package com.melnevo.core.ai;

import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.ai.options.AiPricingOption;
import com.melnevo.core.ai.options.ModelRoutingOption;
import com.melnevo.core.ai.pricing.AiModelPricing;
import com.melnevo.core.ai.routing.AiModelRouting;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.GlobalAiLogIndex;
import com.melnevo.core.log.ai.ProjectAiLogIndex;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.utils.ssl.ClientCertificateFiles;
import com.melnevo.core.utils.ssl.ClientCertificateStore;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Default implementation of an {@link IAiModelProvider} */
@NullMarked
@ApplicationScoped
public class DefaultAiModelProvider implements IAiModelProvider {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separates the engine provider prefix from the model name. */
	private static final String PROVIDER_SEPARATOR = "::";

	/** Access to the server option configured by the user. */
	@Inject
	private ServerOptionIndex serverOptionIndex;

	/** Access to all registered server option interfaces. */
	@Inject
	private ServerOptionRegistry serverOptionRegistry;

	/** Usage log index. */
	@Inject
	private DetailedAiUsageIndex usageIndex;

	/** Index layer. */
	@Inject
	private IndexLayer indexLayer;

	/** Message Broker */
	@Inject
	private IMessageBroker messageBroker;

	/** Access to OIDC token. */
	@Inject
	private OidcTokenManager oidcTokenManager;

	/** Access to client certificates. */
	@Inject
	private ClientCertificateStore clientCertificateStore;

	/** Available chat models and their corresponding {@link AiEngineProviderOptionBase}. */
	private final Map<String, AiEngineProviderOptionBase> chatModelNameToOption = new HashMap<>();

	/** Available embeddings models and their corresponding {@link AiEngineProviderOptionBase}. */
	private final Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption = new HashMap<>();

	/**
	 * Option for routing requests to model names. Defaults to an empty routing which results in the first available
	 * model being used.
	 */
	private ModelRoutingOption routingOption = new ModelRoutingOption();

	/** Pricing, can be overwritten in the server options. */
	private AiModelPricing pricing = new AiModelPricing(List.of());

	/**
	 * Synchronises access to the AI providers to make sure the map is not refreshed while potentially a new option was
	 * just configured.
	 */
	private final Object refreshLock = new Object();

	/** Bean initialization. */
	@PostConstruct
	void init() {
		// Loads the options once at startup, then reloads whenever the options change or a backup
		// import finishes.
		refresh();
		messageBroker.registerListener("ai-options-changed", s -> refresh());
		messageBroker.registerListener("backup-import-finished", s -> refresh());
	}

	/** Must be called to refresh the available AI providers. Assumes a valid index exists! */
	private void refresh() {
		try {
			// Everything is read from storage before the lock is taken, so slow reads do not block
			// model lookups; a storage failure leaves the previous state fully in place.
			Map<String, IOption> options = readAiEngineProviderOptions(serverOptionIndex);
			ModelRoutingOption newRoutingOption = getRoutingOption();
			AiModelPricing newPricing = getPricingOption().modelPricing;

			// Maps, routing and pricing are swapped together under the lock, so lookups never see
			// a mix of old and new configuration.
			synchronized (refreshLock) {
				updateAiProvidersFromOptions(options);
				routingOption = newRoutingOption;
				pricing = newPricing;
				stopWatchingUnusedClientCertificates(options);
			}
		} catch (StorageException e) {
			LOGGER.error("Failed to read options during AI engine provider refresh.", e);
		}
	}

	/** Extracts the routing option */
	private ModelRoutingOption getRoutingOption() throws StorageException {
		// A missing routing option falls back to an empty routing, which selects the first
		// available model.
		return Objects.requireNonNullElseGet(
				serverOptionRegistry.getServerOption("ai.routing", ModelRoutingOption.class, serverOptionIndex),
				ModelRoutingOption::new);
	}

	/** Extracts the pricing option */
	private AiPricingOption getPricingOption() throws StorageException {
		return Objects.requireNonNullElseGet(
				serverOptionRegistry.getServerOption("ai.pricing", AiPricingOption.class, serverOptionIndex),
				AiPricingOption::new);
	}

	/** Extracts provider options and updates the providers */
	private void updateAiProvidersFromOptions(Map<String, IOption> options) {
		// Update the providers only after we finished adding all providers. See the javadoc of the refreshLock for
		// details.
		Map<String, AiEngineProviderOptionBase> collectedChatModelNameToOption = new HashMap<>();
		Map<String, AiEngineProviderOptionBase> collectedEmbeddingsModelNameToOption = new HashMap<>();

		// Filled into local maps first so the shared maps are only cleared once the new content is
		// complete.
		registerAiEngineProviderOptions(options, collectedChatModelNameToOption, collectedEmbeddingsModelNameToOption);

		this.chatModelNameToOption.clear();
		this.chatModelNameToOption.putAll(collectedChatModelNameToOption);
		this.embeddingsModelNameToOption.clear();
		this.embeddingsModelNameToOption.putAll(collectedEmbeddingsModelNameToOption);
	}

	/** Ensures that client certificate files of removed providers are not watched anymore */
	private void stopWatchingUnusedClientCertificates(Map<String, IOption> options) {
		Set<ClientCertificateFiles> filesInUse = new HashSet<>();
		for (var nameAndOption : options.entrySet()) {
			if (nameAndOption.getValue() instanceof IClientCertificateAwareProvider clientCertificateAware) {
				clientCertificateAware.getClientCertificateFiles().ifPresent(filesInUse::add);
			}
		}
		// Only certificate files of providers still configured are kept; the files of removed
		// providers stop being watched.
		clientCertificateStore.retainOnly(filesInUse);
	}

	/** Creates the internal option structures for the providers and registers their names. */
	private void registerAiEngineProviderOptions(Map<String, IOption> options,
			Map<String, AiEngineProviderOptionBase> chatModelNameToOption,
			Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption) {
		for (var optionNameAndOption : options.entrySet()) {
			IOption option = optionNameAndOption.getValue();
			if (option instanceof AiEngineProviderOptionBase) {
				registerAiEngineProviderOption(optionNameAndOption.getKey(),
						(AiEngineProviderOptionBase) option, chatModelNameToOption,
						embeddingsModelNameToOption);
			} else {
				LOGGER.error(
						"Obtained an option that is not a {} but a {} during AI engine provider refresh!",
						AiEngineProviderOptionBase.class.getSimpleName(), option.getClass());
			}
		}
	}

	/** Reads all server options starting with "ai-engine." from the index. */
	private Map<String, IOption> readAiEngineProviderOptions(ServerOptionIndex optionIndex) throws StorageException {
		return ServerOptionRegistry.getServerMultiOptionAll("ai-engine.", optionIndex);
	}

	/** Registers an individual option. */
	private void registerAiEngineProviderOption(String optionName, AiEngineProviderOptionBase aiEngineProviderOption,
			Map<String, AiEngineProviderOptionBase> chatModelNameToOption,
			Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption) {
		// The last path segment of the option name goes into the model name prefix. For example, a
		// class AzureEngineProviderOption under option "ai-engine.x/main" with model "gpt" yields
		// "Azure main::gpt".
		String[] nameParts = optionName.split("/");
		String optionNamePrefix = aiEngineProviderOption.getClass().getSimpleName().replace(
				"EngineProviderOption", "")
				+ " " + nameParts[nameParts.length - 1] + PROVIDER_SEPARATOR;

		if (aiEngineProviderOption instanceof IOidcAuthenticationAware oidcAware) {
			oidcAware.setOidcTokenManager(oidcTokenManager);
		}

		if (aiEngineProviderOption instanceof IClientCertificateAwareProvider clientCertificateAware) {
			clientCertificateAware.setClientCertificateStore(clientCertificateStore);
		}

		// A failure while listing models skips only this provider's chat models; its embedding
		// models are still tried below.
		try {
			for (String chatModel : aiEngineProviderOption.listAvailableChatModels()) {
				// putIfAbsent keeps the first provider registering a given prefixed name; later
				// ones with the same name are ignored.
				chatModelNameToOption.putIfAbsent(optionNamePrefix + chatModel,
						aiEngineProviderOption);
			}
		} catch (LangChain4jException | AiModelResolutionException | IllegalArgumentException e) {
			LOGGER.warn("""
					Could not list the chat models of AI engine provider option '{}'. Skipping them.""",
					optionName, e);
		}

		try {
			for (String embeddingModel : aiEngineProviderOption.listAvailableEmbeddingModels()) {
				embeddingsModelNameToOption.putIfAbsent(optionNamePrefix + embeddingModel,
						aiEngineProviderOption);
			}
		} catch (LangChain4jException | AiModelResolutionException | IllegalArgumentException e) {
			LOGGER.warn("""
					Could not list the embedding models of AI engine provider option '{}'. Skipping them.""",
					optionName, e);
		}
	}

	@Override
	public Optional<IAiModelSession<StreamingChatModel>> getStreamingChatModel(ChatModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// The session factory strips the provider prefix before creating the model but keeps the
		// full name for logging and pricing.
		return createSessions(parameters, routing -> routing.chatModelRouting, chatModelNameToOption,
				(modelName, provider, additionalSessions) -> {
					LoggingChatModelListener listener = new LoggingChatModelListener(
							modelName, parameters, pricing, openLogIndex(parameters), usageIndex,
							provider::convertTokenUsage);
					return new DefaultAiModelSession<>(
							provider.createStreamingChatModel(getSimpleModelName(modelName), parameters,
									listener), listener, additionalSessions);
				});
	}

	@Override
	public boolean hasChatModel(ChatModelParameters parameters) {
		return !findModelNamesAndOptions(parameters, routing -> routing.chatModelRouting,
				chatModelNameToOption).isEmpty();
	}

	@Override
	public Optional<IAiModelSession<EmbeddingModel>> getEmbeddingModel(EmbeddingModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		return createSessions(parameters, routing -> routing.embeddingModelRouting, embeddingsModelNameToOption,
				(modelName, provider, additionalSessions) -> {
					LoggingEmbeddingModelListener listener = new LoggingEmbeddingModelListener(modelName,
							parameters, pricing, openLogIndex(parameters), usageIndex,
							provider::convertTokenUsage);
					return new DefaultAiModelSession<>(
							provider.createEmbeddingModel(getSimpleModelName(modelName), parameters,
									listener), listener, additionalSessions);
				});
	}

	@Override
	public boolean hasEmbeddingModel(EmbeddingModelParameters parameters) {
		return !findModelNamesAndOptions(parameters, routing -> routing.embeddingModelRouting,
				embeddingsModelNameToOption).isEmpty();
	}

	/** Creates sessions with the correct primary and additional models */
	private <T> Optional<IAiModelSession<T>> createSessions(ModelParametersBase parameters,
			Function<ModelRoutingOption, AiModelRouting> modelRoutingSelector,
			Map<String, AiEngineProviderOptionBase> modelNameToOption,
			ISessionFactory<T> sessionFactory) throws OidcStepUpAuthenticationRequiredException,
			AiModelResolutionException {
		List<Pair<String, AiEngineProviderOptionBase>> modelNamesAndOptions = findModelNamesAndOptions(parameters,
				modelRoutingSelector, modelNameToOption);
		if (modelNamesAndOptions.isEmpty()) {
			return Optional.empty();
		}

		List<IAiModelSession<T>> additionalSessions = new ArrayList<>();
		// Additional sessions are created only if the parameters allow several models; otherwise
		// every candidate but the first is dropped.
		if (parameters.isSupportsMultipleModels()) {
			for (Pair<String, AiEngineProviderOptionBase> additional : modelNamesAndOptions.subList(1,
					modelNamesAndOptions.size())) {
				additionalSessions.add(
						sessionFactory.create(additional.getFirst(),
								additional.getSecond(), List.of()));
			}
		}

		// The first entry has the highest routing priority and becomes the primary session holding
		// the others.
		Pair<String, AiEngineProviderOptionBase> primary = modelNamesAndOptions.getFirst();
		return Optional.of(sessionFactory.create(primary.getFirst(), primary.getSecond(),
				additionalSessions));
	}

	/**
	 * Finds the relevant model names and their corresponding {@link AiEngineProviderOptionBase}s for the given
	 * parameters in the order of priority.
	 */
	private List<Pair<String, AiEngineProviderOptionBase>> findModelNamesAndOptions(ModelParametersBase parameters,
			Function<ModelRoutingOption, AiModelRouting> modelRoutingSelector,
			Map<String, AiEngineProviderOptionBase> modelNameToOption) {
		// we must hold the lock so that the mapping from model names to options stays coherent
		synchronized (refreshLock) {
			AiModelRouting modelRouting = modelRoutingSelector.apply(routingOption);
			List<String> modelNames = modelRouting.evaluate(parameters,
					modelNameToOption.keySet()::contains);
			List<Pair<String, AiEngineProviderOptionBase>> modelNamesAndOptions = new ArrayList<>();
			for (String modelName : modelNames) {
				AiEngineProviderOptionBase option = modelNameToOption.get(modelName);
				// Names can still be absent here if the routing returns them anyway, so they are
				// skipped rather than causing an error.
				if (option != null) {
					modelNamesAndOptions.add(Pair.createPair(modelName, option));
				}
			}
			return modelNamesAndOptions;
		}
	}

	/** Strips the engine provider prefix from the given model name. */
	private static String getSimpleModelName(String modelName) {
		return StringUtils.getLastPart(modelName, PROVIDER_SEPARATOR);
	}

	/** Returns a AI log index based on the given parameters. */
	private LogIndexBase<ShortAiLog, DetailedAiLog> openLogIndex(ModelParametersBase parameters)
			throws AiModelResolutionException {
		PublicProjectId project = parameters.getProject();
		try {
			// Requests without a project or for the maintenance project are logged globally; all
			// others go to that project's own log.
			if (project == null || SchedulingConstants.isMaintenance(project)) {
				return indexLayer.openGlobalIndex(GlobalAiLogIndex.class);
			}
			return indexLayer.openProjectIndex(project, ProjectAiLogIndex.class, null);
		} catch (StorageException e) {
			throw new AiModelResolutionException("Failed to open log index!", e);
		}
	}

	@Override
	public List<String> listChatModelNames() {
		synchronized (refreshLock) {
			return sortedNames(chatModelNameToOption);
		}
	}

	@Override
	public List<String> listEmbeddingModelNames() {
		synchronized (refreshLock) {
			return sortedNames(embeddingsModelNameToOption);
		}
	}

	/** Returns the pricing. */
	@VisibleForTesting
	AiModelPricing getPricing() {
		synchronized (refreshLock) {
			return pricing;
		}
	}

	@Override
	public AiModelNames listModelNames(@Nullable IStorageInfo storageInfo) throws StorageException {
		GlobalStorageSystem globalStorageSystem = null;
		if (storageInfo != null) {
			globalStorageSystem = storageInfo.getGlobalStorageSystem();
		}
		if (globalStorageSystem == null) {
			// if we cannot read the global storage system, we use the ones that were last refreshed
			return new AiModelNames(listChatModelNames(), listEmbeddingModelNames());
		}
		// These local maps are filled from the given storage and never replace the refreshed state
		// of this provider.
		Map<String, AiEngineProviderOptionBase> chatModelNameToOption = new HashMap<>();
		Map<String, AiEngineProviderOptionBase> embeddingsModelNameToOption = new HashMap<>();
		registerAiEngineProviderOptions(
				readAiEngineProviderOptions(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class)),
				chatModelNameToOption, embeddingsModelNameToOption);
		return new AiModelNames(sortedNames(chatModelNameToOption), sortedNames(embeddingsModelNameToOption));
	}

	/** Extracts a sorted list of model names from the map keyset. */
	private static List<String> sortedNames(Map<String, AiEngineProviderOptionBase> modelNameToOption) {
		// Sorted so the listed names are returned in a stable order.
		return modelNameToOption.keySet().stream().sorted().toList();
	}

	/** Factory for sessions. */
	@FunctionalInterface
	private interface ISessionFactory<T> {

		/** Creates a session. */
		IAiModelSession<T> create(String modelName, AiEngineProviderOptionBase option,
				List<IAiModelSession<T>> additionalSessions)
				throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	}
}
