/*
 * Target class for the "NotSupportedFieldValue" type name; it declares no fields or methods.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

public class NotSupportedFieldValue {

}
