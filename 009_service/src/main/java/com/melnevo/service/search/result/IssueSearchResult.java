package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * A search result referring to an issue, with information about which hits
 * happen in the issue subject and which happen in the description, so these hits
 * can be rendered separately in the UI.
 */
public class IssueSearchResult extends SearchResult {
  @JsonProperty("subjectHits")
  private final List<SearchHitLocation> subjectHits = new ArrayList<SearchHitLocation>();

  @JsonProperty("descriptionHits")
  private final List<SearchHitLocation> descriptionHits = new ArrayList<SearchHitLocation>();

  @JsonProperty("subjectLength")
  private final int subjectLength;

  public IssueSearchResult(String title, String url, PublicProjectId project, int subjectLength) {
    super(title, url, project);
    this.subjectLength = subjectLength;
  }

  @Override
  public void addInfo(IResultInfo info) {
    infos.add(info);
  }

  /**
   * Unlike hits for other types of result elements, hits for issues are added to
   * different lists: one for the hit locations in the issue subject and one for
   * the hit locations in the issue description. This allows rendering them
   * separately in the UI.
   */
  @Override
  public void addHit(SearchHitLocation hit) {
    // Offsets count over the subject followed by one separator character, so an offset equal to
    // subjectLength still lands in the subject list. Description hits are rebased past that
    // separator: with subjectLength 10, offset 15 becomes description offset 4.
    if (hit.getOffset() > subjectLength) {
      descriptionHits.add(new SearchHitLocation(hit.getOffset() - subjectLength - 1,
              hit.getLength()));
    } else {
      subjectHits.add(hit);
    }

  }
}
