/*
 * Reuses the this-insertion detection for C++, where the token after this is the arrow in
 * this->member.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.java.ThisKeywordInsertionDetector;

import eu.galriro.check.framework.scanner.ETokenType;

public class CppThisKeywordInsertionDetector extends ThisKeywordInsertionDetector {
    @Override
    protected ETokenType getThisAppendix() {
        return ETokenType.POINTERTO;
    }
}
