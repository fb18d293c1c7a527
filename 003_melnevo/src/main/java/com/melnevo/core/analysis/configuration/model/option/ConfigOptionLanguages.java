package com.melnevo.core.analysis.configuration.model.option;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marking the field to have allowed language values. Used for displaying this information in the UI
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigOptionLanguages {

    /**
     * Languages which should be displayed in the UI
     */
    ELanguage[] languages();
}
