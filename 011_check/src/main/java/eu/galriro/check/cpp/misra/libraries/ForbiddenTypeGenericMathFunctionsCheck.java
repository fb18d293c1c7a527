/*
 * Reports calls to the type-generic math names only in files that include <tgmath.h>. The names
 * themselves are plain math.h and complex.h functions, so the include decides whether a call is
 * reported.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-type-generic-math-functions</code>
 * (<i>The functions of <tgmath.h> shall not be used.</i>).
 *
 * */
@Check(id = "cqse-forbidden-type-generic-math-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenTypeGenericMathFunctionsCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden type generic math functions. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("fabs", "exp", "log", "pow", "sqrt",
            "sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh", "tanh", "asinh", "acosh", "atanh", "atan2",
            "cbrt", "ceil", "copysign", "erf", "erfc", "exp2", "expm1", "fdim", "floor", "fma", "fmax", "fmin", "fmod",
            "frexp", "hypot", "ilogb", "ldexp", "lgamma", "llrint", "llround", "log10", "log1p", "log2", "logb", "lrint",
            "lround", "nearbyint", "nextafter", "nexttoward", "remainder", "remquo", "rint", "round", "scalbln",
            "scalbn", "tgamma", "trunc", "carg", "conj", "creal", "cimag", "cproj");

    // The include test runs first and ends the check with no findings when it fails; only after it
    // passes does the inherited scan for the listed calls run. For example, sqrt is reported with
    // #include <tgmath.h> but not with only #include <math.h>.
    @Override
    public void execute() throws CheckException {
        if (!includesTgmath()) {
            return;
        }

        super.execute();
    }

    /** Determines if <tgmath.h> is included. */
    private boolean includesTgmath() throws CheckException {
        // Searches filtered, not preprocessed, tokens for an include directive whose text contains
        // <tgmath.h>. The quoted form "tgmath.h" does not match, and the directive may sit
        // anywhere in the file.
        return CollectionUtils.anyMatch(context.getTokens(ECodeViewOption.FILTERED),
                token -> token.getType() == ETokenType.PREPROCESSOR_INCLUDE && token.getText().contains("<tgmath.h>"));
    }

    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }
}
