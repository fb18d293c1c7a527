/*
 * Builds, when the class is initialized, one replacement per Security Code Scan check ID. Each
 * replacement moves the check from the single old group to the group recorded for it in the map
 * and keeps the ID unchanged. For example, SCS0015 goes to "Hard-Coded Credentials". The map is
 * filled first, then createGroupReplacements turns its entries into the public list.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves Security Code Scan checks from their old group to new groups.
 */
public class MigrationVersion160SecurityCodeScan {

	/**
	 * The new group for each Security Code Scan check ID.
	 */
	private static final Map<String, String> NEW_GROUPS_BY_CHECK_ID = new HashMap<>() {{
		// Thirty-six IDs, SCS0001 through SCS0036, each put once. A repeated key would silently
		// overwrite the earlier group.
		put("SCS0001", "Potential Injection");
		put("SCS0002", "Potential Injection");
		put("SCS0003", "Potential Injection");
		put("SCS0004", "Insufficient Authority Checks");
		put("SCS0005", "Weak Cryptography");
		put("SCS0006", "Weak Cryptography");
		put("SCS0007", "External Entities");
		put("SCS0008", "Critical and Suspicious Statements");
		put("SCS0009", "Critical and Suspicious Statements");
		put("SCS0010", "Weak Cryptography");
		put("SCS0011", "Potential Injection");
		put("SCS0012", "Weak Cryptography");
		put("SCS0013", "Weak Cryptography");
		put("SCS0014", "Potential Injection");
		put("SCS0015", "Hard-Coded Credentials");
		put("SCS0016", "Cross-Client Access");
		put("SCS0017", "Unsanitized User Input");
		put("SCS0018", "Directory Traversal");
		put("SCS0019", "Insufficient Authority Checks");
		put("SCS0020", "Potential Injection");
		put("SCS0021", "Unsanitized User Input");
		put("SCS0022", "Unsanitized User Input");
		put("SCS0023", "Critical and Suspicious Statements");
		put("SCS0024", "Potential Injection");
		put("SCS0025", "Potential Injection");
		put("SCS0026", "Potential Injection");
		put("SCS0027", "Cross-Client Access");
		put("SCS0028", "Potential Injection");
		put("SCS0029", "Cross-Client Access");
		put("SCS0030", "Cross-Client Access");
		put("SCS0031", "Potential Injection");
		put("SCS0032", "Weak Cryptography");
		put("SCS0033", "Weak Cryptography");
		put("SCS0034", "Weak Cryptography");
		put("SCS0035", "Potential Injection");
		put("SCS0036", "Potential Injection");
	}};

	/**
	 * This list must stay below the map declaration, because static fields initialize in textual
	 * order. Above it, createGroupReplacements would iterate a map that is still null.
	 */
	public static final List<ConfigurationOptionReplacement> MIGRATION_160_CHECK_MIGRATIONS = createGroupReplacements();

	/**
	 * This is a compile-time constant, so it is inlined and already usable when the list above is
	 * built, even though it is declared later.
	 */
	private static final String OLD_GROUP_NAME = "Security (RA\u00cbX: SecurityCodeScan)";

	private static List<ConfigurationOptionReplacement> createGroupReplacements() {
		List<ConfigurationOptionReplacement> replacements = new ArrayList<>();
		// HashMap iteration order is unspecified, so the resulting list is not ordered by check
		// ID. It has exactly one entry per map key.
		for (Map.Entry<String, String> checkIdAndNewGroup : NEW_GROUPS_BY_CHECK_ID.entrySet()) {
			replacements.add(
					new ConfigurationOptionReplacement(
							checkIdAndNewGroup.getKey(),
							OLD_GROUP_NAME,
							checkIdAndNewGroup.getKey(),
							checkIdAndNewGroup.getValue()
					)
			);
		}
		return replacements;
	}
}
