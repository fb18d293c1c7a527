package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Query clause to query for problems with an entry in a component. */
record ComponentIdClause(@JsonProperty long componentId) implements RadarQueryClause {
}
