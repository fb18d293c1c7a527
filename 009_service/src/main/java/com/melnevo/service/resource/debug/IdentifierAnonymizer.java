package com.melnevo.service.resource.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * We want identifier of files/symbols we receive to be anonymized in the log, but keep certain similarity so they are
 * still separated (e.g. no _ vs - however, small letters are replaced by small letters for example). All identifiers
 * contain the letter z where it can originate from a replacement - this string ID is unique by containing it's
 * identifier number. This ensures that there is no conflict with an identifier that did not need replacement as only z
 * was replaced.
 */
class IdentifierAnonymizer {

	// Start numbers at 27 so that base26 ids don't start with A
	private static final int ANONYMOUS_NAME_UNIQUE_COMPONENT_OFFSET = 27;

	private final Map<String, String> identifierToAnonymousIdMap = new HashMap<>();

	/** Last anonymous character derived from {@link #deriveAnonymizedCharacter()}. */
	private char lastCharacter = ('a' - 1);

	public String anonymize(String identifier) {
		// Returns the cached id so the same identifier always maps to the same anonymous id.
		String mappedID = identifierToAnonymousIdMap.get(identifier);
		if (mappedID != null) {
			return mappedID;
		}

		StringBuilder result = new StringBuilder();

		CharacterCounter characterCounter = new CharacterCounter();
		for (char c : identifier.toCharArray()) {
			// Only letters substituted so far are reflected in result's length, which the position
			// checks below use.
			if (Character.isUpperCase(c)) {
				characterCounter.upperCaseLetters++;
			} else if (Character.isLowerCase(c) && result.length() > 1) {
				// Don't count lower case letters within the first two characters
				characterCounter.lowerCaseLetters++;
			} else if (c == '-') {
				characterCounter.dashes++;
			} else if (c == '_' && result.length() > 2) {
				// Don't count underscores within the first three characters
				characterCounter.underscores++;
			}

			result.append(substituteChar(c));
		}

		// The trailing underscore suffix is taken off before the unique part is appended, so the
		// unique part goes before it.
		String suffix = determineUnderscoredSuffix(result, characterCounter);
		appendUniqueComponent(result, characterCounter);
		result.append(suffix);
		// Stored after building, so the map size, and with it the next unique number, grows by one
		// per new identifier.
		identifierToAnonymousIdMap.put(identifier, result.toString());
		return result.toString();
	}

	/** Substitutes a char unless it is not a letter. */
	private char substituteChar(char in) {
		if (!Character.isLetter(in)) {
			return in;
		}
		if (Character.isUpperCase(in)) {
			// Case is preserved while letters are replaced, so the casing style stays
			// recognizable.
			return Character.toUpperCase(deriveAnonymizedCharacter());
		} else {
			return deriveAnonymizedCharacter();
		}
	}

	private static String determineUnderscoredSuffix(StringBuilder result, CharacterCounter characterCounter) {
		String suffix = "";
		// Two trailing underscores are moved to the end; the counter is lowered so the naming
		// style check ignores them.
		if (result.toString().endsWith("__")) {
			suffix = "__";
			result.deleteCharAt(result.length() - 1);
			result.deleteCharAt(result.length() - 1);
			characterCounter.underscores -= 2;
		} else if (result.toString().endsWith("_")) {
			suffix = "_";
			result.deleteCharAt(result.length() - 1);
			characterCounter.underscores--;
		} else if (result.length() > 2 && result.charAt(result.length() - 2) == '_') {
			// abc_x
			suffix = "_";
			char suffixCharacter = result.charAt(result.length() - 1);
			suffix += suffixCharacter;
			// remove _ and suffix character
			result.deleteCharAt(result.length() - 1);
			result.deleteCharAt(result.length() - 1);
			characterCounter.underscores--;
		}
		return suffix;
	}

	private void appendUniqueComponent(StringBuilder identifier, CharacterCounter characterCounter) {
		// The first identifier gets 0 + 27 = 27, encoded "bb", so ids never start with 'a'.
		String unique = encodeBase26(identifierToAnonymousIdMap.size() + ANONYMOUS_NAME_UNIQUE_COMPONENT_OFFSET);

		// The cases are checked in order and the first match wins.
		if (characterCounter.lowerCaseLetters == 0 && characterCounter.underscores >= 1) {
			// ALL_UPPER_CASE_LETTERS
			identifier.append("Z_");
			identifier.append(unique.toUpperCase());
		} else if (characterCounter.lowerCaseLetters == 0 && characterCounter.dashes >= 1) {
			// ALL-UPPER-CASE-LETTERS
			identifier.append("Z-");
			identifier.append(unique.toUpperCase());
		} else if (characterCounter.upperCaseLetters == 0 && characterCounter.underscores >= 1) {
			// all_lower_case_letters
			identifier.append("z_");
			identifier.append(unique);
		} else if (characterCounter.upperCaseLetters == 0 && characterCounter.dashes >= 1) {
			// all-lower-case-letters
			identifier.append("z-");
			identifier.append(unique);
		} else if (characterCounter.lowerCaseLetters == 0 && characterCounter.dashes == 0 &&
				characterCounter.underscores == 0) {
			// ABC
			identifier.append("Z");
			identifier.append(unique.toUpperCase());
		} else if (characterCounter.lowerCaseLetters > characterCounter.upperCaseLetters &&
				characterCounter.underscores >= 1) {
			// abc_Abc_Abc
			identifier.append("z_");
			identifier.append(asTitleCase(unique));
		} else if (characterCounter.lowerCaseLetters > characterCounter.upperCaseLetters &&
				characterCounter.dashes >= 1) {
			// abc-Abc-Abc
			identifier.append("z-");
			identifier.append(asTitleCase(unique));
		} else if (characterCounter.lowerCaseLetters > characterCounter.upperCaseLetters &&
				characterCounter.upperCaseLetters >= 1) {
			// AbcAbcAbc
			identifier.append("z");
			identifier.append(asTitleCase(unique));
		} else {
			// default, e.g. abcxyz
			identifier.append("z");
			identifier.append(unique);
		}
	}

	/** Simply increase the character by one, cycling from letter 'a' to letter 'y', so 'z' is never produced. */
	private char deriveAnonymizedCharacter() {
		// Cycles a..y with modulus 25, so 'z' in an output always comes from the unique part;
		// starting from 'a' - 1 the first letter is 'a'.
		lastCharacter = (char) ((((lastCharacter - 'a') + 1) % 25) + 'a');
		return lastCharacter;
	}

	/** Encode integer to base 26 starting as 'a' as 0. */
	private static String encodeBase26(int i) {
		StringBuilder result = new StringBuilder();
		do {
			// Takes the digit at the current position; for 27 the digits are 1 and 1, giving "bb".
			int diff = (int) (i % Math.pow(26, result.length() + 1));
			result.append((char) ('a' + (diff / (int) Math.pow(26, result.length()))));
			// Stops once no higher digits remain; 0 still yields "a" because the loop runs at
			// least once.
			i -= diff;
		} while (i > 0);
		return result.reverse().toString();
	}

	private static String asTitleCase(String input) {
		char[] chars = input.toCharArray();
		// Assumes a non-empty input, which encodeBase26 always provides.
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}

	private static class CharacterCounter {
		int dashes = 0;
		int underscores = 0;
		int upperCaseLetters = 0;
		int lowerCaseLetters = 0;
	}
}
