package com.melnevo.index.issues.codebeamer.client.model.references;

/**
 * Reference type that adds no fields to those it inherits.
 */
public class CommentReference extends AbstractReference {
}
