package com.melnevo.index.report.astree;

import java.util.Optional;

import org.xml.sax.Attributes;

/**
 * An alarm type read from the report, linked to its category by id; the name is filled in from the
 * element text at its end tag.
 */
public class AstreeAlarmType extends AstreeElementBase {

	private final String categoryId;

	private String name;

	/**
	 * Creates a new {@link AstreeAlarmType} from an id and the
	 * corresponding category id.
	 */
	private AstreeAlarmType(String id, String categoryId) {
		super(id);
		this.categoryId = categoryId;
	}

	/** Returns the name of this alarm type. */
	public String getName() {
		return name;
	}

	/** Sets the name of this alarm type. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the alarm category id. */
	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * Creates an {@link AstreeAlarmType} from the given attributes. Returns an
	 * optional describing the alarm type if created or an empty optional
	 * otherwise.
	 */
	public static Optional<AstreeAlarmType> createFrom(Attributes attributes) {
		Optional<String> id = AstreeReportParserUtils
				.getIdFromAttributes(attributes);
		// Both id and category id are required; the rules converter looks the category up by this
		// id.
		if (!id.isPresent()) {
			return Optional.empty();
		}
		String categoryId = attributes
				.getValue("category_id");

		if (categoryId == null) {
			return Optional.empty();
		}

		return Optional.of(new AstreeAlarmType(id.get(), categoryId));
	}
}
