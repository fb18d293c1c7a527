package com.melnevo.core.cdi;

import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

import java.io.Serial;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Qualifier for fields, methods and parameters that refer to beans belonging to a project index.
 */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface ProjectIndex {

	/**
	 * An implementation of the {@link ProjectIndex} annotation, used to select qualified beans programmatically.
	 */
	final class Literal extends AnnotationLiteral<ProjectIndex> implements ProjectIndex {

		/** Singleton instance of the {@link ProjectIndex} annotation. */
		public static final Literal INSTANCE = new Literal();

		/**
		 * AnnotationLiteral is Serializable, so this keeps the serialized form stable; the
		 * annotation has no members, so every instance is equal and INSTANCE can be shared.
		 */
		@Serial
		private static final long serialVersionUID = 1L;
	}
}
