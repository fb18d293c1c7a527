/*
 * Builds the list of 38 JSON migrations for the GoLang CI-Lint V2 upgrade once, at class
 * initialization. It holds 7 deletions of whole rules, 16 deletions of options of two of those
 * rules, 8 deletions of single options of other rules, and 7 renames of options. Each entry is
 * given an option key and a group name, and renames keep the same group while changing the key.
 * createMigrations fills the list in that order, and MIGRATIONS holds the result.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrations as part of the GoLang CI-Lint V2 upgrade.
 */
public class MigrationVersion222GoLangCILintV2Updates {
	/**
	 * Filled by createMigrations during class initialization; every read returns that same list
	 * instance.
	 */
	public static final List<IJsonMigration> MIGRATIONS = createMigrations();

	private static List<IJsonMigration> createMigrations() {
		// The order of the add calls is the order of the resulting list.
		List<IJsonMigration> migrations = new ArrayList<>();
		// Deleted rules:
		migrations.add(new ConfigurationOptionDeletion("golang.gosimple", "Bad Practice"));
		// Rules are deleted together with their sub-keys, e.g. golang.gosimple and
		// golang.gosimple.checks, both in Bad Practice.
		migrations.add(new ConfigurationOptionDeletion("golang.gosimple.checks", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.stylecheck", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.stylecheck.checks", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.tenv", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.tenv.all", "Bad Practice"));
		// golang.wsl is the only deleted rule filed under Formatting, and its options below use
		// the same group.
		migrations.add(new ConfigurationOptionDeletion("golang.wsl", "Formatting"));

		// Deleted options of the deleted rules above
		for (String option : List.of("allow-assign-and-anything", "allow-assign-and-call", "allow-cuddle-declarations", "allow-cuddle-with-calls", "allow-cuddle-with-rhs", "allow-multiline-assign", "allow-separated-leading-comment", "allow-trailing-comment", "error-variable-names", "force-case-trailing-whitespace", "force-err-cuddling", "force-short-decl-cuddling", "strict-append")) {
			// Builds 13 keys by prefixing golang.wsl., e.g. strict-append becomes
			// golang.wsl.strict-append, all in Formatting.
			migrations.add(new ConfigurationOptionDeletion("golang.wsl." + option, "Formatting"));
		}
		for (String option : List.of("dot-import-whitelist", "http-status-code-whitelist", "initialisms")) {
			// Same pattern for 3 stylecheck keys, e.g. golang.stylecheck.initialisms, in Bad
			// Practice.
			migrations.add(new ConfigurationOptionDeletion("golang.stylecheck." + option, "Bad Practice"));
		}

		// Removed options:
		migrations.add(new ConfigurationOptionDeletion("golang.asasalint.ignore-test", "Error-prone Practices"));
		// Each removed option is deleted from its own rule's group, so the group differs per line,
		// e.g. Complexity for cyclop and Member Ordering for gci.
		migrations.add(new ConfigurationOptionDeletion("golang.cyclop.skip-tests", "Complexity"));
		migrations.add(new ConfigurationOptionDeletion("golang.exhaustive.check-generated", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.gci.skip-generated", "Member Ordering"));
		migrations.add(new ConfigurationOptionDeletion("golang.goconst.ignore-tests", "Redundant Literals"));
		migrations.add(new ConfigurationOptionDeletion("golang.gosec.exclude-generated", "Critical and Suspicious Statements"));
		migrations.add(new ConfigurationOptionDeletion("golang.gosmopolitan.ignore-tests", "Error-prone Practices"));
		migrations.add(new ConfigurationOptionDeletion("golang.revive.ignore-generated-header", "Modernization"));

		// Renamed options:
		migrations.add(new ConfigurationOptionReplacement("golang.goconst.ignore-strings", "Redundant Literals", "golang.goconst.ignore-string-values", "Redundant Literals"));
		// Old and new group are the same on every rename; only the key's spelling changes, e.g.
		// golang.predeclared.q becomes golang.predeclared.qualified-name.
		migrations.add(new ConfigurationOptionReplacement("golang.misspell.ignore-words", "Comment Quality", "golang.misspell.ignore-rules", "Comment Quality"));
		migrations.add(new ConfigurationOptionReplacement("golang.predeclared.q", "Name Shadowing", "golang.predeclared.qualified-name", "Name Shadowing"));
		// The wrapcheck renames turn camelCase keys into hyphenated ones, e.g. ignoreSigs becomes
		// ignore-sigs.
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignoreSigs", "Imprecise Handling", "golang.wrapcheck.ignore-sigs", "Imprecise Handling"));
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignoreSigRegexps", "Imprecise Handling", "golang.wrapcheck.ignore-sig-regexps", "Imprecise Handling"));
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignorePackageGlobs", "Imprecise Handling", "golang.wrapcheck.ignore-package-globs", "Imprecise Handling"));
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignoreInterfaceRegexps", "Imprecise Handling", "golang.wrapcheck.ignore-interface-regexps", "Imprecise Handling"));
		return migrations;
	}
}
