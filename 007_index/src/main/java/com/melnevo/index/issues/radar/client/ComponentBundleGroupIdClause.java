/*
 * Query clause selecting a component bundle group by its numeric ID, serialized by Jackson.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

record ComponentBundleGroupIdClause(@JsonProperty long componentBundleGroupId) implements ComponentQueryClause {
}
