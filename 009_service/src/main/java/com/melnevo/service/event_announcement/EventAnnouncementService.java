/*
 * Exposes REST endpoints under api/event-announcement that list, create and delete event
 * announcements, and let a user hide an announcement for themselves. Announcements live in a
 * global EventAnnouncementIndex, while per-user hiding is written to a separate global
 * UserEventAnnouncementPreferencesIndex keyed by username. Reading endpoints need no permission,
 * whereas storing and deleting require the administrative global permission. Each call opens the
 * index freshly through the private helper, so no index state is held in the service between
 * requests.
 */
package com.melnevo.service.event_announcement;

import com.google.common.base.Preconditions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.event_announcement.EventAnnouncement;
import com.melnevo.index.event_announcement.EventAnnouncementIndex;
import com.melnevo.index.user.UserEventAnnouncementPreferencesIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for listing events and managing which events should be advertised to which user.
 */
@Path("api/event-announcement")
public class EventAnnouncementService extends ApiBase {

	/** Returns the list of all event announcements. */
	@GET
	@Path("events")
	@Operation(summary = "Get all events", description = "Returns the list of all available event announcements.", tags = { "Event Announcement" })
	@RequiresNoPermission
	public List<EventAnnouncement> getEventAnnouncements() throws StorageException {
		return getEventAnnouncementIndex().getEventAnnouncements();
	}

	/** Returns a valid event ID that is unused so far. */
	@GET
	@Path("unused-id")
	@Operation(summary = "Get unused ID", description = "Returns a valid event ID that is unused so far.", tags = { "Event Announcement" })
	@RequiresNoPermission
	public String getUnusedEventId() throws StorageException {
		return getEventAnnouncementIndex().generateUnusedEventId();
	}

	/** Stores the given event in the event index, replacing all previously stored events. */
	@PUT
	@Path("events/{eventId}")
	@Operation(summary = "Store event announcement", description = "Stores the given event announcement.", tags = {
			"Event Announcement" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void storeEventAnnouncement(@PathParam("eventId") String eventId, EventAnnouncement event)
			throws BadRequestException, SolmeRioException {
		// The path ID and the body's ID must agree; Guava's checkArgument throws
		// IllegalArgumentException on a mismatch before the index is touched, so nothing is wiped
		// or stored.
		Preconditions.checkArgument(eventId.equals(event.eventId()), "Event IDs do not match");

		if (!event.learnMoreUrl().contains("://")) {
			// The record is rebuilt with every other field unchanged, because only the URL is
			// replaced.
			event = new EventAnnouncement(event.eventId(), event.startIsoLocalDateTime(),
					event.endIsoLocalDateTime(), event.timezone(), event.headline(), event.description(),
					"http://" + event.learnMoreUrl());
		}

		EventAnnouncementIndex eventPromotionIndex = getEventAnnouncementIndex();
		// Wiping before storing leaves exactly one announcement in the index after this call, so
		// any earlier event with a different ID is removed as well.
		eventPromotionIndex.wipeIndex();
		eventPromotionIndex.storeEventAnnouncement(event);
	}

	/** Deletes the given event from the index. */
	@DELETE
	@Path("delete/{eventId}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete event announcement", description = "Deletes the given announcement so it will not be displayed to anyone anymore.", tags = {
			"Event Announcement" })
	public void deleteEventAnnouncement(@PathParam("eventId") String eventId) throws StorageException {
		EventAnnouncementIndex eventAnnouncementIndex = getEventAnnouncementIndex();
		eventAnnouncementIndex.removeEvent(eventId);
	}

	/** Hides the event for the logged-in user. */
	@POST
	@Path("hide")
	@Operation(summary = "Hide event announcement", description = "Hides the event announcement with the given ID for the logged-in user. The event will no longer be advertised to the user.", tags = {
			"Event Announcement" })
	@RequiresNoPermission
	public void hideEventAnnouncement(String eventId) throws BadRequestException, SolmeRioException {
		// The event ID arrives as the plain request body, and the hiding is recorded only for the
		// username of the current user, so other users still see the event.
		openGlobalIndex(UserEventAnnouncementPreferencesIndex.class).hideEventForUser(getUser().getUsername(),
				eventId);
	}

	private EventAnnouncementIndex getEventAnnouncementIndex() throws StorageException {
		return openGlobalIndex(EventAnnouncementIndex.class);
	}
}
