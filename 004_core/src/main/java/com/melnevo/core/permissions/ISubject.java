/*
 * Identifies a subject by id and ESubjectType, as used in role-assignment keys.
 */
package com.melnevo.core.permissions;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public interface ISubject {

	String getSubjectId();

	ESubjectType getSubjectType();

}
