package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * For values of SearchResult the user can choose between multiple types.
 * This class is used as interface for all these types
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// The "type" property holds these names; renaming one breaks deserialization of existing
		// JSON.
		@JsonSubTypes.Type(value = CodeResultInfo.class, name = "CodeResultInfo"),
		@JsonSubTypes.Type(value = CommitResultInfo.class, name = "CommitResultInfo"),
		@JsonSubTypes.Type(value = IssueResultInfo.class, name = "IssueResultInfo"),
		@JsonSubTypes.Type(value = FileResultInfo.class, name = "FileResultInfo"),
})
public interface IResultInfo {}
