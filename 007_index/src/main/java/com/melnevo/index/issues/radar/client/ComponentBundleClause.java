/*
 * Query clause matching a component bundle through a name query, serialized by Jackson.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

record ComponentBundleClause(@JsonProperty RadarComponentNameQuery componentBundle) implements ComponentQueryClause {
}
