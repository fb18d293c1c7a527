/*
 * Checks an architecture before it is accepted. It walks the component tree and compiles the regex
 * of each include or exclude code mapping. The first syntax error becomes a BadRequestException
 * that names the pattern and its component.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.format.ECodeMappingType;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility functions for working with {@link ArchitectureInfo}
 */
public class ArchitectureInfoUtils {
    /** Validates the architecture and throws a BadRequestException if they are invalid. */
    public static void validate(ArchitectureInfo architecture) {
        validateComponents(architecture.getComponents());
    }

    private static void validateComponents(List<ArchitectureEditorComponentInfo> components) {
        // Sub-components are validated before the component's own mappings, so an invalid pattern
        // deeper in the tree is reported first.
        for (ArchitectureEditorComponentInfo component : components) {
            validateComponents(component.getSubComponents());
            validateCodeMappings(component);
        }
    }

    private static void validateCodeMappings(ArchitectureEditorComponentInfo component) {
        for (String[] mappingData : component.getCodeMappings()) {
            // Element 0 is the mapping type, upper-cased before lookup; a name with no matching
            // constant makes valueOf throw IllegalArgumentException instead of
            // BadRequestException.
            ECodeMappingType codeMappingType = ECodeMappingType.valueOf(mappingData[0].toUpperCase());
            // nothing to be validated for manual/import/catch-all components.
            if (codeMappingType != ECodeMappingType.INCLUDE && codeMappingType != ECodeMappingType.EXCLUDE) {
                continue;
            }
            try {
                // Element 1 is the pattern; it is compiled only to detect syntax errors, and the
                // result is discarded.
                Pattern.compile(mappingData[1]);
            } catch (PatternSyntaxException e) {
                throw new BadRequestException(
                        "Code mapping pattern " + mappingData[1] + " of component " + component.getName() + " is " +
                                "invalid!", e);
            }
        }
    }
}
