package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class that records a Melnevo issue relevant for a finding stored in the index
 */
public class V48MelnevoIssue implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Issue ID */
	private String id;

	/** Issue Title */
	private String subject;

	/** Assignee of the issue */
	private String assignee;

	/** Author of the issue */
	private String author;

	/** Detailed textual description of the issue */
	private String description;

	/** The issue is created on.*/
	private long created;

	/** The issue was updated on. */
	private long updated;

	/** The url to connector of this issue.*/
	private String url;

	/** The field names (optional), should have the same size as additionalFieldValues */
	private ArrayList<String> additionalFieldNames;

	/** The additional field values (optional) , should have the same size as additionalFieldNames */
	private ArrayList<String> additionalFieldValues;

	/** The status of the issue. */
	private String status;

	/** Whether the corresponding issue is closed. */
	private boolean closed;

	/**
	 * The ID of the parent issue. Null if there is none.
	 */
	private String parentId;

}
