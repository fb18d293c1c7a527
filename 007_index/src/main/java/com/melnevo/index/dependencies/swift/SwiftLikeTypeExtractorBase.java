package com.melnevo.index.dependencies.swift;

import com.melnevo.index.dependencies.ShallowEntityTypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Extracts type names from Swift-Like files since they do not need to match the file name. */
public abstract class SwiftLikeTypeExtractorBase extends ShallowEntityTypeExtractorBase {

	/** Returns whether the given entity is the declaration of an interface or class */
	protected abstract boolean isDeclarationOfInterfaceOrClass(ShallowEntity entity);

	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		List<Type> types = new ArrayList<>();

		// Only top-level type entities are checked; nested types are not extracted.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(entities,
				EShallowEntityType.TYPE)) {
			if (isDeclarationOfInterfaceOrClass(entity)) {
				String className = entity.getName();
				// The Objective-C parser is used for Swift too, so both languages share the
				// superclass detection.
				Optional<String> superClassName = LanguageFeatureParser.OBJECTIVE_C.getSuperClassName(entity);
				if (superClassName.isPresent()) {
					// Only one supertype is recorded even when more are declared.
					types.add(new Type(className, List.of(superClassName.get())));
				} else {
					types.add(new Type(className));
				}
			}
		}
		return types;
	}
}
