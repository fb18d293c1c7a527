/*
 * Holds a set of enum constants together with a comma-separated text form of them, built either
 * from constants or by parsing text. The constants constructor copies them and sorts them by
 * string value before joining, while the parsing constructor keeps the given text as-is and
 * resolves each name without regard to case. Unknown names do not abort parsing; they are logged
 * and added to the caller's error list. Both fields are Jackson properties.
 */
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
 * Class that holds a set of feature enum values.
 */
public class LicensedFeatureCollection<E extends Enum<E>> {

	private static final Logger LOGGER = LogManager.getLogger();

	@JsonProperty
	private final Set<E> features;

	@JsonProperty
	private final String featuresAsString;

	/**
	 * Orders by toString() rather than ordinal, so the text form is stable; for constants B and A
	 * the text becomes "A,B".
	 */
	private static final Comparator<Enum<?>> FEATURE_COMPARATOR = Comparator.comparing(String::valueOf);

	public LicensedFeatureCollection(Collection<E> features) {
		this.features = new HashSet<>(features);
		this.featuresAsString = StringUtils.concat(CollectionUtils.sort(features, FEATURE_COMPARATOR), ",");
	}

	/** Parsing constructor. */
	public LicensedFeatureCollection(String descriptiveName, String featuresAsString, Class<E> enumType,
								  List<String> errors) {
		// The raw text is kept even when some names fail to parse, so it can list more names than
		// the parsed set.
		this.featuresAsString = featuresAsString;
		features = parseEnumList(descriptiveName, featuresAsString, enumType, errors);
	}

	/** Parses a comma separated list of {@link Enum}s. Will complain about missing enum values unless empty. */
	private static <T extends Enum<T>> Set<T> parseEnumList(String descriptiveName, String string,
																Class<T> enumType,
																List<String> errors) {
		EnumSet<T> enums = EnumSet.noneOf(enumType);
		// Empty pieces are skipped, so "" or "A,,B" gives no error; pieces are not trimmed, so "
		// A" is looked up as it stands.
		for (String stringValue : string.split(",")) {
			if (!StringUtils.isEmpty(stringValue)) {
				T licensedEnum = EnumUtils.valueOfIgnoreCase(enumType, stringValue);

				// Parsing goes on after an unknown name; for "A,X" with only A defined the result
				// is {A} plus one error message.
				if (licensedEnum == null) {
					String message = descriptiveName + " " + StringUtils.toFirstUpper(
							stringValue) + " is licensed but not supported by this Melnevo version";
					LOGGER.error(message);
					errors.add(message);
				} else {
					enums.add(licensedEnum);
				}
			}
		}
		return enums;
	}

	public UnmodifiableSet<E> getFeatures() {
		return CollectionUtils.asUnmodifiable(features);
	}

	public String getFeaturesAsString() {
		return featuresAsString;
	}

}
