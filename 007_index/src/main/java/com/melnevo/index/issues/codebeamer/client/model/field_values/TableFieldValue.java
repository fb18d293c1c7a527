/*
 * Holds a table field as rows of nested field values, each cell itself a polymorphic
 * AbstractFieldValue. getValue() flattens the rows into one comma-joined string.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

public class TableFieldValue extends AbstractFieldValue {

    @JsonProperty("values")
    List<List<AbstractFieldValue>> listOfTableRows;

    public List<List<AbstractFieldValue>> getListOfTableRows() {
        return listOfTableRows;
    }

    @Override
    public String getValue() {
        if (listOfTableRows == null) {
            return null;
        }

        // All rows are flattened in order and each cell's name is taken, not its value: rows
        // [[a,b],[c]] by name give "a,b,c", so the row boundaries are lost.
        List<String> strings = listOfTableRows.stream().flatMap(Collection::stream).map(v -> v.name).toList();
        return String.join(",", strings);
    }
}
