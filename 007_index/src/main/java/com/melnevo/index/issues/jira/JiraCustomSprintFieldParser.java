package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the custom sprint field value from the JSON response
 */
public class JiraCustomSprintFieldParser {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String OPEN_ARRAY_CHARACTER = "\\[";
	private static final String CLOSE_ARRAY_CHARACTER = "]";
	private static final String COMMA = ",";
	private static final String EQUALS = "=";
	private static final String NAME_KEY = "name";

	/**
	 * Extracts a comma separated list of sprint names from the Jira custom field
	 * response.
	 *
	 * @param sprintField Custom sprint field from the JSON response.
	 * @return A list of sprint names divided by a comma, for example: FooSprint,
	 * BarSprint
	 */
	public static String getSprintNamesOrEmpty(String sprintField) {
		if (isStringNullOrEmpty(sprintField)) {
			LOGGER.warn("Empty or null Jira custom sprint field");
			return "";
		}

		List<String> sprintNames = new ArrayList<>();

		try {
			// Splits at the first '[' only; input without '[' leaves one element and the index
			// access below throws, which is caught as malformed.
			String[] jsonStrings = sprintField.split(OPEN_ARRAY_CHARACTER, 2);
			// Everything up to the last ']' is kept, e.g. "x[name=A,id=1]" gives "name=A,id=1";
			// with no ']' the index is -1 and substring throws.
			int lastArrayClosure = jsonStrings[1].lastIndexOf(CLOSE_ARRAY_CHARACTER);
			sprintField = jsonStrings[1].substring(0, lastArrayClosure);
			String[] fields = sprintField.split(COMMA);

			for (String fieldString : fields) {
				// Only exact "name" keys count; a name containing '=' or ',' is cut at that
				// character.
				String[] field = fieldString.split(EQUALS);
				if (field[0].equals(NAME_KEY)) {
					sprintNames.add(field[1].trim());
				}
			}

			// Sprint names are joined with ", "; no "name" entry gives an empty string.
			return StringUtils.concat(sprintNames, ", ");
		} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
			LOGGER.warn("Malformed custom sprint field");
			return "";
		}
	}

	private static boolean isStringNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}
}
