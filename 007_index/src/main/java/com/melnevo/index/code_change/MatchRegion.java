package com.melnevo.index.code_change;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A MatchRegion contains information about the {@link #getContentHash()} in a
 * certain {@link #getUniformPath()}. It is also used to indicate a move from that
 * region to another {@link MatchRegion}, i.e. this content was moved to the given
 * region.
 */
@IndexValueClass(containedInBackup = true)
public class MatchRegion extends ChangeRegion {


	private static final long serialVersionUID = 1L;

	/** Constant for the identifier of an entire file. */
	protected static final String ENTIRE_FILE_ID = "entire file";

	/** The uniform path of the file that contains the element. */
	private final String uniformPath;

	/** The origin of a region, i.e. the uniform path where it comes from. */
	private final String originPath;

	/** The language of the file that contains the element. */
	private final ELanguage language;

	/** The id of this region. */
	protected final String id;

	/**
	 * The content hash of this region. Used to compute hash-sequences to match
	 * regions.
	 */
	private final String contentHash;

	/** The matched region we have found for this region. */
	protected transient MatchRegion match;

	/**
	 * The transient content of a region. This is only required during matching and
	 * thus can be removed after.
	 */
	protected transient MatchRegionContent content;
	/** Constructor. */
	protected MatchRegion(int startOffset, int endOffset, long lastChangeTimestamp, TokenElementInfo elementInfo,
			String originPath, String id, MatchRegionContent content) {
		super(startOffset, endOffset, lastChangeTimestamp);
		this.id = id;

		uniformPath = elementInfo.getUniformPath();
		this.originPath = originPath;
		this.language = elementInfo.getLanguage();
		this.content = content;
		// The hash is computed once from the content, so it stays available after the transient
		// content is gone.
		this.contentHash = content.calculateContentHash();
	}

	/**
	 * This constructor is intended for matching entire files of added or removed
	 * paths (considered as identical move).
	 */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, String originPath) {
		// The whole file becomes one region with the ENTIRE_FILE_ID id and content built from all
		// of its tokens.
		this(0, getRegionEnd(elementInfo), lastChangeTimestamp, elementInfo, originPath, ENTIRE_FILE_ID,
				new MatchRegionContent(elementInfo.getTokens(), elementInfo.getLanguage()));
	}

	/** Calculates the end offset, depending on whether the elementInfo is empty. */
	private static int getRegionEnd(TokenElementInfo elementInfo) {
		// End offsets are inclusive, so the last character is at length - 1. For example, text of
		// length 10 gives 0 to 9. Empty text gives 0 to 0 rather than an end of -1.
		int elementLength = elementInfo.getText().length();
		if (elementLength == 0) {
			return 0;
		}
		return elementLength - 1;
	}

	/** See {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the name of the identifier. */
	public String getSimpleName() {
		return ENTIRE_FILE_ID;
	}

	/** Returns the parent name of the identifier. */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/** See {@link #id}. */
	public String getId() {
		return id;
	}

	/**
	 * Returns the qualified name of this region, i.e. including the
	 * {@link #getUniformPath()}.
	 */
	public String getQualifiedId() {
		return UniformPathUtils.concatenate(getUniformPath(), id);
	}

	/**
	 * Returns the qualified name of this region, i.e. including the
	 * {@link #getUniformPath()}.
	 */
	public String getQualifiedSimpleName() {
		return UniformPathUtils.concatenate(getUniformPath(), getSimpleName());
	}

	/**
	 * Returns the qualified name in the origin of this region, i.e. including the
	 * {@link #originPath}.
	 */
	public String getOriginQualifiedId() {
		// Throws when the region has no origin; check hasOriginInformation first.
		CCSMAssert.isNotNull(originPath);
		return UniformPathUtils.concatenate(originPath, id);
	}

	/**
	 * Checks whether this region has origin information, i.e. if the origin path
	 * is not null.
	 */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/**
	 * Checks whether we have already found a region that matches this.
	 */
	public boolean isMatched() {
		return match != null;
	}

	/**
	 * Matches this region with the other region so that we have found a relationship
	 * of this region being moved from the other.
	 */
	public void match(MatchRegion other) {
		// Matching is one-to-one and both links are set together, so each region can be matched
		// only once.
		CCSMAssert.isTrue(!this.isMatched() && !other.isMatched(), "Both regions must be unmatched!");
		this.match = other;
		other.match = this;
	}

	/** See {@link #contentHash}. */
	public String getContentHash() {
		return contentHash;
	}

	/** @return true if this region has content; false otherwise. */
	public boolean hasContent() {
		return content != null;
	}

	/**
	 * See {@link #content}. Must only be invoked if {@link #hasContent()} returns
	 * true.
	 */
	public MatchRegionContent getContent() {
		return content;
	}

	/** Retrieves last change timestamp of match. */
	public long getLastChangeTimestampOfMatch() {
		// Only valid after match has been called on this region.
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** See {@link #match}. */
	public MatchRegion getMatch() {
		return match;
	}

	/** See {@link #language}. */
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof MatchRegion;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MatchRegion))
			return false;
		MatchRegion that = (MatchRegion) other;
		// Offsets and timestamp are not compared; regions with the same path, id and content hash
		// are equal wherever they sit.
		return that.canEqual(this) && Objects.equals(this.getUniformPath(), that.getUniformPath())
				&& Objects.equals(this.id, that.id) && Objects.equals(this.contentHash, that.contentHash);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so the superclass offset-based hash is not used.
		return Objects.hash(this.getUniformPath(), id, contentHash);
	}

	@Override
	public String toString() {
		return this.getUniformPath() + "#" + this.getSimpleName() + " : " + super.toString();
	}

}
