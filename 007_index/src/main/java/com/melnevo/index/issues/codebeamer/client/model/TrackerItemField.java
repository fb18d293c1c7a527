package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.field_values.AbstractFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.field_values.TableFieldValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Contains the values for all visible fields of an issue. */
public record TrackerItemField(
    /** A list of all editable value pairs (simple attributes) */
    @JsonProperty("editableFields") List<AbstractFieldValue> editableFields,
    /** A list of all editable table fields which are value pairs containing sets of attributes for all rows. */
    @JsonProperty("editableTableFields") List<TableFieldValue> editableTableFields,
    /** A list of all read-only value pairs (simple attributes) */
    @JsonProperty("readOnlyFields") List<AbstractFieldValue> readOnlyFields,
    /** A list of all read-only table fields which are value pairs containing sets of attributes for all rows. */
    @JsonProperty("readOnlyTableFields") List<TableFieldValue> readOnlyTableFields
) {
    @JsonCreator
    public TrackerItemField {}

    /**
     * If a name appears more than once, later puts win. So read-only fields override editable
     * ones, and table cells override both.
     */
    public Map<String, AbstractFieldValue> getAllFields() {
        Map<String, AbstractFieldValue> fields = new HashMap<>();

        addAllToMap(editableFields, fields);
        addAllToMap(readOnlyFields, fields);
        addAllTablesToMap(editableTableFields, fields);
        addAllTablesToMap(readOnlyTableFields, fields);

        return fields;
    }

    private static void addAllToMap(@Nullable List<AbstractFieldValue> fields, Map<String, AbstractFieldValue> map) {
        if (fields != null) {
            fields.forEach(field -> map.put(field.getName(), field));
        }
    }

    private static void addAllTablesToMap(
            @Nullable List<@Nullable TableFieldValue> tables, Map<String, AbstractFieldValue> map
    ) {
        // Each cell of every row is stored under its own name, so cells from different rows with
        // the same name keep only the last row's value.
        if (tables != null) {
            tables.stream()
                    .filter(Objects::nonNull)
                    .map(TableFieldValue::getListOfTableRows)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .flatMap(Collection::stream)
                    .forEach(field -> map.put(field.getName(), field));
        }
    }
}
