/*
 * Declares a package-private interface with no methods, so implementing it requires nothing.
 */
package com.melnevo.index.issues.radar.client;

interface RadarQueryClause {
}
