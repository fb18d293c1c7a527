/*
 * Holds fixed tables of version 158 check regroupings for internal checks, SonarLint Java/PHP
 * rules, SonarLint C# rules and clang-tidy checks. Each entry gives an option name and its old
 * group, followed by the option name and group it becomes. Parameter options such as "Maximum case
 * block length" are listed next to their check and move to the same group. No table computes
 * anything; consumers read the public lists.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Only static tables live here. The class has no state or behaviour of its own.
 */
public class MigrationVersion158VariousUpdates {

	/**
	 * Shared as the old group of every SonarLint entry that moves to "Discouraged APIs", so the
	 * exact spelling is kept in one place.
	 */
	public static final String DEPRECATED_CRITICAL_APIS = "Deprecated/Critical APIs";

	/**
	 * Entries run in declaration order in a fixed-size list from Arrays.asList. Only "Java
	 * Unwanted Imports: Patterns" changes its option name as well as its group, to lower-case
	 * "Java unwanted imports: patterns". Every other entry keeps its name. Group names recur as
	 * both source and target across the blocks, for example "Bad Practice" is left by some checks
	 * and entered by others. The pairing of option name and group therefore decides which move
	 * applies to which check.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_INTERNAL_MIGRATIONS = Arrays.asList(
			/* Renamed "Error-prone Practices" -> "Bad Practice" */
			new ConfigurationOptionReplacement("cqse-var-keyword", "Error-prone Practices", "cqse-var-keyword", "Bad Practice"),
			new ConfigurationOptionReplacement("Allow var keyword for built in types", "Error-prone Practices", "Allow var keyword for built in types", "Bad Practice"),
			new ConfigurationOptionReplacement("Allow var keyword when type is apparent", "Error-prone Practices", "Allow var keyword when type is apparent", "Bad Practice"),


			/* Renamed "Bad Practice" -> "Design Flaws" */
			new ConfigurationOptionReplacement("cqse-public-class-attribute", "Bad Practice", "cqse-public-class-attribute", "Design Flaws"),
			new ConfigurationOptionReplacement("Annotation filter for public fields", "Bad Practice", "Annotation filter for public fields", "Design Flaws"),
			new ConfigurationOptionReplacement("Allow non-static final fields", "Bad Practice", "Allow non-static final fields", "Design Flaws"),

			/* Renamed "Design Flaws" -> "Discouraged APIs" */
			new ConfigurationOptionReplacement("cqse-unwanted-import", "Design Flaws", "cqse-unwanted-import", "Discouraged APIs"),
			new ConfigurationOptionReplacement("Java Unwanted Imports: Patterns", "Design Flaws", "Java unwanted imports: patterns", "Discouraged APIs"),

			new ConfigurationOptionReplacement("cqse-deprecated-annotation", "Bad Practice", "cqse-deprecated-annotation", "Discouraged APIs"),

			/* Renamed "Bad Practice" -> "Complexity" */
			new ConfigurationOptionReplacement("cqse-switch-case-block-length", "Bad Practice", "cqse-switch-case-block-length", "Complexity"),
			new ConfigurationOptionReplacement("Maximum case block length", "Bad Practice", "Maximum case block length", "Complexity"),

			/* Renamed "Performance" -> "Test Smells" */
			new ConfigurationOptionReplacement(
					"cqse-avoid-calling-thread-sleep-in-tests",
					"Performance",
					"cqse-avoid-calling-thread-sleep-in-tests",
					"Test Smells"
			),
			new ConfigurationOptionReplacement(
					"Avoid calling `Thread.sleep` inside test methods: Test class name pattern",
					"Performance",
					"Avoid calling `Thread.sleep` inside test methods: Test class name pattern",
					"Test Smells"
			),

			/* Renamed "Error-prone Practices" -> "Assertions" */
			new ConfigurationOptionReplacement("cqse-correct-assert-that-assertions", "Error-prone Practices", "cqse-correct-assert-that-assertions", "Assertions"),

			/* Renamed "Bad Practice" -> "Error-prone Practices" */
			new ConfigurationOptionReplacement("cqse-goto-other-blocks-or-backwards", "Bad Practice", "cqse-goto-other-blocks-or-backwards", "Error-prone Practices"),

			/* Renamed "Disabled Tests" -> "Bad Practice" */
			new ConfigurationOptionReplacement("cqse-do-not-use-suppress-message-attribute", "Disabled Tests", "cqse-do-not-use-suppress-message-attribute", "Bad Practice"),

			/* Renamed "Error-prone Practices" -> "Possible Bugs" */
			new ConfigurationOptionReplacement("cqse-avoid-object-reference-comparison-with-self", "Error-prone Practices", "cqse-avoid-object-reference-comparison-with-self", "Possible Bugs"),

			/* Renamed "Bad Practice" -> "Error-prone Practices" */
			new ConfigurationOptionReplacement("cqse-switch-must-have-default", "Bad Practice", "cqse-switch-must-have-default", "Error-prone Practices"),
			new ConfigurationOptionReplacement("Ignore missing default cases of switch statements", "Bad Practice", "Ignore missing default cases of switch statements", "Error-prone Practices")
	);

	/**
	 * SonarLint rule keys here carry a language prefix, "java:" or "php:". "Exclude (java:S1191)"
	 * is a parameter option, and it follows java:S1191 into "Discouraged APIs". Four Java rules
	 * and one PHP rule leave the deprecated/critical APIs group. The other entries each move a
	 * single rule between groups, for example java:S1700 from "Design Flaws" to "Naming".
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_SONARLINT_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionReplacement(
					"java:S1116",
					"Formatting",
					"java:S1116",
					"Bad Practice"
			),
			new ConfigurationOptionReplacement(
					"java:S1104",
					"Error-prone Practices",
					"java:S1104",
					"Design Flaws"
			),
			new ConfigurationOptionReplacement(
					"java:S1700",
					"Design Flaws",
					"java:S1700",
					"Naming"
			),
			new ConfigurationOptionReplacement(
					"java:S1168",
					"Error-prone Practices",
					"java:S1168",
					"Design Flaws"
			),

			new ConfigurationOptionReplacement(
					"java:S1191",
					DEPRECATED_CRITICAL_APIS,
					"java:S1191",
					"Discouraged APIs"
			),
			new ConfigurationOptionReplacement(
					"Exclude (java:S1191)",
					DEPRECATED_CRITICAL_APIS,
					"Exclude (java:S1191)",
					"Discouraged APIs"
			),
			new ConfigurationOptionReplacement(
					"java:S2112",
					DEPRECATED_CRITICAL_APIS,
					"java:S2112",
					"Discouraged APIs"
			),
			new ConfigurationOptionReplacement(
					"java:S2143",
					DEPRECATED_CRITICAL_APIS,
					"java:S2143",
					"Discouraged APIs"
			),
			new ConfigurationOptionReplacement(
					"java:S3014",
					DEPRECATED_CRITICAL_APIS,
					"java:S3014",
					"Discouraged APIs"
			),

			new ConfigurationOptionReplacement(
					"php:S2001",
					DEPRECATED_CRITICAL_APIS,
					"php:S2001",
					"Discouraged APIs"
			)
	);

	/**
	 * C# SonarLint rule keys have no language prefix. These three move exactly as their Java
	 * counterparts java:S1116, java:S1104 and java:S1168 do in the list above.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_SONARLINT_CS_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionReplacement(
					"S1116",
					"Formatting",
					"S1116",
					"Bad Practice"
			),
			new ConfigurationOptionReplacement(
					"S1104",
					"Error-prone Practices",
					"S1104",
					"Design Flaws"
			),
			new ConfigurationOptionReplacement(
					"S1168",
					"Error-prone Practices",
					"S1168",
					"Design Flaws"
			)
	);

	/**
	 * cert-dcl50-cpp goes from "Bad Practice" to "Potential Injection". Every
	 * clang-analyzer-security check goes to "Critical and Suspicious Statements". FloatLoopCounter
	 * comes from "Possible Bugs", and the insecureAPI checks come from "Discouraged APIs".
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_CLANG_TIDY_MIGRATIONS = Arrays.asList(
			/* Renamed "Bad Practice" -> "Potential Injection" */
			new ConfigurationOptionReplacement("cert-dcl50-cpp", "Bad Practice", "cert-dcl50-cpp", "Potential Injection"),

			/* The clang-analyzer security checks move to "Critical and Suspicious Statements" */
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.FloatLoopCounter",
					"Possible Bugs",
					"clang-analyzer-security.FloatLoopCounter", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.bzero",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.bzero",
					"Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.strcpy",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.strcpy",
					"Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.bcmp",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.bcmp",
					"Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.bcopy",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.bcopy",
					"Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.vfork",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.vfork",
					"Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.getpw",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.getpw",
					"Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement(
					"clang-analyzer-security.insecureAPI.DeprecatedOrUnsafeBufferHandling",
					"Discouraged APIs",
					"clang-analyzer-security.insecureAPI.DeprecatedOrUnsafeBufferHandling",
					"Critical and Suspicious Statements")
	);
}
