package com.melnevo.core.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper class for a set of features of an enum type, together with their
 * comma separated string representation.
 */
public class LicensedFeatureCollection<E extends Enum<E>> {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both the set and its string form are serialized, so JSON readers get both without parsing.
	 */
	@JsonProperty("features")
	private final Set<E> features;

	@JsonProperty("featuresAsString")
	private final String featuresAsString;

	/**
	 * Sorts by the enum's string value, so the same features always give the same string
	 * regardless of input order.
	 */
	private static final Comparator<Enum<?>> FEATURE_COMPARATOR = Comparator.comparing(String::valueOf);

	/** Constructor. */
	public LicensedFeatureCollection(Collection<E> features) {
		this.features = new HashSet<>(features);
		// For example features B and A give the string "A,B".
		this.featuresAsString = StringUtils.concat(CollectionUtils.sort(features, FEATURE_COMPARATOR), ",");
	}

	/**
	 * Constructor.
	 * 
	 * @param featuresAsString
	 *            Set of features as a comma separated list of enum field names
	 */
	public LicensedFeatureCollection(String descriptiveName, String featuresAsString, Class<E> enumType,
			List<String> errors) {
		// The raw string is kept as given, including unknown names that are dropped from the
		// parsed set.
		this.featuresAsString = featuresAsString;
		this.features = parseEnumList(descriptiveName, featuresAsString, enumType, errors);
	}

	/** Converts the given string to a set of {@link Enum} instances */
	private static <T extends Enum<T>> Set<T> parseEnumList(String descriptiveName, String string,
			Class<T> enumType, List<String> errors) {
		EnumSet<T> values = EnumSet.noneOf(enumType);
		for (String stringValue : string.split(",")) {
			// Empty parts, as from "A,,B" or an empty string, are ignored rather than reported.
			if (!StringUtils.isEmpty(stringValue)) {
				T value = EnumUtils.valueOfIgnoreCase(enumType, stringValue);

				// An unknown name is logged and recorded in errors but does not stop parsing of
				// the remaining names.
				if (value == null) {
					String message = descriptiveName + " " + StringUtils.toFirstUpper(stringValue)
							+ " is licensed but not supported by this Melnevo version";
					LOGGER.error(message);
					errors.add(message);
				} else {
					values.add(value);
				}
			}
		}
		return values;
	}

	/** Returns the features as a set */
	public UnmodifiableSet<E> getFeatures() {
		return CollectionUtils.asUnmodifiable(features);
	}

	/** Returns the set of features as a comma separated string */
	public String getFeaturesAsString() {
		return featuresAsString;
	}
}
