package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Query clause to query for problems with an entry in a component bundle. */
record ComponentBundleIdClause(@JsonProperty long componentBundleId) implements RadarQueryClause {
}
