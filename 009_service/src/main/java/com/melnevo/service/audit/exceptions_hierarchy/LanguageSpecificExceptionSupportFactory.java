package com.melnevo.service.audit.exceptions_hierarchy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

/**
 * Factory class to create an {@link ILanguageSpecificExceptionSupport} for the given {@link ELanguage}.
 */
public class LanguageSpecificExceptionSupportFactory {
    /**
     * Returns the {@link ILanguageSpecificExceptionSupport} for the given {@link ELanguage} if available.
     */
    public static Optional<ILanguageSpecificExceptionSupport> getForLanguage(ELanguage language) {
        // Languages without an implementation yield an empty Optional rather than a default, so
        // callers must handle absence.
        return switch (language) {
            case JAVA -> Optional.of(new JavaSpecificExceptionSupport());
            case CS -> Optional.of(new CSharpSpecificExceptionSupport());
            default -> Optional.empty();
        };
    }
}
