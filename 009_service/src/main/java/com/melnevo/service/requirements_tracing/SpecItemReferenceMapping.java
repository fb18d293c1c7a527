/*
 * Bundles four collections into one JSON object so that a single response root can carry them:
 * code references and test execution references grouped per spec item, the spec items themselves,
 * and test results grouped by test uniform path. Jackson writes the annotated fields under fixed
 * property names and rebuilds the object through the annotated constructor. The constructor stores
 * the given collections by reference, without copying or null checks.
 */
package com.melnevo.service.requirements_tracing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemTestExecutionReference;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * A data structure that combines several data-structures (see fields) since the frontend needs all of them if it
 * wants to properly render the UI and it is not possible to serialize multiple elements as the root of JSON.
 */
class SpecItemReferenceMapping {

	/**
	 * Field annotations and constructor parameters share these constants, so serialization and
	 * deserialization cannot drift apart. Changing a value changes the JSON contract the frontend
	 * reads.
	 */
	private static final String CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY = "codeReferencesBySpecItem";
	private static final String TEST_EXECUTION_REFERENCES_BY_SPEC_ITEM_PROPERTY = "testExecutionReferencesBySpecItem";
	private static final String SPEC_ITEMS_PROPERTY = "specItems";
	private static final String TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY = "testResultsByTestUniformPath";

	/**
	 * Each string key maps to a list of code references, and the ArrayList type is part of the
	 * declared shape that Jackson uses when deserializing.
	 */
	@JsonProperty(CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY)
	private final Map<String, ArrayList<SpecItemCodeReference>> codeReferencesBySpecItem;
	@JsonProperty(TEST_EXECUTION_REFERENCES_BY_SPEC_ITEM_PROPERTY)
	private final Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferencesBySpecItem;
	@JsonProperty(SPEC_ITEMS_PROPERTY)
	private final List<SpecItem> specItems;
	/**
	 * A SetMap lets one test uniform path hold several partition results. There is no getter for
	 * it, so outside this class it is reached only through JSON.
	 */
	@JsonProperty(TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY)
	private final SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath;

	/**
	 * Jackson matches each JSON property to a parameter by the same constant, which lets the
	 * fields stay final.
	 */
	@JsonCreator
	public SpecItemReferenceMapping(
			@JsonProperty(CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY) Map<String,
					ArrayList<SpecItemCodeReference>> codeReferencesBySpecItem,
			@JsonProperty(TEST_EXECUTION_REFERENCES_BY_SPEC_ITEM_PROPERTY) Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferencesBySpecItem,
			@JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
			@JsonProperty(TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY) SetMap<String,
					PartitionAndTestExecutionResult> testResultsByTestUniformPath) {
		// The caller's collections are kept as-is, so later changes to them show up in this object
		// and in its JSON.
		this.codeReferencesBySpecItem = codeReferencesBySpecItem;
		this.testExecutionReferencesBySpecItem = testExecutionReferencesBySpecItem;
		this.specItems = specItems;
		this.testResultsByTestUniformPath = testResultsByTestUniformPath;
	}

	public Map<String, ArrayList<SpecItemCodeReference>> getCodeReferencesBySpecItem() {
		return codeReferencesBySpecItem;
	}

	public Map<String, ArrayList<SpecItemTestExecutionReference>> getTestExecutionReferencesBySpecItem() {
		return testExecutionReferencesBySpecItem;
	}

	public List<SpecItem> getSpecItems() {
		return specItems;
	}

}
