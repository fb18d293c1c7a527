package com.melnevo.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Different static utilities for the extraction of dependencies from C/C++ code.
 */
public class CppDependencyUtils {


    /**
     * Checks if a given method entity is static or not. This is done by iterating over the tokens of the method and
     * checking if a static token appears before the first identifier.
     */
    public static boolean isStaticMethod(ShallowEntity method) {
        for (IToken token : method.includedTokens()) {
            if (token.getType() == ETokenType.STATIC) {
                return true;
            }
            // Only qualifiers before the first identifier count, so "static" after the return
            // type's identifier is missed.
            if (token.getType() == ETokenType.IDENTIFIER) {
                return false;
            }
        }
        return false;
    }


    /**
     * Returns the method name qualified with the names of the enclosing types and modules. Returns 'null' if any of
     * these parents has an empty name.
     */
    public static String getMethodName(ShallowEntity method) {
        String name = getFullName(method);

        ShallowEntity parent = method.getParent();

        // Only enclosing types and modules qualify the name; the climb stops at any other parent,
        // such as a method.
        while (parent != null && (parent.getType() == EShallowEntityType.TYPE
                || parent.getType() == EShallowEntityType.MODULE)) {

            // No name is returned for empty scope names
            if (StringUtils.isEmpty(parent.getName())) {
                // An anonymous scope cannot be named, so the method gets no dependency.
                return null;
            }
            // Each level uses the parent's own qualifiers too, so "namespace a { class b::c { void
            // f(); } }" yields "a::b::c::f".
            name = getFullName(parent) + "::" + name;
            parent = parent.getParent();
        }

        return name;
    }

    /**
     * Returns the name of the element, prefixed with the scope qualifiers that directly precede the name token in the
     * element's tokens.
     */
    private static String getFullName(ShallowEntity namedElement) {

        String name = namedElement.getName();
        List<IToken> tokens = namedElement.includedTokens();
        int i = 0;
        // Find name
        do {
            // Takes the first name token not followed by "::"; an earlier "A::name" use is treated
            // as a qualifier, not the name.
            if (tokens.get(i).getText().equals(name)
                    && (i + 1 >= tokens.size() || tokens.get(i + 1).getType() != ETokenType.SCOPE)) {
                // The scope operator, if any, is directly before the name token
                i--;
                // Walks backwards over "X ::" pairs. For "A :: B :: f", name f becomes "A::B::f".
                // The loop stops before index 0, so a qualifier can be the first token but a "::"
                // cannot.
                while (i > 0 && tokens.get(i).getType() == ETokenType.SCOPE) {
                    // Prepend the qualifier before the scope operator
                    name = tokens.get(i - 1).getText() + "::" + name;
                    i -= 2;
                }
                return name;
            }
            i++;
        } while (i < tokens.size());

        // If the name never appears among the tokens, the plain name is returned unqualified.
        return name;
    }

    /** Normalizes a header path to lower case. */
    public static String normalizeHeaderPath(String headerPath) {
        return headerPath.toLowerCase();
    }


}
