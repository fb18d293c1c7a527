package org.solmerio.lib.commons.lang;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that is conceptually final but must stay non-final so that it can be proxied (e.g. by CDI). It must
 * not be subclassed otherwise.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ProxyableFinal {
	// Marker annotation
}
