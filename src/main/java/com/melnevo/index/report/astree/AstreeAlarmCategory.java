package com.melnevo.index.report.astree;

import java.util.Optional;

import org.xml.sax.Attributes;

/**
 * An alarm category read from the report, which alarm types refer to by its id; the name is filled in from the
 * element text at its end tag.
 */
public class AstreeAlarmCategory extends AstreeElementBase {

	private String name;

	/** Creates a new {@link AstreeAlarmCategory} with the given id. */
	private AstreeAlarmCategory(String id) {
		super(id);
	}

	/** Returns the name of this alarm category. */
	public String getName() {
		return name;
	}

	/** Sets the name of this alarm category. */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Creates an {@link AstreeAlarmCategory} from the given attributes. Returns an optional describing the alarm
	 * category if created or an empty optional if the attributes hold no id.
	 */
	public static Optional<AstreeAlarmCategory> createFrom(Attributes attributes) {
		return AstreeReportParserUtils.getIdFromAttributes(attributes).map(AstreeAlarmCategory::new);
	}
}
