package com.melnevo.core.option;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.commons.util.PasswordSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

/** To be used in combination with {@link OptionFieldDescription}. The annotated {@link String} field will be excluded when serializing to JSON. */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
@JacksonAnnotationsInside
@JsonSerialize(using = PasswordSerializer.class)
public @interface PasswordOption {
	// Only annotation
}
