/*
 * Token that always reports C as its language; its package-private constructor passes type,
 * offset, line number, text and origin ID unchanged to V123Token.
 */
package com.melnevo.index.migration.v123_compile_commands;

public class V123CToken extends V123Token {
    private static final long serialVersionUID = 1;

    V123CToken(V123ETokenType type, long offset, int lineNumber, String text, String originId) {
        super(type, offset, lineNumber, text, originId);
    }

    /** {@inheritDoc} */
    @Override
    public V123ELanguage getLanguage() {
        return V123ELanguage.C;
    }

}
