package com.melnevo.core.option;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface for runtime configuration options (currently only used for server options, but could be used for more
 * options in the future).
 */
@IndexValueClass(containedInBackup = true)
public interface IOption extends Serializable {

	/**
	 * Validates the option. If it is not valid, it returns a (translatable) error message that is displayed to the
	 * user. An empty string represents a valid state.
	 */
	String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException;

	/**
	 * Integrates an existing option with this new option, if possible. This is used to ensure that the new option keeps
	 * relevant parts of the old option, e.g. the password.
	 */
	default void integrateExistingOption(IOption existingOption) {
		// By default, nothing to do
	}

	/**
	 * Retrieves a {@link IOption} for the provided option name, or an empty Optional if none is found.
	 */
	static <T extends IOption> Optional<T> getServerOptionForName(Class<T> optionClass, String optionName,
																  IndexLayer indexLayer) throws StorageException {
		// Rejects a null name before any index is opened.
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// The name may carry a selector; name and selector are split and passed separately to the
		// registry.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);

		// All server options are stored under the fixed scope "server".
		T option = ServerOptionRegistry.getInstance().getOption(
				"server",
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(),
				optionClass,
				optionIndex);
		// A missing option gives an empty Optional instead of null.
		return Optional.ofNullable(option);
	}

	/**
	 * Sets a {@link IOption} for the provided option name.
	 */
	static void setServerOptionForName(String optionName, IOption option, IndexLayer indexLayer) throws StorageException {
		// Writes use the same scope and name/selector split as getServerOptionForName, so a value
		// set here is found there.
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);

		ServerOptionRegistry.getInstance().putOption(
				"server",
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(),
				option,
				optionIndex);
	}

	/**
	 * Executes actions after an option is modified.
	 */
	default void executedActionsAfterModification(IndexLayer indexLayer, String optionId) throws StorageException {
		// default: Do nothing
	}

	/**
	 * Executes actions before an option is deleted.
	 */
	default void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) throws StorageException {
		// default: Do nothing
	}
}
