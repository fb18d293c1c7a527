package com.melnevo.service.findings.refactoring;

/**
 * Exception that can occur during refactoring analysis
 */
public class RefactoringAnalysisException extends Exception {

    /**
     * Required because Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public RefactoringAnalysisException(String message) {
        super(message);
    }

}
