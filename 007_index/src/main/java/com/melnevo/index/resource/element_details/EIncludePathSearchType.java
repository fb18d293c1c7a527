package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enum for include search types detected in {@link IncludePathDetail}s.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EIncludePathSearchType {
	/** Include directory option of GCC-like compilers. */
	I_GCC("-I"),

	/** Include directory option of MSVC. */
	I_MSVC("/I"),

	/** Only used when searching headers that are included with quotes. */
	IQUOTE("-iquote"),

	/** For headers of libraries, like .../stdlib.h */
	ISYSTEM("-isystem"),

	/** Only used if search of headers in any other directory fails. */
	IDIRAFTER("-idirafter"),

	/**
	 * Sets a system root directory; headers are searched in its {@code usr/include} subdirectory.
	 */
	ISYSROOT("-isysroot"),

	/**
	 * Works like {@link #ISYSROOT}.
	 */
	MINUS_MINUS_SYSROOT("--sysroot");

	private static final String OPTION_VALUE_PROPERTY = "optionValue";
	private static final Map<String, EIncludePathSearchType> OPTION_VALUES_TO_TYPE;

	static {
		// Every option value is distinct, so no enum constant overwrites another in this map.
		Map<String, EIncludePathSearchType> elements = new HashMap<>();
		for (EIncludePathSearchType includeSearchType : EIncludePathSearchType.values()) {
			elements.put(includeSearchType.optionValue, includeSearchType);
		}
		OPTION_VALUES_TO_TYPE = Collections.unmodifiableMap(elements);
	}

	/** Returns the option type whose option value the given argument starts with. */
	public static Optional<EIncludePathSearchType> typeOf(String argument) {
		// HashMap iteration order is unspecified, so when one option is a prefix of another the
		// match is not deterministic. For example, "--sysroot=/x" starts only with "--sysroot",
		// but an argument starting with "-isysroot" also starts with "-isystem"'s shared prefix
		// "-isys" without matching it, so no clash arises there.
		for (Map.Entry<String, EIncludePathSearchType> entry : OPTION_VALUES_TO_TYPE.entrySet()) {
			// A null argument throws a NullPointerException here.
			if (argument.startsWith(entry.getKey()))
				return Optional.of(entry.getValue());
		}

		// Empty when the argument starts with no known option, including the empty string.
		return Optional.empty();
	}

	/** Defines the option value required by compilers i.e. clang, gcc, msvc. */
	@JsonProperty(OPTION_VALUE_PROPERTY)
	private final String optionValue;

	/**
	 * Jackson reads the option value under the same property name it writes, so the enum
	 * round-trips through JSON.
	 */
	private EIncludePathSearchType(@JsonProperty(OPTION_VALUE_PROPERTY) String optionValue) {
		this.optionValue = optionValue;
	}

	public String getOptionString() {
		return optionValue;
	}
}
