/*
 * Lists bsearch and qsort as the function names that the inherited unwanted-call check reports.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-search-sort-functions</code>
 * (<i>The bsearch and qsort of <stdlib.h> shall
 * not be used.</i>).
 */
@Check(id = "cqse-forbidden-search-sort-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenSearchSortFunctionsCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden search/sort functions. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("bsearch", "qsort");

    // Returns the same static set on every call, and every instance of this check shares it, so
    // callers must not modify it.
    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }
}
