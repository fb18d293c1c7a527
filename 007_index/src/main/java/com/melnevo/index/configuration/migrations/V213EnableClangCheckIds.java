/*
 * Copies the enablement of the legacy Other check in the Clang analysis group onto each
 * finer-grained Clang check ID, editing the profile tree in place. migrateJson locates the group
 * and its options object, reads the Other value as text, and writes it under every listed ID that
 * has no entry yet. Nothing changes when the group, the options or the Other entry is missing, or
 * when Other is OFF or UNDECIDED.
 */
package com.melnevo.index.configuration.migrations;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Arrays;
import java.util.List;

/**
 * Migrates the new Clang specific check IDs to have the same enablement it did when only the {@value #OTHER_CHECK_ID}
 * check ID existed.
 */
public class V213EnableClangCheckIds implements IJsonMigration {

	public static final String EXTERNAL_CLANG_ANALYSIS_GROUP = "Static analysis (Clang)";
	public static final String OTHER_CHECK_ID = "Other";

	/**
	 * Order has no effect on the result, because each ID is filled independently of the others.
	 */
	private static final List<String> NEW_CLANG_CHECK_IDS = Arrays.asList( //
			"Error handling",  //
			"Coding conventions (Apple)", //
			"C++ object lifecycle", //
			"C++ move semantics", //
			"Security error", //
			"Unused code", //
			"Tainted data used", //
			"Stream handling error", //
			"Performance", //
			"CERT Environment (ENV)", //
			"Code clone", //
			"WebKit coding guidelines", //
			"Type Error", //
			"Suspicious operation", //
			"General", //
			"Lock checker", //
			"Fuchsia Handle Error", //
			"Unix Stream API Error", //
			"debug", //
			"Core Foundation/Objective-C", //
			"ARC and @properties", //
			"ARC Casting Rules", //
			"ARC Parse Issue", //
			"ARC Retain Cycle", //
			"ARC Semantic Issue", //
			"ARC Weak References", //
			"API Notes Issue", //
			"AST Deserialization Issue", //
			"AST Serialization Issue", //
			"Backend Issue", //
			"Codegen ABI Check", //
			"Command line", //
			"Concepts Issue", //
			"Coroutines Issue", //
			"Generics Issue", //
			"Lambda Issue", //
			"Cocoa API Issue", //
			"Documentation Issue", //
			"Format String Issue", //
			"Dependency Directive Source Scanner Issue", //
			"Modules Issue", //
			"Deprecations", //
			"#pragma message Directive", //
			"Inline Assembly Issue", //
			"Instrumentation Issue", //
			"Lexical or Preprocessor Issue", //
			"Parse Issue", //
			"Nullability Issue", //
			"OpenMP Issue", //
			"Refactoring Invocation Issue", //
			"Related Result Type Issue", //
			"Semantic Issue", //
			"SourceMgr Reported Issue", //
			"Undefined Behavior Sanitizer", //
			"Unused Entity Issue", //
			"Value Conversion Issue", //
			"User-Defined Issue", //
			"Verification", //
			"VTable ABI Issue" //
	);

	/**
	 * Returns a list of new Clang specific check IDs.
	 */
	public static List<String> getCheckIdsToEnable() {
		// Returns the shared constant itself, not a copy.
		return NEW_CLANG_CHECK_IDS;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		ObjectNode clangGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile,
				EXTERNAL_CLANG_ANALYSIS_GROUP);
		if (clangGroup == null) {
			return;
		}
		// The cast assumes options is an object node; any other non-null node type would throw
		// ClassCastException.
		ObjectNode options = (ObjectNode) clangGroup.get("options");
		if (options == null || !options.has(OTHER_CHECK_ID)) {
			return;
		}

		// The text is compared against enum constant names below and copied verbatim to the new
		// IDs.
		String otherEnablement = options.get(OTHER_CHECK_ID).asText();

		// OFF and UNDECIDED enablements are not copied to the new check IDs
		if (EFindingEnablement.OFF.name().equals(otherEnablement) ||
				EFindingEnablement.UNDECIDED.name().equals(otherEnablement)) {
			return;
		}

		for (String checkId : NEW_CLANG_CHECK_IDS) {
			// Existing entries win. If Other holds X and Performance already has its own value,
			// Performance keeps that value and only IDs without an entry receive X.
			if (!options.has(checkId)) {
				options.put(checkId, otherEnablement);
			}
		}
	}
}
