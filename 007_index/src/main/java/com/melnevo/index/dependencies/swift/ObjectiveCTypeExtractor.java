package com.melnevo.index.dependencies.swift;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Extracts type names from Objective-C files since they do not need to match the file name. */
public class ObjectiveCTypeExtractor extends SwiftLikeTypeExtractorBase {

	@Override
	protected boolean isDeclarationOfInterfaceOrClass(ShallowEntity entity) {
		// Only "@interface" entities count, so "@implementation" parts do not add a second type
		// with the same name.
		return entity.getSubtype().equals("@interface");
	}
}
