package com.melnevo.service.framework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose path names a project ({@code {project}}) but that must not have the project's storage
 * system opened for it, e.g. because it deletes the project. The project's ids are still available if the project
 * exists, and a missing project is left to the method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface NoProjectStorageSystem {
}
