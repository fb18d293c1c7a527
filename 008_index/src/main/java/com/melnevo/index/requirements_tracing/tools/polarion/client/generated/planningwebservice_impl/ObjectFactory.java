package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in this package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {


  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link AddPlanAllowedType }
   */
  public AddPlanAllowedType createAddPlanAllowedType() {
    // Each factory method returns a fresh, empty instance; lists start as null and are created on
    // first access through their getters.
    return new AddPlanAllowedType();
  }

  /**
   * Create an instance of {@link AddPlanAllowedTypeResponse }
   */
  public AddPlanAllowedTypeResponse createAddPlanAllowedTypeResponse() {
    // Response types with no elements carry no data; they only stand for a successful call that
    // returns nothing.
    return new AddPlanAllowedTypeResponse();
  }

  /**
   * Create an instance of {@link AddPlanItems }
   */
  public AddPlanItems createAddPlanItems() {
    return new AddPlanItems();
  }

  /**
   * Create an instance of {@link AddPlanItemsResponse }
   */
  public AddPlanItemsResponse createAddPlanItemsResponse() {
    return new AddPlanItemsResponse();
  }

  /**
   * Create an instance of {@link AddProjectToPlanProjectSpan }
   */
  public AddProjectToPlanProjectSpan createAddProjectToPlanProjectSpan() {
    return new AddProjectToPlanProjectSpan();
  }

  /**
   * Create an instance of {@link AddProjectToPlanProjectSpanResponse }
   */
  public AddProjectToPlanProjectSpanResponse createAddProjectToPlanProjectSpanResponse() {
    return new AddProjectToPlanProjectSpanResponse();
  }

  /**
   * Create an instance of {@link CreatePlan }
   */
  public CreatePlan createCreatePlan() {
    // CreatePlan and the other request classes that are built here must exist in this package for
    // the JAXB context to load.
    return new CreatePlan();
  }

  /**
   * Create an instance of {@link CreatePlanResponse }
   */
  public CreatePlanResponse createCreatePlanResponse() {
    return new CreatePlanResponse();
  }

  /**
   * Create an instance of {@link CreatePlanTemplate }
   */
  public CreatePlanTemplate createCreatePlanTemplate() {
    return new CreatePlanTemplate();
  }

  /**
   * Create an instance of {@link CreatePlanTemplateResponse }
   */
  public CreatePlanTemplateResponse createCreatePlanTemplateResponse() {
    return new CreatePlanTemplateResponse();
  }

  /**
   * Create an instance of {@link DeletePlans }
   */
  public DeletePlans createDeletePlans() {
    // The in1 list of the returned object is empty, so the caller must add at least one id before
    // sending, as the schema expects.
    return new DeletePlans();
  }

  /**
   * Create an instance of {@link DeletePlansResponse }
   */
  public DeletePlansResponse createDeletePlansResponse() {
    return new DeletePlansResponse();
  }

  /**
   * Create an instance of {@link GetPlanById }
   */
  public GetPlanById createGetPlanById() {
    // Both string fields of the returned object are null until set.
    return new GetPlanById();
  }

  /**
   * Create an instance of {@link GetPlanByIdResponse }
   */
  public GetPlanByIdResponse createGetPlanByIdResponse() {
    return new GetPlanByIdResponse();
  }

  /**
   * Create an instance of {@link GetPlanByUri }
   */
  public GetPlanByUri createGetPlanByUri() {
    return new GetPlanByUri();
  }

  /**
   * Create an instance of {@link GetPlanByUriResponse }
   */
  public GetPlanByUriResponse createGetPlanByUriResponse() {
    return new GetPlanByUriResponse();
  }

  /**
   * Create an instance of {@link GetPlanStatistics }
   */
  public GetPlanStatistics createGetPlanStatistics() {
    return new GetPlanStatistics();
  }

  /**
   * Create an instance of {@link GetPlanStatisticsResponse }
   */
  public GetPlanStatisticsResponse createGetPlanStatisticsResponse() {
    return new GetPlanStatisticsResponse();
  }

  /**
   * Create an instance of {@link GetPlanWikiContent }
   */
  public GetPlanWikiContent createGetPlanWikiContent() {
    return new GetPlanWikiContent();
  }

  /**
   * Create an instance of {@link GetPlanWikiContentResponse }
   */
  public GetPlanWikiContentResponse createGetPlanWikiContentResponse() {
    return new GetPlanWikiContentResponse();
  }

  /**
   * Create an instance of {@link RemovePlanAllowedType }
   */
  public RemovePlanAllowedType createRemovePlanAllowedType() {
    // Mirrors createAddPlanAllowedType; both requests carry the same uri and workItemType pair.
    return new RemovePlanAllowedType();
  }

  /**
   * Create an instance of {@link RemovePlanAllowedTypeResponse }
   */
  public RemovePlanAllowedTypeResponse createRemovePlanAllowedTypeResponse() {
    return new RemovePlanAllowedTypeResponse();
  }

  /**
   * Create an instance of {@link RemovePlanItems }
   */
  public RemovePlanItems createRemovePlanItems() {
    // Like DeletePlans and AddPlanItems, the in1 list starts empty and must be filled through
    // getIn1.
    return new RemovePlanItems();
  }

  /**
   * Create an instance of {@link RemovePlanItemsResponse }
   */
  public RemovePlanItemsResponse createRemovePlanItemsResponse() {
    return new RemovePlanItemsResponse();
  }

  /**
   * Create an instance of {@link RemoveProjectFromPlanProjectSpan }
   */
  public RemoveProjectFromPlanProjectSpan createRemoveProjectFromPlanProjectSpan() {
    return new RemoveProjectFromPlanProjectSpan();
  }

  /**
   * Create an instance of {@link RemoveProjectFromPlanProjectSpanResponse }
   */
  public RemoveProjectFromPlanProjectSpanResponse createRemoveProjectFromPlanProjectSpanResponse() {
    return new RemoveProjectFromPlanProjectSpanResponse();
  }

  /**
   * Create an instance of {@link SearchPlanTemplates }
   */
  public SearchPlanTemplates createSearchPlanTemplates() {
    return new SearchPlanTemplates();
  }

  /**
   * Create an instance of {@link SearchPlanTemplatesResponse }
   */
  public SearchPlanTemplatesResponse createSearchPlanTemplatesResponse() {
    return new SearchPlanTemplatesResponse();
  }

  /**
   * Create an instance of {@link SearchPlanTemplatesWithFields }
   */
  public SearchPlanTemplatesWithFields createSearchPlanTemplatesWithFields() {
    return new SearchPlanTemplatesWithFields();
  }

  /**
   * Create an instance of {@link SearchPlanTemplatesWithFieldsResponse }
   */
  public SearchPlanTemplatesWithFieldsResponse createSearchPlanTemplatesWithFieldsResponse() {
    return new SearchPlanTemplatesWithFieldsResponse();
  }

  /**
   * Create an instance of {@link SearchPlans }
   */
  public SearchPlans createSearchPlans() {
    return new SearchPlans();
  }

  /**
   * Create an instance of {@link SearchPlansResponse }
   */
  public SearchPlansResponse createSearchPlansResponse() {
    return new SearchPlansResponse();
  }

  /**
   * Create an instance of {@link SearchPlansWithFields }
   */
  public SearchPlansWithFields createSearchPlansWithFields() {
    return new SearchPlansWithFields();
  }

  /**
   * Create an instance of {@link SearchPlansWithFieldsResponse }
   */
  public SearchPlansWithFieldsResponse createSearchPlansWithFieldsResponse() {
    return new SearchPlansWithFieldsResponse();
  }

  /**
   * Create an instance of {@link SetPlanWikiContent }
   */
  public SetPlanWikiContent createSetPlanWikiContent() {
    return new SetPlanWikiContent();
  }

  /**
   * Create an instance of {@link SetPlanWikiContentResponse }
   */
  public SetPlanWikiContentResponse createSetPlanWikiContentResponse() {
    return new SetPlanWikiContentResponse();
  }

  /**
   * Create an instance of {@link UpdatePlan }
   */
  public UpdatePlan createUpdatePlan() {
    // The registry annotation on this class lets a JAXB context built from the package find every
    // factory method here.
    return new UpdatePlan();
  }

  /**
   * Create an instance of {@link UpdatePlanResponse }
   */
  public UpdatePlanResponse createUpdatePlanResponse() {
    return new UpdatePlanResponse();
  }

  /**
   * Create an instance of {@link WasPlanStarted }
   */
  public WasPlanStarted createWasPlanStarted() {
    return new WasPlanStarted();
  }

  /**
   * Create an instance of {@link WasPlanStartedResponse }
   */
  public WasPlanStartedResponse createWasPlanStartedResponse() {
    return new WasPlanStartedResponse();
  }

}
