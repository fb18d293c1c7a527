/*
 * Collects the elements of an Astree XML report as a SAX handler. File and location tags become
 * objects at their start tag. Alarm messages, text lines, alarm types and categories are opened as
 * a current object at their start tag and completed at their end tag with the text read in
 * between. Every start tag clears the shared text buffer, so an end tag only sees text that
 * follows the latest start tag.
 */
package com.melnevo.index.report.astree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AstreeReportHandler extends DefaultHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finished objects in document order; the getters hand out these same lists.
	 */
	private final List<AstreeAlarmMessage> alarmMessages = new ArrayList<>();
	private final List<AstreeFile> files = new ArrayList<>();
	private final List<AstreeLocation> locations = new ArrayList<>();
	private final List<AstreeAlarmType> alarmTypes = new ArrayList<>();
	private final List<AstreeAlarmCategory> alarmCategories = new ArrayList<>();

	/**
	 * Objects opened by a start tag and waiting for their end tag; each is null outside such an
	 * element, and an end tag with nothing open does nothing.
	 */
	private AstreeAlarmMessage currentAlarmMessage = null;
	private AstreeAlarmMessage.TextLine currentTextLine = null;

	private AstreeAlarmType currentAlarmType = null;

	private AstreeAlarmCategory currentAlarmCategory = null;

	/**
	 * Text delivered by characters since the last start tag; SAX may split one text node into
	 * several chunks, so they are appended here.
	 */
	private final StringBuilder textContent = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Clearing here keeps an end tag from reading text of earlier siblings or parents.
		textContent.setLength(0);
		// A null result means the local name is not one of the listed elements, so the tag is
		// skipped.
		EAstreeReportXmlElement element = getElementType(localName);
		if (element == null) {
			return;
		}
		switch (element) {
		// Error messages are collected exactly like alarm messages.
		case ALARM_MESSAGE:
		case ERROR_MESSAGE:
			handleAlarmMessageStart(attributes);
			break;
		case TEXTLINE:
			handleTextLineStart(attributes);
			break;
		case FILE:
			handleFile(attributes);
			break;
		case LOCATION:
			handleLocation(attributes);
			break;
		case ALARM_TYPE:
			handleAlarmTypeStart(attributes);
			break;
		case ALARM_CATEGORY:
			handleAlarmCategoryStart(attributes);
			break;
		default:
			// ignored
		}
	}

	/**
	 * Runs the element's factory and logs a warning listing all attributes when it yields nothing,
	 * so a rejected element is dropped but shows in the log.
	 */
	private static <T> Optional<T> createFromAttributes(Class<T> resultClass,
			Attributes attributes, Function<Attributes, Optional<T>> creator) {
		Optional<T> result = creator.apply(attributes);
		if (!result.isPresent()) {
			LOGGER.warn("Unable to create {} from attributes: {}",
					resultClass.getSimpleName(),
					AstreeReportParserUtils.getAttributesAsString(attributes));
		}
		return result;
	}

	private void handleAlarmCategoryStart(Attributes attributes) {
		AstreeReportHandler.createFromAttributes(AstreeAlarmCategory.class,
				attributes, AstreeAlarmCategory::createFrom)
				.ifPresent(this::setCurrentAlarmCategory);
	}

	private void setCurrentAlarmCategory(AstreeAlarmCategory currentAlarmCategory) {
		this.currentAlarmCategory = currentAlarmCategory;
	}

	private void handleAlarmTypeStart(Attributes attributes) {
		AstreeReportHandler.createFromAttributes(AstreeAlarmType.class,
				attributes, AstreeAlarmType::createFrom)
				.ifPresent(this::setCurrentAlarmType);
	}

	private void setCurrentAlarmType(AstreeAlarmType currentAlarmType) {
		this.currentAlarmType = currentAlarmType;
	}

	private void handleLocation(Attributes attributes) {
		AstreeReportHandler
				.createFromAttributes(AstreeLocation.class, attributes,
						AstreeLocation::createFrom)
				.ifPresent(locations::add);
	}

	private void handleFile(Attributes attributes) {
		AstreeReportHandler
				.createFromAttributes(AstreeFile.class, attributes,
						AstreeFile::createFrom)
				.ifPresent(files::add);
	}

	private void handleTextLineStart(Attributes attributes) {
		AstreeReportHandler
				.createFromAttributes(AstreeAlarmMessage.TextLine.class,
						attributes, AstreeAlarmMessage.TextLine::createFrom)
				.ifPresent(this::setCurrentTextLine);
	}

	private void setCurrentTextLine(AstreeAlarmMessage.TextLine currentTextLine) {
		this.currentTextLine = currentTextLine;
	}

	private void handleAlarmMessageStart(Attributes attributes) {
		AstreeReportHandler
				.createFromAttributes(AstreeAlarmMessage.class, attributes,
						AstreeAlarmMessage::createFrom)
				.ifPresent(this::setCurrentAlarmMessage);
	}

	private void setCurrentAlarmMessage(
			AstreeAlarmMessage currentAlarmMessage) {
		this.currentAlarmMessage = currentAlarmMessage;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		EAstreeReportXmlElement element = getElementType(localName);
		if (element == null) {
			return;
		}
		switch (element) {
		case ALARM_MESSAGE:
		case ERROR_MESSAGE:
			handleAlarmMessageEnd();
			break;
		case TEXTLINE:
			handleTextLineEnd();
			break;
		case ALARM_TYPE:
			handleAlarmTypeEnd();
			break;
		case ALARM_CATEGORY:
			handleAlarmCategoryEnd();
			break;
		default:
			// ignored
		}
	}

	private void handleAlarmCategoryEnd() {
		if (currentAlarmCategory != null) {
			currentAlarmCategory.setName(currentText());
			alarmCategories.add(currentAlarmCategory);
			currentAlarmCategory = null;
		}
	}

	private void handleAlarmTypeEnd() {
		if (currentAlarmType != null) {
			// The trimmed text between the tags becomes the name, e.g. '<alarm_type id="t1"
			// category_id="c1"> Division by zero </alarm_type>' gives 'Division by zero'.
			currentAlarmType.setName(currentText());
			alarmTypes.add(currentAlarmType);
			currentAlarmType = null;
		}
	}

	private void handleTextLineEnd() {
		if (currentTextLine != null) {
			currentTextLine.setContent(currentText());
			// A text line outside an open alarm message gets its content but is then discarded.
			if (currentAlarmMessage != null) {
				currentAlarmMessage.addTextLine(currentTextLine);
			}
			currentTextLine = null;
		}
	}

	private static EAstreeReportXmlElement getElementType(String localName) {
		// The local name is upper-cased to match the constant names, e.g. 'alarm_message' to
		// ALARM_MESSAGE.
		return EAstreeReportXmlElement.VALUES
				.valueOf(localName.toUpperCase());
	}

	private void handleAlarmMessageEnd() {
		if (currentAlarmMessage != null) {
			alarmMessages.add(currentAlarmMessage);
			currentAlarmMessage = null;
		}
	}

	private String currentText() {
		return textContent.toString().trim();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		textContent.append(ch, start, length);
	}

	/** Returns the list of alarm messages. */
	public List<AstreeAlarmMessage> getAlarmMessages() {
		// These getters return the handler's own lists rather than copies, so callers can change
		// the parsed state.
		return alarmMessages;
	}

	/** Returns the list of files. */
	public List<AstreeFile> getFiles() {
		return files;
	}

	/** Returns the list of locations. */
	public List<AstreeLocation> getLocations() {
		return locations;
	}

	/** Returns the list of alarm categories. */
	public List<AstreeAlarmCategory> getAlarmCategories() {
		return alarmCategories;
	}

	/** Returns the list of alarm types. */
	public List<AstreeAlarmType> getAlarmTypes() {
		return alarmTypes;
	}

}
