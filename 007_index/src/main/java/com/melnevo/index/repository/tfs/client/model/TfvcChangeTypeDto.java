/*
 * Holds a set of change kinds, converted to and from the comma-separated string used in JSON.
 * Jackson calls the string constructor when reading and serialize when writing. Other code builds
 * instances with the varargs constructor and queries them with contains and containsAny.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

public class TfvcChangeTypeDto {

    private static final String EMPTY_VALUE_MESSAGE = "Change type cannot be empty - choose EchangeType.NONE instead.";

    private static final String CHANGE_VALUE_DELIMITER = ",";
    private final Set<ETfvcChangeType> values;

    public Set<ETfvcChangeType> getValues() { return values; }

    public TfvcChangeTypeDto(ETfvcChangeType... values) {
        // At least one kind is required, and a null array fails on length before the check.
        CCSMAssert.isFalse(values.length == 0, EMPTY_VALUE_MESSAGE);
        // Set.of throws IllegalArgumentException when the same kind is passed twice and
        // NullPointerException on a null element.
        this.values = Set.of(values);
    }

    public boolean contains(ETfvcChangeType changeType) {
        return values.contains(changeType);
    }

    public boolean containsAny(TfvcChangeTypeDto changeType) {
        // Returns true when the two sets share at least one kind.
        return changeType.values.stream().anyMatch(values::contains);
    }

    @JsonValue
    String serialize() {
        StringBuilder listOfValuesBuilder = new StringBuilder();
        // Each value is written followed by a comma, and the last comma is cut off below, so a set
        // of A and B gives "A,B," and then "A,B". The order follows the set's iteration order.
        values.forEach((value) -> listOfValuesBuilder.append(value + CHANGE_VALUE_DELIMITER));

        return listOfValuesBuilder.substring(0, listOfValuesBuilder.length() - CHANGE_VALUE_DELIMITER.length());
    }

    @JsonCreator
    TfvcChangeTypeDto(String valueString) {

        // Each piece from splitting on the comma has surrounding spaces stripped before it is
        // looked up.
        List<String> values = StringUtils.splitToList(valueString, CHANGE_VALUE_DELIMITER).stream().map(value -> StringUtils.strip(value, " ")).toList();
        // Pieces that getByValue does not recognize give empty Optionals and are dropped, and
        // repeated kinds collapse into one set entry.
        this.values = values.stream().map(ETfvcChangeType::getByValue).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
        // Here values is the local list of split strings, which shadows the field.
        CCSMAssert.isFalse(values.isEmpty(), EMPTY_VALUE_MESSAGE);
    }
}
