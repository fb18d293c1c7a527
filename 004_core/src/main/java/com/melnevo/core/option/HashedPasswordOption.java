package com.melnevo.core.option;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that should be used for {@link IOption} fields containing secrets like passwords.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ ElementType.FIELD })
@JacksonAnnotationsInside
@JsonSerialize(using = PasswordOption.PasswordSerializer.class)
public @interface HashedPasswordOption {
}
