/*
 * Lists the two xUnit elements the ElementEnumSaxHandler is set up with. nextElements of TEST
 * returns FAILURE and TEST, and nextElements of FAILURE returns only TEST.
 */
package com.melnevo.index.report.testexecution.xunit;

import java.util.EnumSet;

import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;

/**
 * Enum for XUnit elements.
 */
enum EXUnitElement implements ElementEnumSaxHandler.IElementEnum<EXUnitElement> {
	TEST {
		@Override
		public EnumSet<EXUnitElement> nextElements() {
			return EnumSet.of(FAILURE, TEST);
		}
	},
	FAILURE {
		@Override
		public EnumSet<EXUnitElement> nextElements() {
			return EnumSet.of(TEST);
		}
	}
}
