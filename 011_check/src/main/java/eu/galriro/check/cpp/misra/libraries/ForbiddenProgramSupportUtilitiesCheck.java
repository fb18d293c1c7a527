package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-program-support-utilities</code>
 * (<i>The program support utilities abort, exit, getenv and system shall
 * not be used.</i>).
 */
@Check(id = "cqse-forbidden-program-support-utilities", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenProgramSupportUtilitiesCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden program support utilities. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("abort", "exit", "getenv", "system");

    // The same static set is returned on every call. Each of the four utilities is listed by its
    // bare function name.
    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }
}
