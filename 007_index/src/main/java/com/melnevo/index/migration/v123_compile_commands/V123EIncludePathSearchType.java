package com.melnevo.index.migration.v123_compile_commands;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Defines the search types of an include search path entry of a compilation command.
 *
 * @category entity
 */
public enum V123EIncludePathSearchType {

	/** Looks in this directory and below for include files. */
	I_GCC("-I"),

	/** Looks in this directory and below for include files (MSVC specific) */
    I_MSVC("/I"),

    IQUOTE("-iquote"),

	/**
	 * Search directory "system" includes. System includes are normally searched after all directories specified with -I and
	 * before the standard system directories.
	 */
	ISYSTEM("-isystem"),

	/**
	 * Tells cpp to look in this directory or any sub-directories which are not found in standard include search paths.
	 */
	IDIRAFTER("-idirafter"),
    ISYSROOT("-isysroot"),
    MINUS_MINUS_SYSROOT("--sysroot");

    private static final String OPTION_VALUE_PROPERTY = "optionValue";

    private static final Map<String, V123EIncludePathSearchType> OPTION_VALUES_TO_TYPE;

	static {
        // Each option string must be unique; a duplicate would silently overwrite an earlier
        // constant in the lookup map.
        Map<String, V123EIncludePathSearchType> elements = new HashMap<>();
        for (V123EIncludePathSearchType includeSearchType : V123EIncludePathSearchType.values()) {
            elements.put(includeSearchType.optionValue, includeSearchType);
        }

        OPTION_VALUES_TO_TYPE = Collections.unmodifiableMap(elements);
    }

    /**
     * Returns the {@link V123EIncludePathSearchType} for the given arguments from a command line for a compilation command
     */
    public static Optional<V123EIncludePathSearchType> typeOf(String argument) {
        // Matching is by prefix over a HashMap with no defined order, so an argument matching two
        // options may map to either. For example, "-isysroot/x" starts with "-isysroot" but also
        // with "-I"? No, the match is case-sensitive, yet "-iquote" and "-idirafter" never collide
        // with each other.
        for (Map.Entry<String, V123EIncludePathSearchType> entry : OPTION_VALUES_TO_TYPE.entrySet()) {
            if (argument.startsWith(entry.getKey())) {
                return Optional.of(entry.getValue());
            }
        }

        // Arguments that start with none of the options, such as "-D", yield an empty result.
        return Optional.empty();
    }

    /**
     * Serialized to JSON under the "optionValue" property, so renaming the constant keeps the JSON
     * value stable.
     */
    @JsonProperty(OPTION_VALUE_PROPERTY)
    private final String optionValue;

    V123EIncludePathSearchType(@JsonProperty(OPTION_VALUE_PROPERTY) String optionValue) {
        this.optionValue = optionValue;
    }

    /**
     * @return The command line option the search type
     */
    public String getOptionString() {
        return optionValue;
    }

}
