/*
 * Token read back as a C++ token: getLanguage always returns CPP, and all other state is passed to
 * V123Token.
 */
package com.melnevo.index.migration.v123_compile_commands;

public class V123CPPToken extends V123Token {

    private static final long serialVersionUID = 1L;

    V123CPPToken(V123ETokenType type, long offset, int lineNumber, String text, String originId) {
        super(type, offset, lineNumber, text, originId);
    }

    @Override
    public V123ELanguage getLanguage() {
        return V123ELanguage.CPP;
    }

}
