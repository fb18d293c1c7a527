package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-conversion-functions</code>
 * (<i>The atof, atoi, atol and atoll functions
 * of <stdlib.h> shall not be used.</i>).
 *
 * */
@Check(id = "cqse-forbidden-conversion-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenConversionFunctionsCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden conversion functions. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("atof", "atoi", "atol", "atoll");

    // The same static set is returned on every call. The names are plain function names with no
    // header or namespace qualification.
    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }
}
