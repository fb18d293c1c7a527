package com.melnevo.core.cdi;

import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.util.AnnotationLiteral;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks classes or fields that should not be shared between two operations or plugin initializations.
 */
@NormalScope
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Inherited
@Documented
@IndexAnnotated
public @interface OperationScoped {
	/**
	 * Literal instance of this annotation.
	 */
	@SuppressWarnings("all")
	final class Literal extends AnnotationLiteral<OperationScoped> implements OperationScoped {
		/**
		 * Singleton instance of this annotation.
		 */
		public static final Literal INSTANCE = new Literal();

		private static final long serialVersionUID = 1L;
	}
}
