package com.melnevo.index.issues.rtc.client.model;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Model class representing a RTC AuditableLink. */
public class RtcAuditableLink {

	/**
	 * Fields are filled by Jackson through the no-arg constructor; the factory methods below set
	 * them directly instead.
	 */
	private String name;
	private RtcRef targetRef;
	private RtcRef sourceRef;

	public RtcAuditableLink() {
	}

	private RtcAuditableLink(String name, RtcRef targetRef, @Nullable RtcRef sourceRef) {
		this.name = name;
		this.targetRef = targetRef;
		this.sourceRef = sourceRef;
	}

	public String getName() {
		return name;
	}

	/** @return the {@link RtcRef} type of the link target if set, null otherwise. */
	public @Nullable String getTargetReferenceType() {
		// Both the reference and its type may be absent in deserialized data, so each level is
		// checked before reading the literal.
		if (targetRef != null && targetRef.referenceType != null) {
			return targetRef.referenceType.literal;
		}

		return null;
	}

	/** @return the item id of the referenced item if target is an item, or null otherwise. */
	public @Nullable String getTargetItemId() {
		if (targetRef != null && targetRef.referencedItem != null) {
			return targetRef.referencedItem.itemId;
		}

		return null;
	}

	/** @return the item id of the incoming link if this is a backlink, or null if it is not a backlink. */
	public @Nullable String getSourceItemId() {
		// Only item links built by createItemLink, or incoming links from the server, carry a
		// source; URI links leave it null.
		if (sourceRef != null && sourceRef.referencedItem != null) {
			return sourceRef.referencedItem.itemId;
		}

		return null;
	}

	/** @return the uri of the target if the link target is a uri, or null otherwise. */
	public @Nullable String getTargetUri() {
		if (targetRef != null && targetRef.uri != null) {
			return targetRef.uri;
		}
		
		return null;
	}

	@Override
	public String toString() {
		return "{Type: " + name + ", targetUri: " +  getTargetUri() + ", sourceItem: " + getSourceItemId() + ", targetItem: " + getTargetItemId() + "}";
	}

	/**
	 * Builds an outgoing link to a URI, typed as URI_REFERENCE, with no source item.
	 */
	public static RtcAuditableLink createUriLink(String name, String targetUri) {
		RtcRef targetRef = new RtcRef();
		targetRef.uri = targetUri;
		RtcReferenceType referenceType = new RtcReferenceType();
		referenceType.literal = RtcReferenceType.URI_REFERENCE_TYPE;
		targetRef.referenceType = referenceType;
		
		return new RtcAuditableLink(name, targetRef, null);
	}

	/**
	 * Builds a link between two items, typed as ITEM_REFERENCE on the target; the source ref
	 * carries no reference type.
	 */
	public static RtcAuditableLink createItemLink(String name, String sourceItemId, String targetItemId) {
		RtcRef targetRef = new RtcRef();
		targetRef.referencedItem = new RtcItemRef(targetItemId);
		RtcReferenceType referenceType = new RtcReferenceType();
		referenceType.literal = RtcReferenceType.ITEM_REFERENCE_TYPE;
		targetRef.referenceType = referenceType;

		RtcRef sourceRef = new RtcRef();
		sourceRef.referencedItem = new RtcItemRef(sourceItemId);
		
		return new RtcAuditableLink(name, targetRef, sourceRef);
	}
}
