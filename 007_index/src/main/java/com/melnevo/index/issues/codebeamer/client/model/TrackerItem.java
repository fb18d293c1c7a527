/*
 * Holds one Codebeamer work item as Jackson deserialized it and converts it into the index's
 * SpecItem and ManualTestCase objects. Jackson fills the annotated fields. The name-to-value field
 * map is supplied separately through setFields and becomes the issue's custom attributes.
 * toSpecItem builds the MelnevoIssue core through toMelnevoIssue, adds relation names derived from
 * the given associations, and resolves the type name and its abbreviation. toManualTestCase then
 * takes that SpecItem and extracts the Test Steps table. It removes the table and the step-related
 * entries from both customFields and the field map, so the item is changed by the call.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hazelcast.internal.util.CollectionUtil;
import com.melnevo.index.issues.codebeamer.client.model.field_values.AbstractFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.field_values.TableFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;
import com.melnevo.index.issues.codebeamer.client.model.references.CommentReference;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerItemReference;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerReference;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.ManualTestCase.TestStep;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Domain model for a Codebeamer work item. Very closely resembles the JSON structure of the Codebeamer REST API.
 */
public class TrackerItem {
    @JsonProperty
    int accruedMillis;
    @JsonProperty
    List<AbstractReference> areas;
    @JsonProperty
    String assignedAt;
    @JsonProperty
    List<AbstractReference> assignedTo;
    @JsonProperty
    List<AbstractReference> categories;
    @JsonProperty
    List<TrackerItemReference> children;
    @JsonProperty
    String closedAt;
    @JsonProperty
    List<CommentReference> comments;
    @JsonProperty
    String createdAt;
    @JsonProperty
    UserReference createdBy;
    @JsonProperty
    List<AbstractFieldValue> customFields;
    @JsonProperty
    String description;
    @JsonProperty
    EDescriptionFormat descriptionFormat;
    @JsonProperty
    String endDate;
    @JsonProperty
    String estimatedMillis;
    @JsonProperty
    AbstractReference formality;
    @JsonProperty
    int id;
    @JsonProperty
    String modifiedAt;
    @JsonProperty
    UserReference modifiedBy;
    @JsonProperty
    String name;
    @JsonProperty
    int ordinal;
    @JsonProperty
    List<AbstractReference> owners;
    @JsonProperty
    TrackerItemReference parent;
    @JsonProperty
    List<TrackerItemReference> platforms;
    @JsonProperty
    AbstractReference priority;
    @JsonProperty
    AbstractReference releaseMethod;
    @JsonProperty
    List<AbstractReference> resolutions;
    @JsonProperty
    List<AbstractReference> severities;
    @JsonProperty
    int spentMillis;
    @JsonProperty
    String startDate;
    @JsonProperty
    AbstractReference status;
    @JsonProperty
    int storyPoints;
    @JsonProperty
    List<AbstractReference> subjects;
    @JsonProperty
    List<Label> tags;
    @JsonProperty
    List<AbstractReference> teams;
    /**
     * Its name is the key for the type name mapping in resolveTypename, so it must be present
     * before toSpecItem is called.
     */
    @JsonProperty
    TrackerReference tracker;
    /**
     * The type name of the item. It can be overridden per tracker name via a type name mapping.
     */
    @JsonProperty
    String typeName;
    @JsonProperty
    int version;
    @JsonProperty
    List<AbstractReference> versions;

    /**
     * Starts as an empty map, so conversion still works when setFields is never called. The map is
     * shared with callers through getFields and setFields rather than copied.
     */
    private Map<String, AbstractFieldValue> fields = new HashMap<>();

    public String getTypeName() {
        return typeName;
    }

    /**
     * Only the id is carried over; no other attribute reaches the reference.
     */
    public static TrackerItemReference toTrackerItemReference(TrackerItem trackerItem) {
        return new TrackerItemReference(trackerItem.id);
    }

    /**
     * Builds the issue core. Custom field names and values come from the field map after dropping
     * entries whose value object or inner value is null. Because both lists are extracted from one
     * PairList, the names and values stay in matching positions.
     */
    private MelnevoIssue toMelnevoIssue(
            String connectorId, String codebeamerInstanceUrl, long startTimestamp, ZoneId zone
    ) {
        PairList<String, AbstractFieldValue> customFields =
                PairList.fromMap(fields)
                        .filter((key, value) -> value != null && value.getValue() != null);

        // The update time is clamped to at least startTimestamp. For example, modifiedAt giving
        // 1000 ms with a startTimestamp of 5000 reports 5000, while 9000 stays 9000.
        return new MelnevoIssue(
                new MelnevoIssueId(connectorId, Integer.toString(id)),
                name,
                getAssignee(),
                getAuthor(),
                description,
                getCreatedAt(zone),
                Math.max(getUpdatedAt(zone), startTimestamp),
                getStatus(),
                isClosed(),
                getIssueUrl(codebeamerInstanceUrl),
                customFields.extractFirstList(),
                customFields.extractSecondList().stream().map(AbstractFieldValue::getValue).toList(),
                getParentId()
        );
    }

    /**
     * Combines the issue core with the assignees beyond the first, an always-empty list of further
     * parents, and relation names paired with lists of related item ids. It also supplies the type
     * name after mapping and its abbreviation. Each association is expected to have this item as
     * one of its ends.
     */
    public SpecItem toSpecItem(
            String connectorId, String codebeamerInstanceUrl,
            List<Association> associations,
            Map<String, String> typeAbbreviations, Map<String, String> typeNameMapping,
            long startTimestamp,
            ZoneId timezone
    ) {
        ListMap<String, String> relationNameToRelatedItems = getRelationNamesToRelatedItems(associations);
        // Converts the multimap into a PairList so that relation names and their id lists come out
        // as two lists in matching order.
        PairList<String, List<String>> pairList = relationNameToRelatedItems
                .entrySet()
                .stream()
                .collect(
                        PairList.toPairList(
                                Map.Entry::getKey,
                                Map.Entry::getValue
                        )
                );

        String resolvedTypeName = resolveTypename(typeNameMapping);
        // An explicit abbreviation for the resolved name wins. Otherwise a generated one is used.
        // getOrDefault evaluates its default argument first, so the abbreviation is always
        // generated, even when a mapping exists.
        String typeAbbreviation = typeAbbreviations.getOrDefault(
                resolvedTypeName,
                WorkItemUtils.generateWorkItemNameAbbreviation(resolvedTypeName)
        );

        return new SpecItem(
                toMelnevoIssue(connectorId, codebeamerInstanceUrl, startTimestamp, timezone),
                getAdditionalAssignees(), getAdditionalParents(),
                pairList.extractFirstList(), pairList.extractSecondList(),
                resolvedTypeName, typeAbbreviation
        );
    }

    /**
     * Groups the ids at the other end of each association by lowercased relation name. With this
     * id 7, an association from 3 to 7 yields 3, and one from 7 to 9 yields 9. Associations
     * sharing a name are collected under that one name.
     */
    private ListMap<String, String> getRelationNamesToRelatedItems(List<Association> associations) {
        ListMap<String, String> relationNamesToRelatedItems = new ListMap<>();

        for (Association association : associations) {
            int relatedId;

            if (association.to().getId() == this.id) {
                relatedId = association.from().getId();
            } else {
                relatedId = association.to().getId();
            }

            // Prefers the association type's name and falls back to its type string when the name
            // is null. If both are null, toLowerCase fails.
            String relationName = Optional.ofNullable(association.type().getName()).
                    orElse(association.type().getType()).toLowerCase();

            relationNamesToRelatedItems.add(relationName, String.valueOf(relatedId));
        }
        return relationNamesToRelatedItems;
    }

    /**
     * Looks the tracker's name up in the mapping and falls back to the item's own typeName. For
     * example, with a mapping from Bugs to Defect, an item in the tracker named Bugs gets Defect,
     * and an item in any other tracker keeps its typeName.
     */
    private String resolveTypename(Map<String, String> typeNameMapping) {
        return typeNameMapping.getOrDefault(this.tracker.getName(), this.typeName);
    }

    private List<String> getAdditionalParents() {
        return Collections.emptyList();
    }

    /**
     * The first assignee is used as the issue assignee; all further assignees are returned here as additional
     * assignees.
     */
    private List<String> getAdditionalAssignees() {
        // Needs at least two assignees. [A, B, C] gives [B, C], while [A] or no assignees gives an
        // empty list, because A is already the main assignee.
        if (assignedTo != null && assignedTo.size() >= 2) {
            return assignedTo.subList(1, assignedTo.size()).stream().map(AbstractReference::getName).toList();
        } else {
            return Collections.emptyList();
        }
    }

    private String getIssueUrl(String codebeamerInstanceUrl) {
        // ensureEndsWith makes the result the same whether or not the base already ends with a
        // slash: for id 42, both base and base/ give base/issue/42.
        return StringUtils.ensureEndsWith(codebeamerInstanceUrl, "/") + "issue/" + this.id;
    }

    private boolean isClosed() {
        // An exact, case-sensitive comparison with the status name, so closed or Closed (done) do
        // not count as closed.
        return "Closed".equals(getStatus());
    }

    private String getStatus() {
        // Assumes the status reference is present; a missing status makes this call fail.
        return status.getName();
    }

    private String getParentId() {
        // Without a parent the id is null rather than a string, so the issue records no parent.
        if (parent == null) {
            return null;
        }

        return String.valueOf(parent.getId());
    }

    private String getAssignee() {
        // Returns an empty string rather than null when nobody is assigned. Otherwise it returns
        // the first assignee's name, the counterpart of getAdditionalAssignees.
        if (assignedTo == null || assignedTo.isEmpty()) {
            return "";
        } else {
            return assignedTo.get(0).getName();
        }
    }

    private String getAuthor() {
        return createdBy.getName();
    }

    /**
     * The timestamp must be an ISO local date-time with no offset; the given zone decides which
     * instant it means. A string with a trailing Z or an offset fails LocalDateTime.parse with a
     * DateTimeParseException.
     */
    private static long getTimestamp(String timestamp, ZoneId zone) {
        return LocalDateTime
                .parse(timestamp)
                .atZone(zone)
                .toInstant()
                .toEpochMilli();
    }

    private long getCreatedAt(ZoneId zone) {
        return getTimestamp(this.createdAt, zone);
    }

    private long getUpdatedAt(ZoneId zone) {
        return getTimestamp(this.modifiedAt, zone);
    }

    /**
     * Returns the live map, so changes made by callers affect the custom fields of later
     * conversions.
     */
    public Map<String, AbstractFieldValue> getFields() {
        return this.fields;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EDescriptionFormat getDescriptionFormat() {
        return descriptionFormat;
    }

    public TrackerReference getTracker() {
        return tracker;
    }

    public void setFields(Map<String, AbstractFieldValue> fields) {
        // Removes entries from the caller's map itself, then keeps that same map instance.
        removeRedundantFields(fields);
        this.fields = fields;
    }

    /**
     * Drops these names so that they do not appear as custom fields in toMelnevoIssue. Names
     * absent from the map are ignored by remove.
     */
    private static void removeRedundantFields(Map<String, AbstractFieldValue> fields) {
        String[] fieldNames = {
                "Parent", "Priority", "Summary", "Status", "Type", "Assigned to", "Story Points", "Release",
                "Planned Effort", "Spent Effort", "Description Format", "Children", "Description", "ID", "Tracker",
                "Resolution", "Assigned at", "Accrued Effort", "Submitted by", "Submitted at", "Modified by",
                "Modified at", "Action", "Critical", "Expected result"
        };
        for (String fieldName : fieldNames) {
            fields.remove(fieldName);
        }
    }

    /**
     * Requires customFields to be non-null. Only the first field named Test Steps is used, and it
     * must be a TableFieldValue or the cast fails. Because the field is removed, a second call on
     * the same item finds nothing and yields no steps.
     */
    public ManualTestCase toManualTestCase(SpecItem specItem) {
        Optional<AbstractFieldValue> optionalTestSteps = this.customFields.stream()
                .filter(customField -> customField.getName().equals("Test Steps")).findFirst();
        List<TestStep> testSteps;
        if (optionalTestSteps.isEmpty()) {
            testSteps = Collections.emptyList();
        } else {
            // Removing the table from both collections keeps it out of the item's custom fields
            // after the steps are extracted.
            this.customFields.remove(optionalTestSteps.get());
            this.fields.remove("Test Steps");
            this.fields.remove("Action");
            this.fields.remove("Expected result");
            this.fields.remove("Critical");

            testSteps = getTestSteps((TableFieldValue) optionalTestSteps.get());
        }

        return new ManualTestCase(
                specItem, testSteps
        );
    }

    /**
     * A null or empty table gives no steps. Empty rows turn into null and are filtered out, so the
     * step count can be smaller than the row count.
     */
    private static List<TestStep> getTestSteps(TableFieldValue testSteps) {
        List<List<AbstractFieldValue>> tableRows = testSteps.getListOfTableRows();
        if (CollectionUtil.isEmpty(tableRows)) {
            return Collections.emptyList();
        } else {
            return tableRows.stream().map(TrackerItem::createTestStep).filter(Objects::nonNull).toList();
        }
    }

    /**
     * The first cell is the action and the second is the expected result. A single-cell row [a]
     * gives (a, empty string), and [a, b, c] gives (a, b), so any extra cells are ignored.
     */
    private static @Nullable TestStep createTestStep(List<AbstractFieldValue> testStep) {
        if (CollectionUtil.isEmpty(testStep)) {
            return null;
        }

        String action = testStep.get(0).getValue();
        String expectedResult;
        if (testStep.size() == 1) {
            expectedResult = "";
        } else {
            expectedResult = testStep.get(1).getValue();
        }
        return new TestStep(action, expectedResult);
    }

    public int getId() {
        return id;
    }
}
