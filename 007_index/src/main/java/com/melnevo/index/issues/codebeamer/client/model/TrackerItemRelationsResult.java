/*
 * Holds one page of an item's relations and turns the referenced IDs into full Association objects
 * by calling the client once per entry. Jackson fills the nine components from the JSON property
 * names, and the explicit accessors repeat those names so that serialisation uses them too.
 * resolveAssociations walks the four lists in a fixed order (incoming, outgoing, upstream,
 * downstream), and both private helpers funnel every ID into resolveAssociationOrReference. The
 * paging components (page, pageSize, itemCount, isLastPage) are only carried here, and the caller
 * decides whether to fetch further pages.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractTrackerItemReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public record TrackerItemRelationsResult(


        @JsonProperty("downstreamReferences") List<AbstractTrackerItemReference> downstreamTrackerItemReferences,


        @JsonProperty("incomingAssociations") List<AbstractTrackerItemAssociation> incomingTrackerItemAssociations,


        @JsonProperty("isLastPage") boolean isLastPage,


        @JsonProperty("itemCount") int itemCount,


        @JsonProperty("itemId") TrackerItemRevision itemId,


        @JsonProperty("outgoingAssociations") List<AbstractTrackerItemAssociation> outgoingTrackerItemAssociations,


        @JsonProperty("page") int page,


        @JsonProperty("pageSize") int pageSize,


        @JsonProperty("upstreamReferences") List<AbstractTrackerItemReference> upstreamTrackerItemReferences
                          ) {

    /**
     * Jackson builds the record through this compact constructor; it does no checking, so a list
     * that is absent from the JSON stays null.
     */
    @JsonCreator
    public TrackerItemRelationsResult {

    }

    /**
     * Every list is iterated directly, so all four must be non-null. The output keeps the order
     * incoming, outgoing, upstream, downstream. For example, 2 incoming, 1 outgoing, 0 upstream
     * and 3 downstream entries give 6 requests and a 6-element list.
     */
    public List<Association> resolveAssociations(ICodebeamerClient client) throws BugTrackerException {
        List<Association> associations = new ArrayList<>();
        associations.addAll(resolveAssociations(client, incomingTrackerItemAssociations));
        associations.addAll(resolveAssociations(client, outgoingTrackerItemAssociations));
        associations.addAll(resolveReferences(client, upstreamTrackerItemReferences));
        associations.addAll(resolveReferences(client, downstreamTrackerItemReferences));
        return associations;
    }

    /**
     * References and associations carry their ID in different ways (getId() here, the id field
     * below), which is why there are two loops over one shared fetch.
     */
    private static List<Association> resolveReferences(ICodebeamerClient client,
                                                       List<AbstractTrackerItemReference> associations) throws BugTrackerException {
        List<Association> result = new ArrayList<>();
        for (AbstractTrackerItemReference association : associations) {
            result.add(resolveAssociationOrReference(client, association.getId()));
        }
        return result;
    }

    /**
     * Runs one synchronous request per ID. The first IOException aborts the whole resolution and
     * drops any associations fetched so far.
     */
    private static Association resolveAssociationOrReference(ICodebeamerClient client, int id) throws BugTrackerException {
        Call<Association> call = client.getAssociation(id);
        try {
            // Retrofit's body() is null for a non-successful HTTP response, and that null is
            // returned here as is.
            return call.execute().body();
        } catch (IOException exception) {
            throw new BugTrackerException("Could not fetch association with ID %d".formatted(id), exception);
        }
    }

    /**
     * Reads the package-visible id field of each association and fetches it in list order.
     */
    private static List<Association> resolveAssociations(ICodebeamerClient client,
                                                         List<AbstractTrackerItemAssociation> associations) throws BugTrackerException {
        List<Association> result = new ArrayList<>();
        for (AbstractTrackerItemAssociation association : associations) {
            result.add(resolveAssociationOrReference(client, association.id));
        }
        return result;
    }

    @JsonProperty("downstreamReferences") public List<AbstractTrackerItemReference> downstreamTrackerItemReferences() {
        return this.downstreamTrackerItemReferences;
    }
    @JsonProperty("incomingAssociations") public List<AbstractTrackerItemAssociation> incomingTrackerItemAssociations() {
        return this.incomingTrackerItemAssociations;
    }
    @JsonProperty("isLastPage")

    public boolean isLastPage() {
        return this.isLastPage;
    }
    @JsonProperty("itemCount")

    public int itemCount() {
        return this.itemCount;
    }
    @JsonProperty("itemId")

    public TrackerItemRevision itemId() {
        return this.itemId;
    }
    @JsonProperty("outgoingAssociations") public List<AbstractTrackerItemAssociation> outgoingTrackerItemAssociations() {
        return this.outgoingTrackerItemAssociations;
    }
    @JsonProperty("page")

    public int page() {
        return this.page;
    }
    @JsonProperty("pageSize")

    public int pageSize() {
        return this.pageSize;
    }
    @JsonProperty("upstreamReferences") public List<AbstractTrackerItemReference> upstreamTrackerItemReferences() {
        return this.upstreamTrackerItemReferences;
    }
}
