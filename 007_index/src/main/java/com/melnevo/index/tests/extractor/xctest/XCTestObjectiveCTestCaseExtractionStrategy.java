/*
 * Adapts the shared XCTest extraction to Objective-C by treating only @implementation type
 * entities as candidate classes and by giving the token pattern a no-argument void instance method
 * starts with.
 */
package com.melnevo.index.tests.extractor.xctest;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Strategy for analysing Objective-C test methods in order to extract test information. */
public class XCTestObjectiveCTestCaseExtractionStrategy extends XCTestTestCaseExtractionStrategyBase {
	@Override
	protected List<ShallowEntity> extractTypes(UnmodifiableList<ShallowEntity> shallowEntities) {
		// The subtype comparison ignores case, and interface declarations are left out because
		// their subtype differs.
		return shallowEntities.stream()
				.filter(shallowEntity -> shallowEntity.getType() == EShallowEntityType.TYPE)
				.filter(shallowEntity -> "@implementation".equalsIgnoreCase(shallowEntity.getSubtype()))
				.toList();
	}


	@Override
	protected ETokenType[] getTestMethodSequence() {
		// Matches the start of "- (void) name {". A method with a parameter has a colon after its
		// name instead of a brace and does not match.
		return new ETokenType[] { ETokenType.MINUS, ETokenType.LPAREN, ETokenType.VOID, ETokenType.RPAREN,
				ETokenType.IDENTIFIER, ETokenType.LBRACE };
	}
}
