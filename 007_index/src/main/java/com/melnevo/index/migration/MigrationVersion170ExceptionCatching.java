/*
 * Migrates profiles away from the null-pointer catch check. The first list entry copies the old
 * option's value into language-specific unwanted-exception checks. The deletion then drops the old
 * option, and the replacements move the Java and C# options from "Imprecise Handling" to
 * "Discouraged APIs". The copy reads the old option, so it is listed before the deletion.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.List;

public class MigrationVersion170ExceptionCatching {

	public static final List<IJsonMigration> MIGRATIONS = List.of(
			MigrationVersion170ExceptionCatching::migrate,
			new ConfigurationOptionDeletion("cqse-catch-null-pointer-exception", "Imprecise Handling"),

			// For Java
			new ConfigurationOptionReplacement("cqse-java-catch-unwanted-exception", "Imprecise Handling", "cqse-java-catch-unwanted-exception", "Discouraged APIs"),
			new ConfigurationOptionReplacement("Unwanted catch of exception (Java): Exception names", "Imprecise Handling", "Unwanted catch of exception (Java): Exception names", "Discouraged APIs"),

			// For C#
			new ConfigurationOptionReplacement("cqse-cs-catch-unwanted-exception", "Imprecise Handling", "cqse-cs-catch-unwanted-exception", "Discouraged APIs"),
			new ConfigurationOptionReplacement("Unwanted catch of exception (C#): Exception names", "Imprecise Handling", "Unwanted catch of exception (C#): Exception names", "Discouraged APIs")
	);

	/**
	 * Searches the whole JSON tree for the old option and, for each language listed, writes the
	 * matching new options into the same object that holds the old one.
	 */
	private static void migrate(ObjectNode root) {
		JsonNode nullPointerNode = root.findValue("cqse-catch-null-pointer-exception");
		// Profiles that lack the old option are left untouched.
		if (nullPointerNode == null) {
			return;
		}

		// findValue returns the first match in a depth-first search. Once the old option is
		// present, a "languages" array is required; a missing or non-array value fails here.
		ArrayNode languages = (ArrayNode) root.findValue("languages");
		for (JsonNode languageNode : languages) {
			String language = languageNode.textValue();
			ObjectNode parent = root.findParent("cqse-catch-null-pointer-exception");
			String color = nullPointerNode.asText();

			// Only JAVA and CS gain new options. Any other language entry adds nothing.
			if (language.equals("JAVA")) {
				// Yields "NullPointerException,java.lang.NullPointerException", which covers both
				// the simple and the qualified name.
				String exceptions = String.join(",", "NullPointerException", "java.lang.NullPointerException");
				parent.set("cqse-java-catch-unwanted-exception", new TextNode(color));
				parent.set("Unwanted catch of exception (Java): Exception names", new TextNode(exceptions));
			} else if (language.equals("CS")) {
				parent.set("cqse-cs-catch-unwanted-exception", new TextNode(color));
				parent.set("Unwanted catch of exception (C#): Exception names", new TextNode("NullReferenceException"));
			}
		}
	}
}
