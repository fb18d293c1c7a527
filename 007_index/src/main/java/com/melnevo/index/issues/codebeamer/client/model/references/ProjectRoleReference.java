/*
 * Reference type that adds no fields to those it inherits.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

public class ProjectRoleReference extends AbstractReference {
}
