/*
 * Base of the custom-field value hierarchy. Jackson reads the JSON "type" property to pick the
 * concrete subclass, and each subclass maps its own "value" or "values" payload and renders it as
 * a single string through getValue(). Shared metadata (fieldId, name, type and the shared-field
 * names) lives here in package-private fields, so subclasses such as TableFieldValue read the name
 * directly.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * visible = true makes Jackson also store the discriminator in the type field instead of consuming
 * it. A type name that is not listed here fails deserialisation, unless the mapper is configured
 * otherwise.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = BoolFieldValue.class, name = "BoolFieldValue"),
                      @JsonSubTypes.Type(value = ChoiceFieldValue.class, name = "ChoiceFieldValue"),
                      @JsonSubTypes.Type(value = ColorFieldValue.class, name = "ColorFieldValue"),
                      @JsonSubTypes.Type(value = CountryFieldValue.class, name = "CountryFieldValue"),
                      @JsonSubTypes.Type(value = DateFieldValue.class, name = "DateFieldValue"),
                      @JsonSubTypes.Type(value = DecimalFieldValue.class, name = "DecimalFieldValue"),
                      @JsonSubTypes.Type(value = DurationFieldValue.class, name = "DurationFieldValue"),
                      @JsonSubTypes.Type(value = IntegerFieldValue.class, name = "IntegerFieldValue"),
                      @JsonSubTypes.Type(value = LanguageFieldValue.class, name = "LanguageFieldValue"),
                      @JsonSubTypes.Type(value = NotSupportedFieldValue.class, name = "NotSupportedFieldValue"),
                      @JsonSubTypes.Type(value = ReferredTestStepFieldValue.class, name = "ReferredTestStepFieldValue"),
                      @JsonSubTypes.Type(value = TableFieldValue.class, name = "TableFieldValue"),
                      @JsonSubTypes.Type(value = TextFieldValue.class, name = "TextFieldValue"),
                      @JsonSubTypes.Type(value = UrlFieldValue.class, name = "UrlFieldValue"),
                      @JsonSubTypes.Type(value = WikiTextFieldValue.class, name = "WikiTextFieldValue")})
public abstract class AbstractFieldValue {

    @JsonProperty("fieldId")
    int fieldId;
    @JsonProperty("name")
    String name;
    @JsonProperty("type")
    String type;
    @JsonProperty("sharedFieldName")
    @Nullable String sharedFieldName;
    // Unlike sharedFieldName, this list carries no @Nullable mark, yet nothing here fills it in
    // when the JSON omits it.
    @JsonProperty("sharedFieldNames")
    List<String> sharedFieldNames;

    // Each subclass returns its value as text. Several return null when their list is absent, so
    // callers must handle null.
    public abstract String getValue();

    public String getName() {
        return name;
    }
}
