package com.melnevo.core.cdi;

import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to inject {@link IGlobalIndex} without worrying about the name of your index. The index is opened via the
 * IndexLayer and application scoped.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
public @interface GlobalIndex {

	/** Literal. */
	@SuppressWarnings("AnnotationLiteralNamingConvention")
	final class Literal extends AnnotationLiteral<GlobalIndex> implements GlobalIndex {

		/** Uid. */
		private static final long serialVersionUID = 1L;

		/** Singleton. */
		public static final Literal INSTANCE = new Literal();

		/** Ctor. */
		private Literal() {
		}
	}
}
