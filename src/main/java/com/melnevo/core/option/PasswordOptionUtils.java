package com.melnevo.core.option;

import java.lang.reflect.Field;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for the password fields of options ({@link PasswordOption} and {@link HashedPasswordOption}). Options are
 * sent to clients with their passwords masked (written as {@code null}, see {@code PasswordSerializer}), so an option
 * that comes back from a client carries no value for a password that was not changed.
 */
public final class PasswordOptionUtils {

	private PasswordOptionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Restores the masked passwords of an option sent by a client: each password field of the given option that has
	 * no value gets the value of the same field of the existing (stored) option. Nothing is restored if there is no
	 * existing option or it is of another class.
	 */
	public static void unmaskPasswords(IOption option, @Nullable IOption existingOption) {
		if (existingOption == null || existingOption.getClass() != option.getClass()) {
			return;
		}
		try {
			for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
				if (!field.isAnnotationPresent(PasswordOption.class)
						&& !field.isAnnotationPresent(HashedPasswordOption.class)) {
					continue;
				}
				field.setAccessible(true);
				if (field.get(option) == null) {
					field.set(option, field.get(existingOption));
				}
			}
		} catch (IllegalAccessException e) {
			CCSMAssert.fail("Option field could not be accessed: " + e.getMessage());
		}
	}
}
