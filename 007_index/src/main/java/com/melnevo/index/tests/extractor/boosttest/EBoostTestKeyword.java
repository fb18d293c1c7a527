package com.melnevo.index.tests.extractor.boosttest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * All macros that occur in boost test case code by default.
 */
public enum EBoostTestKeyword {
	// /////////////////////////////////////////
	// Keywords to declare test case
	// /////////////////////////////////////////
	BOOST_AUTO_TEST_CASE,
	BOOST_DATA_TEST_CASE,
	BOOST_DATA_TEST_CASE_F,
	BOOST_AUTO_TEST_CASE_TEMPLATE,
	BOOST_PARAM_TEST_CASE,

	// /////////////////////////////////////////
	// Keywords to declare test suite
	// /////////////////////////////////////////
	BOOST_AUTO_TEST_SUITE,
	BOOST_TEST_MODULE,
	BOOST_AUTO_TEST_SUITE_END,

	// /////////////////////////////////////////
	// Mixed keywords
	// /////////////////////////////////////////
	BOOST_TEST_CASE_TEMPLATE_FUNCTION,

	// declare fixture
	BOOST_FIXTURE_TEST_CASE,
	BOOST_FIXTURE_TEST_SUITE,
	;

	/**
	 * set of all test case keyword tokens, used for efficient look-up
	 */
	public static final Set<String> VALUES = Arrays.stream(values()).map(Enum::toString).collect(Collectors.toSet());
}
