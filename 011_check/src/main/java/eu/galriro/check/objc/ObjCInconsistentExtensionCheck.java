package eu.galriro.check.objc;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Objective-C check that verifies that the file extensions used are consistent
 * with the language that is declared in the {@link Check}.
 */
@Check(id = "cqse-objc-inconsistent-extension", languages = { ELanguage.OBJECTIVE_C,
        ELanguage.OBJECTIVE_CPP }, groupName = "Naming")
public class ObjCInconsistentExtensionCheck extends CheckImplementationBase {

    /** Default format string to instantiate a finding with. */
    private static final String FINDING_MESSAGE = "%s source files and headers should use file extensions specific to %s: %s";

    /** The file extensions that are expected for {@link ELanguage#OBJECTIVE_C}. */
    @CheckOption(name = "Expected Objective-C File Extensions", description = "Extensions that every file containing Objective-C code is expected to have")
    private Set<String> objcExpectedExtensions = Set.of("h", "m");

    /** The file extensions that are expected for {@link ELanguage#OBJECTIVE_CPP}. */
    private final Set<String> objCppExpectedExtensions = Set.of("h", "mm");

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {

        // Any language other than Objective-C falls into the Objective-C++ branch.
        Set<String> expectedExtensions;
        String expectedLanguage;
        // The Objective-C extensions are configurable as a check option, while the Objective-C++
        // set is fixed.
        if (context.getLanguage() == ELanguage.OBJECTIVE_C) {
            expectedLanguage = "Objective-C";
            expectedExtensions = objcExpectedExtensions;
        } else {
            expectedLanguage = "Objective-CPP";
            expectedExtensions = objCppExpectedExtensions;
        }

        // A path without an extension yields null here and is always reported.
        String extension = FileSystemUtils.getFileExtension(context.getUniformPath());
        // Comparison is case-sensitive, so "M" does not match "m".
        if (extension == null || !expectedExtensions.contains(extension)) {
            // Sorting keeps the message stable even though Set.of has no iteration order; for
            // example {"m","h"} prints as "h, m".
            String sortedExpectedExtensions = StringUtils.concat(expectedExtensions.stream().sorted().toList(), ", ");
            buildFinding(String.format(FINDING_MESSAGE, expectedLanguage, expectedLanguage, sortedExpectedExtensions),
                    buildLocation().forElement()).createAndStore();
        }
    }
}
