/*
 * Adapts the shared XCTest extraction to Swift by treating only class type entities as candidate
 * classes and by giving the token pattern a parameterless test function starts with.
 */
package com.melnevo.index.tests.extractor.xctest;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Strategy for analysing Swift test methods in order to extract test information. */
public class XCTestSwiftTestCaseExtractionStrategy extends XCTestTestCaseExtractionStrategyBase {
	@Override
	protected List<ShallowEntity> extractTypes(UnmodifiableList<ShallowEntity> shallowEntities) {
		// Structs, enums and other type kinds are dropped here, so their methods are never
		// examined.
		return shallowEntities.stream()
				.filter(shallowEntity -> shallowEntity.getType() == EShallowEntityType.TYPE)
				.filter(shallowEntity -> "class".equalsIgnoreCase(shallowEntity.getSubtype()))
				.toList();
	}

	@Override
	protected ETokenType[] getTestMethodSequence() {
		// Matches "func name() {". A function with parameters or a declared return type breaks the
		// sequence and is not a test.
		return new ETokenType[] { ETokenType.FUNC, ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.RPAREN,
				ETokenType.LBRACE };
	}
}
