/*
 * Supplies the time.h function names that the inherited unwanted-call check reports, and makes it
 * read filtered, preprocessed code.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-time-date-functions</code>
 * (<i>The functions of <time.h> shall not be used.</i>).
 * */
@Check(id = "cqse-forbidden-time-date-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenTimeDateFunctionsCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden time/date functions. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("difftime", "time", "clock",
            "asctime", "ctime", "strftime", "wcsftime", "gmtime", "localtime", "mktime");

    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }

    // Unlike the other forbidden-function checks in this package, this one overrides the code
    // view, so the base check works on preprocessed code, where tokens come after macro expansion.
    @Override
    protected ECodeViewOption getCodeViewOption() {
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }
}
