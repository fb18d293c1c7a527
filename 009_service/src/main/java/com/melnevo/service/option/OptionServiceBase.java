/*
 * Holds the shared logic for REST handlers that read, create, change and delete options kept in an
 * option registry and index. An option id is split into a name and a selector, and the name picks
 * the descriptor whose class drives deserialization. Editing parses the JSON, checks schedules,
 * carries over passwords, merges with the stored value, hashes and, unless told otherwise,
 * validates. Only then does it store the value and run the option's post-change actions. Deleting
 * runs the stored option's pre-deletion actions before removal, and unknown names become 404 while
 * unparseable or invalid input becomes 400.
 */
package com.melnevo.service.option;

import com.melnevo.core.option.HashedPasswordOptionUtils;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionDescriptor;
import com.melnevo.core.option.OptionIndexBase;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.PasswordOptionUtils;
import com.melnevo.core.option.ScheduleOptionUtils;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for REST handlers for option services. */
public abstract class OptionServiceBase extends ApiBase {

	/**
	 * Adds or changes the specified option.
	 */
	protected void editOption(OptionRegistryBase registry, byte[] optionJson, String optionCategory, String optionId,
							  boolean saveIfValidationFails, OptionIndexBase index)
			throws StorageException {
		Pair<String, String> optionIdAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionId);
		OptionDescriptor descriptor = getOptionDescriptor(registry, optionIdAndSelector);
		// The stored value, if any, is loaded before parsing so that parseOption can merge it into
		// the new value.
		Optional<IOption> existingOption =
				getExistingOption(registry, optionCategory, index, optionIdAndSelector, descriptor);
		try {
			IOption newOption = parseOption(saveIfValidationFails, optionJson, descriptor,
					existingOption.orElse(null));
			// Storing happens only after parsing and validation succeed, and the post-modification
			// actions run only once the value is stored.
			registry.putOption(optionCategory, optionIdAndSelector.getFirst(), optionIdAndSelector.getSecond(),
							newOption, index);
			newOption.executedActionsAfterModification(getIndexLayer());
		} catch (OptionParsingException e) {
			// OptionParsingException is private to this class and is turned into a 400 here.
			// StorageException passes through to the caller.
			throw new BadRequestException("Could not parse the given option: " + e.getMessage(), e);
		}
	}

	@NonNull
	private static OptionDescriptor getOptionDescriptor(OptionRegistryBase registry,
														Pair<String, String> optionIdAndSelector) {
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionIdAndSelector.getFirst());
		if (descriptor == null) {
			throw new NotFoundException("No descriptor for option " + optionIdAndSelector.getFirst() + " found!");
		}
		return descriptor;
	}

	private static Optional<IOption> getExistingOption(OptionRegistryBase registry, String optionCategory,
													   OptionIndexBase index,
													   Pair<String, String> optionIdAndSelector,
													   OptionDescriptor descriptor) throws StorageException {
		// Existence is checked first so that an option with no stored value gives an empty
		// Optional and never reaches registry.getOption.
		if (OptionRegistryBase.containsOptionValue(optionCategory, optionIdAndSelector.getFirst(),
				optionIdAndSelector.getSecond(), index)) {
			return Optional.of(
					registry.getOption(optionCategory, optionIdAndSelector.getFirst(), optionIdAndSelector.getSecond(),
							descriptor.getOptionClass(), index));
		}
		return Optional.empty();
	}

	private IOption parseOption(boolean saveIfValidationFails, byte[] optionJson, OptionDescriptor descriptor,
								@Nullable IOption existingOption) throws OptionParsingException, StorageException {
		IOption option;
		try {
			option = JsonUtils.deserializeFromJson(StringUtils.bytesToString(optionJson),
					descriptor.getOptionClass());
		} catch (JsonSerializationException e) {
			throw new OptionParsingException("Could not process option: " + e.getMessage(), e);
		}

		// A non-null return is an error message, and it rejects the input before any password
		// handling runs.
		String scheduleParsingError = ScheduleOptionUtils.validateScheduleOptions(option);
		if (scheduleParsingError != null) {
			throw new OptionParsingException(scheduleParsingError);
		}

		// Order matters here. unmaskPasswords runs against the stored option before merging, and
		// hashPasswords runs last so that it works on the final merged value.
		PasswordOptionUtils.unmaskPasswords(option, existingOption);
		option.integrateExistingOption(existingOption);
		HashedPasswordOptionUtils.hashPasswords(option);

		// With saveIfValidationFails set, validate is skipped entirely, so a value it would reject
		// is still stored.
		if (!saveIfValidationFails) {
			String validationError = option.validate(serviceInfo, serviceInfo.getServerConfiguration().toInstanceConfiguration());
			if (validationError != null) {
				throw new OptionParsingException(
						"Invalid option value: " + validationError);
			}
		}
		return option;
	}

	/**
	 * Unlike editOption and deleteOption, this reports an unknown name as an unknown option name.
	 * It also does not check whether a value is stored, and leaves that case to
	 * registry.getOption.
	 */
	protected IOption getSingleOption(String optionCategory, String optionName, OptionIndexBase index,
									  OptionRegistryBase registry)
			throws StorageException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			throw new NotFoundException("Unknown option name: " + optionNameAndSelector.getFirst());
		}
		return registry.getOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
				descriptor.getOptionClass(), index);
	}

	protected void deleteOption(OptionRegistryBase registry, String optionCategory, String optionId,
								OptionIndexBase index) throws StorageException {
		Pair<String, String> optionIdAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionId);
		OptionDescriptor descriptor = getOptionDescriptor(registry, optionIdAndSelector);
		Optional<IOption> existingOption =
				getExistingOption(registry, optionCategory, index, optionIdAndSelector, descriptor);
		if (existingOption.isPresent()) {
			// Pre-deletion actions receive the full id, selector included, and run only when a
			// value is stored. Removal happens in both cases.
			existingOption.get().executedActionsBeforeDeletion(getIndexLayer(), optionId);
		}
		removeOptionFromRegistry(optionCategory, optionIdAndSelector, index);
	}

	private static void removeOptionFromRegistry(String optionCategory,
												 ImmutablePair<String, String> optionIdAndSelector,
												 OptionIndexBase index) throws StorageException {
		OptionRegistryBase.removeOption(optionCategory, optionIdAndSelector.getFirst(), optionIdAndSelector.getSecond(),
				index);
	}

	/**
	 * Thrown when an option was unable to be parsed.
	 */
	private static class OptionParsingException extends Exception {

		private static final long serialVersionUID = 1L;

		private OptionParsingException(String message) {
			super(message);
		}

		private OptionParsingException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
