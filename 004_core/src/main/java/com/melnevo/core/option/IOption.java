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
 * An option that can be configured in Melnevo and used by all or some engines.
 * 
 * <p>
 * To plug in an implementation of {@link IOption} this interface must be implemented by a class that must also
 * provide a public nullary or parameterless constructor to allow for automatic classloading.
 * 
 * <p>
 * The fields of the defining class that are marked as exportable to the user interface (UI) using the
 * {@link OptionFieldDescription} annotation will be the exported parameters of the respective option. Only fields
 * of the types named in {@link EOptionParameterType} are supported. To mark a field that is not supposed to be
 * exported to the UI or serialized/deserialized in any way, annotate the field using the keyword
 * {@code transient}.
 * 
 * <p>
 * {@link IOption} classes should be annotated with {@link Option} and {@link IndexValueClass}.
 */
@IndexValueClass(containedInBackup = true)
public interface IOption extends Serializable {

	/**
	 * Validates this option.
	 * 
	 * @param storageInfo           A means to access all values provided by the current storage
	 *                                  implementation that services Melnevo.
	 * @param instanceConfiguration Provides access to configuration settings that are
	 *                                  relevant to the overall Melnevo instance.
	 */
	String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException;

	/**
	 * Used for integration of old options into new ones.
	 */
	default void integrateExistingOption(IOption existingOption) {
	}

	/**
	 * Retrieves a server option from the global server options index.
	 * 
	 * @param optionClass type of the option
	 * @param optionName  the name of the option in the global options index
	 * @param indexLayer  gives access to the index
	 * @return the found option
	 * @throws StorageException if the server option could not be retrieved.
	 */
	static <T extends IOption> Optional<T> getServerOptionForName(Class<T> optionClass, String optionName,
			IndexLayer indexLayer) throws StorageException {
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		T option = ServerOptionRegistry.getInstance().getOption(
				"server", optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), optionClass,
				optionIndex);
		return Optional.ofNullable(option);
	}

	/**
	 * Sets a typed server option.
	 * 
	 * @param optionName  the name of the option in the global options index
	 * @param option      to be set
	 * @param indexLayer  gives access to the index
	 * @throws StorageException if the server option could not be set
	 */
	static void setServerOptionForName(String optionName, IOption option, IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		ServerOptionRegistry.getInstance().putOption(
				"server", optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), option, optionIndex);
	}

	/**
	 * A method which gets called after this option has been saved and can be used to perform additional
	 * modifications.
	 */
	default void executedActionsAfterModification(IndexLayer indexLayer) throws StorageException {
	}

	/**
	 * A method which gets called before this option will be deleted and can be used to perform additional
	 * modifications.
	 *
	 * See also {@link IOption#executedActionsAfterModification}.
	 */
	default void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) throws StorageException {
	}
}
