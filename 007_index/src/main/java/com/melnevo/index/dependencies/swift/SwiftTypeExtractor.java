package com.melnevo.index.dependencies.swift;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Extracts type names from Swift files since they do not need to match the file name. */
public class SwiftTypeExtractor extends SwiftLikeTypeExtractorBase {

	@Override
	protected boolean isDeclarationOfInterfaceOrClass(ShallowEntity entity) {
		// Only "class" entities count; structs, enums and protocols are not extracted.
		return entity.getSubtype().equals("class");
	}
}
