package com.melnevo.index.report.astree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;

/**
 * One alarm or error message from an Astree report, holding its type, the id of the location it
 * refers to and the text lines collected while its element is open.
 */
public class AstreeAlarmMessage {
	/**
	 * Only this exact attribute value marks a message as not duplicate; a missing or any other
	 * value counts as duplicate.
	 */
	private static final String NOT_DUPLICATE = "0";
	private final String type;
	private final String locationId;
	private final boolean duplicate;
	private final List<TextLine> textLines = new ArrayList<>();

	private AstreeAlarmMessage(String type, String locationId, boolean duplicate) {
		this.type = type;
		this.locationId = locationId;
		this.duplicate = duplicate;
	}

	/** Returns the message. */
	public String getMessage() {
		// Joins the line contents in the order they were added, separated by single spaces; for
		// example lines "a" and "b" give "a b". With no lines the result is built from an empty
		// list.
		return StringUtils.concat(CollectionUtils.map(textLines, TextLine::getContent), " ");
	}

	/** Adds a text line to this alarm message. */
	public void addTextLine(TextLine currentTextline) {
		textLines.add(currentTextline);
	}

	public String getLocationId() {
		return locationId;
	}

	/** Returns the alarm type of the alarm message. */
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "AstreeAlarmMessage [locationId=" + getLocationId() + ", type="
				+ getType() + ", duplicate=" + duplicate + ", textlines="
				+ textLines + "]";
	}

	/**
	 * Create a {@link AstreeAlarmMessage} from the given attributes. Returns
	 * {@link Optional#empty()} if the message could not be created.
	 */
	public static Optional<AstreeAlarmMessage> createFrom(Attributes attributes) {
		String type = attributes.getValue("type");
		String locationId = attributes
				.getValue("location_id");
		// Both attributes are required because the type selects the finding group and the location
		// id is the only link to a file.
		if (type == null || locationId == null) {
			return Optional.empty();
		}
		// A missing "duplicate" attribute yields null, which is not equal to the constant, so such
		// messages are flagged as duplicates.
		boolean duplicate = !NOT_DUPLICATE.equals(
				attributes.getValue("duplicate"));
		return Optional
				.of(new AstreeAlarmMessage(type, locationId, duplicate));
	}

	/** Represents a text line in an astree alarm message. */
	public static class TextLine {
		/**
		 * Not final because the text is known only when the closing tag is reached, after
		 * construction.
		 */
		private String content;
		private final String location;

		/** Creates a new text line with the given location. */
		private TextLine(String location) {
			this.location = location;
		}

		/** Returns the text of this text line. */
		public String getContent() {
			return content;
		}

		/** Sets the text of the text line. */
		public void setContent(String content) {
			this.content = content;
		}

		/**
		 * Returns the location of this text line. The location is referred to
		 * by another {@link AstreeLocation} object.
		 */
		public String getLocation() {
			return location;
		}

		@Override
		public String toString() {
			return "TextLine [content=" + content + ", location=" + location
					+ "]";
		}

		/**
		 * Creates a {@link TextLine} from the given attributes. Returns an
		 * optional describing the {@link TextLine} or an empty optional if the
		 * text line can not be created from the given attributes.
		 */
		public static Optional<TextLine> createFrom(Attributes attributes) {
			String locationId = attributes
					.getValue("location_id");
			// A text line without a location id cannot be created and is dropped by the handler
			// with a warning.
			if (locationId == null) {
				return Optional.empty();
			}
			return Optional.of(new TextLine(locationId));
		}
	}
}
