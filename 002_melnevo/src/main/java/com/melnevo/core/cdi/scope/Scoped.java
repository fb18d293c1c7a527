/*
 * Defines a runtime qualifier whose value is a scope annotation class, used to tell apart the
 * context beans registered for different custom scopes; Literal builds qualifier instances in code
 * for lookups and bean registration.
 */
package com.melnevo.core.cdi.scope;

import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;

/**
 * Qualifier that marks bean references by their scope value.
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Qualifier
public @interface Scoped {

    Class<? extends Annotation> value();

    /** Literal for instances of {@link Scoped}. */
    final class Literal extends AnnotationLiteral<Scoped> implements Scoped {
        private static final long serialVersionUID = 1L;
        /**
         * AnnotationLiteral derives equals and hashCode from the member methods, so two literals
         * with the same scope class match the same bean.
         */
        private final Class<? extends Annotation> value;

        private Literal(Class<? extends Annotation> value) {
            this.value = Objects.requireNonNull(value, "value");
        }

        /**
         * Rejects a null scope class through the constructor's requireNonNull.
         */
        public static Literal of(Class<? extends Annotation> value) {
            return new Literal(value);
        }

        @Override
        public Class<? extends Annotation> value() {
            return value;
        }
    }
}
