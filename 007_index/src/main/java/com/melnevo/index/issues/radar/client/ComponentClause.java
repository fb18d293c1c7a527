/*
 * Query clause wrapping a component query, serialized by Jackson as its component property.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

record ComponentClause(@JsonProperty RadarComponentQuery component) implements ComponentQueryClause {
}
