package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The finding counts of one finding type of a {@link FindingsSummaryGroupInfo}.
 */
public class FindingsSummaryTypeIdInfo {

	/** The name of the JSON property holding {@link #typeName}. */
	private static final String TYPE_NAME_PROPERTY = "typeName";

	/** The name of the JSON property holding {@link #typeId}. */
	private static final String TYPE_ID_PROPERTY = "typeId";

	/** The name of the JSON property holding {@link #count}. */
	private static final String COUNT_PROPERTY = "count";

	/** The name of the JSON property holding {@link #countRed}. */
	private static final String COUNT_RED_PROPERTY = "countRed";

	/** The readable name of the finding type. */
	@JsonProperty(TYPE_NAME_PROPERTY)
	private final String typeName;

	/** The id of the finding type. */
	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	/** The number of findings of the type. */
	@JsonProperty(COUNT_PROPERTY)
	private final int count;

	/** The number of red findings of the type. */
	@JsonProperty(COUNT_RED_PROPERTY)
	private final int countRed;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryTypeIdInfo(@JsonProperty(TYPE_NAME_PROPERTY) String typeName,
			@JsonProperty(TYPE_ID_PROPERTY) String typeId, @JsonProperty(COUNT_PROPERTY) int count,
			@JsonProperty(COUNT_RED_PROPERTY) int countRed) {
		this.typeName = typeName;
		this.typeId = typeId;
		this.count = count;
		this.countRed = countRed;
	}

	/** Returns the readable name of the finding type. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the number of findings of the type. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings of the type. */
	public int getCountRed() {
		return countRed;
	}
}
