package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A search result represents the data to be displayed to the user about a
 * single element in a search.
 */
public class SearchResult {
  private static final String TITLE_PROPERTY = "title";
  private static final String URL_PROPERTY = "url";
  private static final String PROJECT_PROPERTY = "project";
  private static final String INFOS_PROPERTY = "infos";
  private static final String HITS_PROPERTY = "hits";
  private static final String FIRST_SEARCH_HIT_LINE_PROPERTY = "firstSearchHitLine";

  @JsonProperty(TITLE_PROPERTY)
  private final String title;

  @JsonProperty(URL_PROPERTY)
  private final String url;

  @JsonProperty(PROJECT_PROPERTY)
  private final PublicProjectId project;

  @JsonProperty(INFOS_PROPERTY)
  protected final List<IResultInfo> infos = new ArrayList<>();

  @JsonProperty(HITS_PROPERTY)
  private final List<SearchHitLocation> hits = new ArrayList<>();

  @JsonProperty(FIRST_SEARCH_HIT_LINE_PROPERTY)
  private @Nullable Integer firstSearchHitLine;

  @JsonCreator
  public SearchResult(@JsonProperty(TITLE_PROPERTY) String title, @JsonProperty(URL_PROPERTY) String url,
      @JsonProperty(PROJECT_PROPERTY) PublicProjectId project) {
    this.title = title;
    this.url = url;
    this.project = project;
  }

  /** Returns the title of the result. Used for display in the UI. */
  public String getTitle() {
    return title;
  }

  /**
   * Returns the value to use in a URL in order to redirect towards a display of
   * the hit.
   */
  public String getUrl() {
    return url;
  }

  public PublicProjectId getProject() {
    return project;
  }

  /**
   * Adds an additional information to the element.
   */
  public void addInfo(IResultInfo info) {
    infos.add(info);
  }

  /** Adds a hit within the element. */
  public void addHit(SearchHitLocation hit) {
    hits.add(hit);
  }

  /** Optionally sets the line of the file to which to navigate */
  public void setFirstSearchHitLine(@Nullable Integer firstSearchHitLine) {
    this.firstSearchHitLine = firstSearchHitLine;
  }

  /**
   * Returns the additional information objects as unmodifiable list.
   */
  public UnmodifiableList<IResultInfo> getInfos() {
    // Callers get a read-only view; subclasses add infos through the protected list.
    return CollectionUtils.asUnmodifiable(infos);
  }

  @Override
  public int hashCode() {
    // Only the first info, not the whole list, takes part in hashing and equality, matching
    // equals. Hits never take part, so results that differ only in hits compare equal.
    if (infos.isEmpty()) {
      return Objects.hash(title, project, url, firstSearchHitLine, infos);
    }
    return Objects.hash(title, project, url, firstSearchHitLine, infos.get(0));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SearchResult that = (SearchResult) obj;
    // A missing first info is treated as null on both sides, so two results with no infos can
    // still be equal.
    IResultInfo info = null;
    if (!infos.isEmpty()) {
      info = infos.get(0);
    }
    IResultInfo otherInfo = null;
    if (!that.infos.isEmpty()) {
      otherInfo = that.infos.get(0);
    }
    return Objects.equals(title, that.title) && Objects.equals(url, that.url)
        && Objects.equals(project, that.project) && Objects.equals(info, otherInfo)
        && Objects.equals(firstSearchHitLine, that.firstSearchHitLine);
  }
}
