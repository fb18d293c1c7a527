package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.links.MelnevoProjectLinkProvider;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * Code insight report that Bitbucket Server shows for a pull request; result may be null.
 */
public record BitbucketServerCodeInsightReport(@JsonProperty("title") String title,
											   @JsonProperty("details") String details,
											   @JsonProperty("link") String link, @JsonProperty("logoUrl") String logoUrl,
											   @JsonProperty("reporter") String reporter,
											   @JsonProperty("key") String key,
											   @JsonProperty("result") @Nullable String result) {

	public BitbucketServerCodeInsightReport(String details, MelnevoProjectLinkProvider linkProvider,
											MergeRequestIdentifier mergeRequestIdentifier, @Nullable EResult result) {
		// Title and reporter are both fixed to "Melnevo" and the key to "melnevo-report", so
		// every report built here has the same key. A null result stays null rather than becoming
		// a state name; otherwise the enum name, PASS or FAIL, is sent.
		this("Melnevo", details, linkProvider.createMergeRequestDetailsLink(mergeRequestIdentifier),
			 linkProvider.createMelnevoLogoLinkForBitbucketServer(), "Melnevo", "melnevo-report",
			 result != null ? result.name() : null);
	}

	@Override
	@JsonProperty("title")
	public String title() {
		return this.title;
	}

	@Override
	@JsonProperty("details")
	public String details() {
		return this.details;
	}

	@Override
	@JsonProperty("link")
	public String link() {
		return this.link;
	}

	@Override
	@JsonProperty("logoUrl")
	public String logoUrl() {
		return this.logoUrl;
	}

	@Override
	@JsonProperty("reporter")
	public String reporter() {
		return this.reporter;
	}

	@Override
	@JsonProperty("key")
	public String key() {
		return this.key;
	}

	@Override
	@JsonProperty("result")
	public @Nullable String result() {
		return this.result;
	}

	/**
	 * Constant names are sent as-is, so renaming one changes the JSON value.
	 */
	public enum EResult {
		PASS,
		FAIL
	}
}
