package com.melnevo.core.migration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods used by XML migrations of payloads contained in common formats.
 */
public class MigrationUtils {

	/**
	 * Renames all elements with name <code>oldElementName</code> to <code>newElementName</code>.
	 */
	public static String renameElement(String oldElementName, String newElementName, String xml) {
		StringBuffer buffer = new StringBuffer();
		// The reluctant group stops at the first '>', so attributes are kept and only the tag name
		// changes, for both opening and closing tags.
		Matcher matcher = Pattern.compile("(</?)" + Pattern.quote(oldElementName) + "(\\s.*?>|>)").matcher(xml);
        while (matcher.find()) {
			matcher.appendReplacement(buffer, matcher.group(1) + newElementName + matcher.group(2));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Renames class="oldClassName" to class="newClassName".
	 */
	public static String renameClass(String oldClassName, String newClassName, String xml) {
		String regex = "class=\"" + Pattern.quote(oldClassName) + "\"";
		// The new name is quoted because '$' and '\' would otherwise be read as group references.
		String replacement = "class=\"" + Matcher.quoteReplacement(newClassName) + "\"";
		return xml.replaceAll(regex, replacement);
	}

}
