package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

/**
 * Meta information on a stored ServiceNow export: its pages and the events (creation and page reads) that happened
 * to it. Pages are handed out in order, one per {@link ServiceNowExportEvent.EEventType#READ READ} event.
 */
public class ServiceNowExportMetaInfo {

	@JsonProperty("id")
	private final String id;

	@JsonProperty("pages")
	private final int pages;

	@JsonProperty("projectInfo")
	private final MelnevoProjectInfoForServiceNow projectInfo;

	@JsonProperty("events")
	private final List<ServiceNowExportEvent> events;

	/**
	 * Constructor.
	 *
	 * @param events
	 *            the (mutable) list that events are appended to
	 */
	@JsonCreator
	public ServiceNowExportMetaInfo(@JsonProperty("id") String id, @JsonProperty("pages") int pages,
			@JsonProperty("projectInfo") MelnevoProjectInfoForServiceNow projectInfo,
			@JsonProperty("events") List<ServiceNowExportEvent> events) {
		this.id = id;
		this.pages = pages;
		this.projectInfo = projectInfo;
		this.events = events;
	}

	/**
	 * Returns the id of the export.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the number of pages of the export.
	 */
	public int getPages() {
		return pages;
	}

	/**
	 * Returns the information on the exported project.
	 */
	public MelnevoProjectInfoForServiceNow getProjectInfo() {
		return projectInfo;
	}

	/**
	 * Appends an event of the given type at the given time (milliseconds since the epoch).
	 */
	public void addEvent(long timestamp, ServiceNowExportEvent.EEventType type) {
		events.add(new ServiceNowExportEvent(timestamp, type));
	}

	/**
	 * Returns the most recently added event, or an empty optional if there is none.
	 */
	public Optional<ServiceNowExportEvent> getLastEvent() {
		if (events.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(events.getLast());
	}

	/**
	 * Returns the zero-based number of the page to hand out next, i.e. the number of pages read so far, or an empty
	 * optional if all pages have been read.
	 */
	public Optional<Integer> getNextPage() {
		int readPages = (int) events.stream().filter(event -> event.type() == ServiceNowExportEvent.EEventType.READ)
				.count();
		if (readPages >= pages) {
			return Optional.empty();
		}
		return Optional.of(readPages);
	}
}
