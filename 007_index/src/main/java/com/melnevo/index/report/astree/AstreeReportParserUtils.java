package com.melnevo.index.report.astree;

import java.util.Optional;

import org.xml.sax.Attributes;

/**
 * Utility methods for parsing astree reports.
 */
public class AstreeReportParserUtils {

	private static final String ID_ATTRIBUTE = "id";

	private static final String NAME_ATTRIBUTE = "name";

	/**
	 * Returns the id attached to the given {@link Attributes}. If no id is
	 * present an empty {@link Optional} will be returned.
	 */
	public static Optional<String> getIdFromAttributes(
			Attributes attributes) {
		return Optional.ofNullable(attributes.getValue(ID_ATTRIBUTE));
	}

	/**
	 * Returns the name attached to the given {@link Attributes}. If no name is
	 * present an empty {@link Optional} will be returned.
	 */
	public static Optional<String> getNameFromAttributes(
			Attributes attributes) {
		return Optional.ofNullable(attributes.getValue(NAME_ATTRIBUTE));
	}

	/**
	 * Returns the attributes as a string: key1=value1, key2=value2, ...
	 */
	public static String getAttributesAsString(Attributes attributes) {
		StringBuilder builder = new StringBuilder();
		// Produces "" for no attributes; otherwise, for example, "id=3, name=x" with no trailing
		// separator.
		int length = attributes.getLength();
		if (length > 0) {
			builder.append(attributes.getLocalName(0)).append("=")
					.append(attributes.getValue(0));

			// Starts at 1 because the first pair was written without a leading separator.
			for (int i = 1; i < length; i++) {
				builder.append(", ").append(attributes.getLocalName(i))
						.append("=").append(attributes.getValue(i));
			}
		}
		return builder.toString();
	}

}
