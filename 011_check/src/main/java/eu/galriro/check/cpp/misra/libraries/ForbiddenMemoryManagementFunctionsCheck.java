package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-memory-management-functions</code>
 * (<i>The library functions calloc, malloc, realloc and free
 * from <stdlib.h> shall not be used.</i>).
 *
 * */
@Check(id = "cqse-forbidden-memory-management-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenMemoryManagementFunctionsCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden memory management functions. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("calloc", "malloc", "realloc",
            "free");

    // The same static set is returned on every call. It holds the four allocation and release
    // functions as plain names without qualification.
    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }
}
