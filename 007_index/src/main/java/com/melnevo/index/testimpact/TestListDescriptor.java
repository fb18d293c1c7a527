/*
 * Value stored in the test list index: a list name plus the partition-and-path entries of its
 * tests. It is written as JSON under "name" and "list" and is also Java-serializable. Equality and
 * hashing use both fields.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Description of a test list.
 */
@IndexValueClass(containedInBackup = true)
public class TestListDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotations and the creator parameters so that serialized and
	 * deserialized property names cannot diverge.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String LIST_PROPERTY = "list";

	/**
	 * Name of the test list.
	 */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/**
	 * List of tests
	 */
	@JsonProperty(LIST_PROPERTY)
	private final List<PartitionAndPath> list;

	/**
	 * Used by Jackson to deserialize. The list reference is stored as given, and getList returns
	 * that same reference.
	 */
	@JsonCreator
	public TestListDescriptor(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(LIST_PROPERTY) List<PartitionAndPath> list) {
		this.name = name;
		this.list = list;
	}

	public String getName() {
		return name;
	}

	public List<PartitionAndPath> getList() {
		return list;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TestListDescriptor that = (TestListDescriptor) o;
		// Null-safe on both fields, so two descriptors with a null name and equal lists are equal.
		return Objects.equals(name, that.name) && Objects.equals(list, that.list);
	}

	@Override
	public int hashCode() {

		return Objects.hash(name, list);
	}
}
