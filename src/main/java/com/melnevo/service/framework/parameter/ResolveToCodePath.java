package com.melnevo.service.framework.parameter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link org.solmerio.lib.commons.uniformpath.UniformPath} parameter of a service that is resolved to the
 * code path it stands for (see {@link org.solmerio.lib.commons.uniformpath.UniformPath#resolveToCodePath()}): a path
 * in a code scope is taken as the same path in the code. A path that names no code answers 400.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
public @interface ResolveToCodePath {
}
