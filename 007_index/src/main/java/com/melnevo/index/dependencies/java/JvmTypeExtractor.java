/*
 * Turns shallow-parsed entities into JVM types, each with its super types, by walking them with a
 * fresh JvmTypeVisitor.
 */
package com.melnevo.index.dependencies.java;

import com.melnevo.index.dependencies.ShallowEntityTypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Implements a JVM class name extraction based on shallow parser results.
 */
public class JvmTypeExtractor extends ShallowEntityTypeExtractorBase {

	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		// A new visitor per call keeps package and scope state from carrying over between calls.
		JvmTypeVisitor visitor = new JvmTypeVisitor();
		ShallowEntity.traverse(entities, visitor);
		return visitor.getTypes();
	}

}
