/*
 * Marker interface shared by the component, bundle and bundle-group query clauses.
 */
package com.melnevo.index.issues.radar.client;

interface ComponentQueryClause {
}
