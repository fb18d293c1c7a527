/*
 * Holds the data for one configuration migration, which moves checks and their options out of an
 * old check group into more specific groups. The class has no methods. Its only public member is a
 * list of replacement entries, each built from four strings. In every entry the first and third
 * strings are identical, so a check or option keeps its name and only its group changes.
 * Option-style entries, such as a name pattern, a "test_parent_classes" setting or
 * "customAssertionMethods (java:S2699)", sit beside their check and target the same group, so a
 * check and its settings land together. The list comes from Arrays.asList, so its size is fixed:
 * add or remove throws UnsupportedOperationException, while set still replaces an element.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * The "Test Smells" check group mainly contained checks detecting test problems. This migration replaces listings of
 * the "Test Smells" group with appropriate specific check groups for all project configurations.
 */
public class MigrationVersion205RemoveTestSmellGroup {

    /**
     * Old group name used as the second argument of almost every entry, so renaming it changes
     * which group all of those entries are read from. Two entries pass a different literal
     * instead: "php:S2699" takes "Assertions" and "S2925" takes "Test Performance". The list
     * therefore moves options out of more than one group, not only this one. The list's own doc
     * comment is therefore broader than "Test Smells" alone. An entry added later that names this
     * group should use the constant rather than a new literal, so that every entry stays tied to
     * the same spelling of the group name.
     */
    private static final String TEST_SMELLS = "Test Smells";

    /** Replacements moving the checks and their options from the old group to the new specific groups. */
    public static final List<ConfigurationOptionMigrationBase> MIGRATION_205_CHECK_MIGRATIONS = Arrays.asList(
        // Possible Bugs
        new ConfigurationOptionReplacement("cqse-missing-test-annotation", TEST_SMELLS, "cqse-missing-test-annotation",
            "Possible Bugs"),
        new ConfigurationOptionReplacement("Annotation in JUnit test class missing: Test class name pattern",
            TEST_SMELLS, "Annotation in JUnit test class missing: Test class name pattern", "Possible Bugs"),
        // Code Organization
        new ConfigurationOptionReplacement("cqse-unit-test-package-match", TEST_SMELLS, "cqse-unit-test-package-match",
            "Code Organization"),
        new ConfigurationOptionReplacement("Test class name ending", TEST_SMELLS, "Test class name ending",
            "Code Organization"),
        // Naming
        new ConfigurationOptionReplacement("cqse-test-class-naming-convention", TEST_SMELLS,
            "cqse-test-class-naming-convention", "Naming"),
        new ConfigurationOptionReplacement("Test class naming convention: naming pattern", TEST_SMELLS,
            "Test class naming convention: naming pattern", "Naming"),
        // Runtime Performance
        new ConfigurationOptionReplacement("cqse-avoid-calling-thread-sleep-in-tests", TEST_SMELLS,
            "cqse-avoid-calling-thread-sleep-in-tests", "Runtime Performance"),
        new ConfigurationOptionReplacement("Avoid calling `Thread.sleep` inside test methods: Test class name pattern",
            TEST_SMELLS, "Avoid calling `Thread.sleep` inside test methods: Test class name pattern",
            "Runtime Performance"),
        new ConfigurationOptionReplacement("cqse-junit-assert-with-multiple-conditions", TEST_SMELLS,
            "cqse-junit-assert-with-multiple-conditions", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S3414", TEST_SMELLS, "java:S3414", "Code Organization"),
        new ConfigurationOptionReplacement("java:S2925", TEST_SMELLS, "java:S2925", "Runtime Performance"),
        new ConfigurationOptionReplacement("java:S1607", TEST_SMELLS, "java:S1607", "Disabled Tests"),
        new ConfigurationOptionReplacement("php:S1607", TEST_SMELLS, "php:S1607", "Disabled Tests"),
        new ConfigurationOptionReplacement("java:S3415", TEST_SMELLS, "java:S3415", "Assertions"),
        new ConfigurationOptionReplacement("java:S6068", TEST_SMELLS, "java:S6068", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S5803", TEST_SMELLS, "java:S5803", "Design Flaws"),
        new ConfigurationOptionReplacement("java:S5777", TEST_SMELLS, "java:S5777", "Error-prone Practices"),
        new ConfigurationOptionReplacement("java:S2186", TEST_SMELLS, "java:S2186", "Error-prone Practices"),
        new ConfigurationOptionReplacement("java:S2924", TEST_SMELLS, "java:S2924", "Unused Code"),
        new ConfigurationOptionReplacement("java:S2188", TEST_SMELLS, "java:S2188", "Design Flaws"),
        new ConfigurationOptionReplacement("java:S5790", TEST_SMELLS, "java:S5790", "Error-prone Practices"),
        new ConfigurationOptionReplacement("java:S5786", TEST_SMELLS, "java:S5786", "Bad Practice"),
        new ConfigurationOptionReplacement("java:S5810", TEST_SMELLS, "java:S5810", "Disabled Tests"),
        new ConfigurationOptionReplacement("java:S5826", TEST_SMELLS, "java:S5826", "Possible Bugs"),
        new ConfigurationOptionReplacement("java:S5969", TEST_SMELLS, "java:S5969", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S6073", TEST_SMELLS, "java:S6073", "Test Expressiveness"),
        new ConfigurationOptionReplacement("php:S5783", TEST_SMELLS, "php:S5783", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S5783", TEST_SMELLS, "java:S5783", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S5778", TEST_SMELLS, "java:S5778", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S5976", TEST_SMELLS, "java:S5976", "Test Expressiveness"),
        new ConfigurationOptionReplacement("php:S5899", TEST_SMELLS, "php:S5899", "Disabled Tests"),
        new ConfigurationOptionReplacement("java:S2187", TEST_SMELLS, "java:S2187", "Possible Bugs"),
        new ConfigurationOptionReplacement("TestClassNamePattern (java:S2187)", TEST_SMELLS,
            "TestClassNamePattern (java:S2187)", "Possible Bugs"),
        new ConfigurationOptionReplacement("php:S2187", TEST_SMELLS, "php:S2187", "Possible Bugs"),
        new ConfigurationOptionReplacement("java:S5973", TEST_SMELLS, "java:S5973", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S2699", TEST_SMELLS, "java:S2699", "Test Expressiveness"),
        new ConfigurationOptionReplacement("customAssertionMethods (java:S2699)", TEST_SMELLS,
            "customAssertionMethods (java:S2699)", "Test Expressiveness"),
        new ConfigurationOptionReplacement("php:S2699", "Assertions", "php:S2699", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S5977", TEST_SMELLS, "java:S5977", "Test Expressiveness"),
        new ConfigurationOptionReplacement("java:S3658", TEST_SMELLS, "java:S3658", "Test Expressiveness"),
        new ConfigurationOptionReplacement("S3415", TEST_SMELLS, "S3415", "Test Expressiveness"),
        new ConfigurationOptionReplacement("S2699", TEST_SMELLS, "S2699", "Test Expressiveness"),
        new ConfigurationOptionReplacement("S2760", TEST_SMELLS, "S2760", "Test Expressiveness"),
        new ConfigurationOptionReplacement("S2187", TEST_SMELLS, "S2187", "Possible Bugs"),
        new ConfigurationOptionReplacement("S2925", "Test Performance", "S2925", "Runtime Performance"),
        new ConfigurationOptionReplacement("balanced_xctest_lifecycle", TEST_SMELLS, "balanced_xctest_lifecycle",
            "Test Expressiveness"),
        new ConfigurationOptionReplacement("balanced_xctest_lifecycle.test_parent_classes", TEST_SMELLS,
            "balanced_xctest_lifecycle.test_parent_classes", "Test Expressiveness"),
        new ConfigurationOptionReplacement("empty_xctest_method", TEST_SMELLS, "empty_xctest_method", "Possible Bugs"),
        new ConfigurationOptionReplacement("empty_xctest_method.test_parent_classes", TEST_SMELLS,
            "empty_xctest_method.test_parent_classes", "Possible Bugs"),
        new ConfigurationOptionReplacement("private_unit_test", TEST_SMELLS, "private_unit_test", "Disabled Tests"),
        new ConfigurationOptionReplacement("private_unit_test.test_parent_classes", TEST_SMELLS,
            "private_unit_test.test_parent_classes", "Disabled Tests"),
        new ConfigurationOptionReplacement("private_unit_test.regex", TEST_SMELLS, "private_unit_test.regex",
            "Disabled Tests"),
        new ConfigurationOptionReplacement("quick_discouraged_focused_test", TEST_SMELLS,
            "quick_discouraged_focused_test", "Disabled Tests"),
        new ConfigurationOptionReplacement("quick_discouraged_pending_test", TEST_SMELLS,
            "quick_discouraged_pending_test", "Disabled Tests"),
        new ConfigurationOptionReplacement("single_test_class", TEST_SMELLS, "single_test_class", "Code Organization"),
        new ConfigurationOptionReplacement("single_test_class.test_parent_classes", TEST_SMELLS,
            "single_test_class.test_parent_classes", "Code Organization"),
        new ConfigurationOptionReplacement("test_case_accessibility", TEST_SMELLS, "test_case_accessibility",
            "Test Expressiveness"),
        new ConfigurationOptionReplacement("test_case_accessibility.allowed_prefixes", TEST_SMELLS,
            "test_case_accessibility.allowed_prefixes", "Test Expressiveness"),
        new ConfigurationOptionReplacement("test_case_accessibility.test_parent_classes", TEST_SMELLS,
            "test_case_accessibility.test_parent_classes", "Test Expressiveness"),
        new ConfigurationOptionReplacement("xct_specific_matcher", TEST_SMELLS, "xct_specific_matcher",
            "Test Expressiveness"),
        new ConfigurationOptionReplacement("xct_specific_matcher.matchers", TEST_SMELLS,
            "xct_specific_matcher.matchers", "Test Expressiveness"),
        new ConfigurationOptionReplacement("CL_SAUNIT_LEGACY_CI_CHECK_CONV[ListCmd](W)", TEST_SMELLS,
            "CL_SAUNIT_LEGACY_CI_CHECK_CONV[ListCmd](W)", "Discouraged APIs"),
        new ConfigurationOptionReplacement("CL_SAUNIT_LEGACY_CI_CHECK_CONV[MethEmpty](W)", TEST_SMELLS,
            "CL_SAUNIT_LEGACY_CI_CHECK_CONV[MethEmpty](W)", "Possible Bugs"),
        new ConfigurationOptionReplacement("CL_SAUNIT_LEGACY_CI_CHECK_CONV[Dialog](W)", TEST_SMELLS,
            "CL_SAUNIT_LEGACY_CI_CHECK_CONV[Dialog](W)", "Discouraged APIs"),
        new ConfigurationOptionReplacement("CL_SAUNIT_LEGACY_CI_CHECK[Info](N)", TEST_SMELLS,
            "CL_SAUNIT_LEGACY_CI_CHECK[Info](N)", "Discouraged APIs"),
        new ConfigurationOptionReplacement("CL_SAUNIT_LEGACY_CI_CHECK[Tolerable](W)", TEST_SMELLS,
            "CL_SAUNIT_LEGACY_CI_CHECK[Tolerable](W)", "Discouraged APIs"),
        new ConfigurationOptionReplacement("cqse.hism.hisl_0023", TEST_SMELLS, "cqse.hism.hisl_0023",
            "Test Expressiveness")
    );
}
