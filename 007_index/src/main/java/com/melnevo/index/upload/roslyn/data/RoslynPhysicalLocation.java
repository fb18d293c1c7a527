/*
 * Jackson-bound file location of a result: a uri, an optional base id that is prefixed to it, and
 * a text region.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoslynPhysicalLocation {

	@JsonProperty("uri")
	private String uri;

	@JsonProperty("uriBaseId")
	private String uriBaseId;

	@JsonProperty("region")
	private RoslynTextRegion region;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUriBaseId() {
		return uriBaseId;
	}

	public void setUriBaseId(String uriBaseId) {
		this.uriBaseId = uriBaseId;
	}

	public RoslynTextRegion getRegion() {
		return region;
	}

	public void setRegion(RoslynTextRegion region) {
		this.region = region;
	}

	/**
	 * Joins the two parts without adding a separator, so the base must already end with any
	 * delimiter it needs; for example, base "src/" and uri "A.cs" give "src/A.cs". A null base
	 * returns uri unchanged.
	 */
	public String getFullUri() {
		if (uriBaseId != null) {
			return uriBaseId + uri;
		}
		return uri;
	}

	@Override
	public String toString() {
		return "RoslynPhysicalLocation [uri=" + uri + ", uriBaseId=" + uriBaseId + ", region=" + region + "]";
	}

}
