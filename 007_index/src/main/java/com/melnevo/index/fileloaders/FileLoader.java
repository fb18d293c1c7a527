package com.melnevo.index.fileloaders;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Annotation to mark classes as file loaders.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface FileLoader {

	/**
	 * Supported file extension of the annotated file loader. (e.g. "csv")
	 */
	String extension();
}
