package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Represents a single hit of a search term within the element shown in a
 * {@link SearchResult}. The hit is represented as an offset and length, which
 * can be transformed to line and columns.
 * 
 * @see SearchResult#addHit(SearchHitLocation)
 */
public class SearchHitLocation {
  private static final String OFFSET_PROPERTY = "offset";
  private static final String LENGTH_PROPERTY = "length";

  @JsonProperty(OFFSET_PROPERTY)
  private final int offset;

  @JsonProperty(LENGTH_PROPERTY)
  private final int length;

  /** Constructor used for Jackson deserialization. */
  @JsonCreator
  public SearchHitLocation(@JsonProperty(OFFSET_PROPERTY) int offset, @JsonProperty(LENGTH_PROPERTY) int length) {
    // Offset and length are stored as given, with no range checks; negative values pass through.
    this.length = length;
    this.offset = offset;
  }

  /** Returns the offset of the hit in the document. */
  public int getOffset() {
    return offset;
  }

  /** Returns the length of the hit in the document. */
  public int getLength() {
    return length;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SearchHitLocation that = (SearchHitLocation) o;
    // Two locations are equal only when both offset and length match, and both must be exactly
    // this class.
    return offset == that.offset && length == that.length;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal locations hash alike.
    return Objects.hash(getOffset(), getLength());
  }
}
