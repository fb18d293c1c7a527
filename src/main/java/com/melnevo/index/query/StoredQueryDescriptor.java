package com.melnevo.index.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A query stored under a name, e.g. an issue, test or spec item query kept in the {@link StoredQueryIndex}. */
@IndexValueClass(containedInBackup = true)
public class StoredQueryDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String QUERY_PROPERTY = "query";

	/** The name of the query, which identifies it within its index. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The query string. */
	@JsonProperty(QUERY_PROPERTY)
	private final String query;

	/** Constructor. */
	@JsonCreator
	public StoredQueryDescriptor(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(QUERY_PROPERTY) String query) {
		this.name = name;
		this.query = query;
	}

	/** Returns the name of the query. */
	public String getName() {
		return name;
	}

	/** Returns the query string. */
	public String getQuery() {
		return query;
	}
}
