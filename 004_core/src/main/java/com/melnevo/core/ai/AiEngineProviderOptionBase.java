package com.melnevo.core.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;

import java.util.Optional;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Base class for a config option containing the details of an external LLM that can be queried for completions. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class AiEngineProviderOptionBase implements IOption {

	/**
	 * Subclass instances are stored in a backup-contained index, so changing the serialized form
	 * requires changing this value.
	 */
	private static final long serialVersionUID = 1;

	/** Option ID prefix of these options. */
	public static final String OPTION_ID_PREFIX = "ai-engine.";

	/**
	 * The temperature parameter of the LLM. The LLM temperature is a parameter that influences the language model's
	 * output by defining the probability distribution used when selecting the next token to generate. A higher
	 * temperature value makes the output more random and creative, while a lower value results in more deterministic
	 * and focused text. Valid values are between 0 and 1 (inclusive).
	 */
	@JsonProperty("temperature")
	@OptionFieldDescription(name = "A common parameter of large language models, which allows to control between determinism (temparature = 0) and creativity/randomness (temperature = 1). All values in between are also valid.")
	public double temperature = 0.1;

	/** Returns the internal name of this LLM completer. */
	public abstract String getInternalName();

	/** Returns a human-readable name that is displayed in the Melnevo UI. */
	public abstract String getDisplayName();

	/**
	 * Creates an {@link ILlmCompleter} based on the contained connection details. Returns an empty optional if this
	 * option doesn't have enough information to create a completer (all options directly derived from this should have
	 * a way to return an empty optional).
	 * 
	 * @param usageCallback
	 *            callback receiving updates to the usage statistics. Parameters expected are the name of the usage
	 *            statistic and the amount to add.
	 */
	public abstract Optional<ILlmCompleter> createCompleter(@Nullable BiConsumer<String, Long> usageCallback)
			throws ServiceCallException;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Both bounds are inclusive, so 0 and 1 pass; NaN passes too because every comparison with
		// NaN is false.
		if (temperature < 0 || temperature > 1) {
			return "Parameter 'temperature' must be between 0 and 1 (inclusive)!";
		}
		// Null signals that the option is valid.
		return null;
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer) {
		// Notifies every listener, including the provider's refresh listener, so completers are
		// rebuilt after a change.
		indexLayer.getMessageBroker().sendMessage(IAiEngineProvider.OPTIONS_CHANGED_CHANNEL, getInternalName());
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) {
		// Sent before deletion as well, so providers drop the completer for this engine once they
		// refresh.
		indexLayer.getMessageBroker().sendMessage(IAiEngineProvider.OPTIONS_CHANGED_CHANNEL, getInternalName());
	}
}
