/*
 * Declares the client-side service endpoint interface for a remote SOAP planning service, which
 * manages plans and plan templates: searching, reading, creating, updating and deleting them,
 * their items, allowed types, project span and wiki content. Nothing in this interface is
 * implemented by hand. A JAX-WS runtime builds a proxy for it, which PlanningWebServiceService
 * hands out. That proxy turns each call into a request element built from the class named in
 * @RequestWrapper, sending the arguments as the child elements named in @WebParam. It then reads
 * the value named in @WebResult out of the @ResponseWrapper class, and void operations have no
 * result to read.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.ObjectFactory;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.PlanStatistics;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

@WebService(targetNamespace = "http://ws.polarion.com/PlanningWebService", name = "PlanningWebService")
@XmlSeeAlso({
        // Lists the ObjectFactory classes of the generated packages so the JAXB context built for
        // this proxy can bind types reachable only through other types, such as those nested
        // inside Plan or EnumOptionId. The first entry, the imported ObjectFactory, covers the
        // request and response wrapper classes.
        ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.ObjectFactory.class
})
public interface PlanningWebService {

    /**
     * @param in3
     * @param in2
     * @param in1
     * @param in0
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan>
     */
    @WebMethod
    @WebResult(name = "searchPlanTemplatesWithFieldsReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "searchPlanTemplatesWithFields", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlanTemplatesWithFields")
    @ResponseWrapper(localName = "searchPlanTemplatesWithFieldsResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlanTemplatesWithFieldsResponse")
    List<Plan> searchPlanTemplatesWithFields(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") int in2,
            @WebParam(name = "in3", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") List<String> in3);

    /**
     * @param in0
     * @return returns boolean
     */
    @WebMethod
    @WebResult(name = "wasPlanStartedReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "wasPlanStarted", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.WasPlanStarted")
    @ResponseWrapper(localName = "wasPlanStartedResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.WasPlanStartedResponse")
    boolean wasPlanStarted(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0);

    /**
     * @param in0
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan
     */
    @WebMethod
    @RequestWrapper(localName = "getPlanByUri", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanByUri")
    @ResponseWrapper(localName = "getPlanByUriResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanByUriResponse")
    @WebResult(name = "getPlanByUriReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    Plan getPlanByUri(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0);

    /**
     * @param in1
     * @param in0
     */
    @WebMethod
    @RequestWrapper(localName = "setPlanWikiContent", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SetPlanWikiContent")
    @ResponseWrapper(localName = "setPlanWikiContentResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SetPlanWikiContentResponse")
    void setPlanWikiContent(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") Text in1);

    /**
     * @param in4
     * @param in3
     * @param in2
     * @param in1
     * @param in0
     * @return returns java.lang.String
     */
    @WebMethod
    @WebResult(name = "createPlanReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "createPlan", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.CreatePlan")
    @ResponseWrapper(localName = "createPlanResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.CreatePlanResponse")
    String createPlan(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in2,
            @WebParam(name = "in3", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in3,
            @WebParam(name = "in4", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in4);

    /**
     * @param projectId
     * @param uri
     */
    @WebMethod
    @RequestWrapper(localName = "removeProjectFromPlanProjectSpan", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.RemoveProjectFromPlanProjectSpan")
    @ResponseWrapper(localName = "removeProjectFromPlanProjectSpanResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.RemoveProjectFromPlanProjectSpanResponse")
    void removeProjectFromPlanProjectSpan(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String uri,
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String projectId);

    /**
     * @param workItemType
     * @param uri
     */
    @WebMethod
    @RequestWrapper(localName = "removePlanAllowedType", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.RemovePlanAllowedType")
    @ResponseWrapper(localName = "removePlanAllowedTypeResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.RemovePlanAllowedTypeResponse")
    void removePlanAllowedType(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String uri,
            @WebParam(name = "workItemType", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") EnumOptionId workItemType);

    /**
     * @param projectId
     * @param uri
     */
    @WebMethod
    @RequestWrapper(localName = "addProjectToPlanProjectSpan", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.AddProjectToPlanProjectSpan")
    @ResponseWrapper(localName = "addProjectToPlanProjectSpanResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.AddProjectToPlanProjectSpanResponse")
    void addProjectToPlanProjectSpan(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String uri,
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String projectId);

    /**
     * @param in1
     * @param in0
     */
    @WebMethod
    @RequestWrapper(localName = "deletePlans", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.DeletePlans")
    @ResponseWrapper(localName = "deletePlansResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.DeletePlansResponse")
    void deletePlans(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") List<String> in1);

    /**
     * @param in1
     * @param in0
     */
    @WebMethod
    @RequestWrapper(localName = "addPlanItems", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.AddPlanItems")
    @ResponseWrapper(localName = "addPlanItemsResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.AddPlanItemsResponse")
    void addPlanItems(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") List<String> in1);

    /**
     * @param workItemType
     * @param uri
     */
    @WebMethod
    @RequestWrapper(localName = "addPlanAllowedType", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.AddPlanAllowedType")
    @ResponseWrapper(localName = "addPlanAllowedTypeResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.AddPlanAllowedTypeResponse")
    void addPlanAllowedType(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String uri,
            @WebParam(name = "workItemType", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") EnumOptionId workItemType);

    /**
     * @param in0
     */
    @WebMethod
    @RequestWrapper(localName = "updatePlan", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.UpdatePlan")
    @ResponseWrapper(localName = "updatePlanResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.UpdatePlanResponse")
    void updatePlan(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") Plan in0);

    /**
     * @param in0
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.PlanStatistics
     */
    @WebMethod
    @RequestWrapper(localName = "getPlanStatistics", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanStatistics")
    @ResponseWrapper(localName = "getPlanStatisticsResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanStatisticsResponse")
    @WebResult(name = "getPlanStatisticsReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    PlanStatistics getPlanStatistics(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0);

    /**
     * @param in1
     * @param in0
     */
    @WebMethod
    @RequestWrapper(localName = "removePlanItems", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.RemovePlanItems")
    @ResponseWrapper(localName = "removePlanItemsResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.RemovePlanItemsResponse")
    void removePlanItems(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") List<String> in1);

    /**
     * @param in2
     * @param in1
     * @param in0
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan>
     */
    @WebMethod
    @WebResult(name = "searchPlansReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "searchPlans", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlans")
    @ResponseWrapper(localName = "searchPlansResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlansResponse")
    List<Plan> searchPlans(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") int in2);

    /**
     * @param in3
     * @param in2
     * @param in1
     * @param in0
     * @return returns java.lang.String
     */
    @WebMethod
    @WebResult(name = "createPlanTemplateReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "createPlanTemplate", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.CreatePlanTemplate")
    @ResponseWrapper(localName = "createPlanTemplateResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.CreatePlanTemplateResponse")
    String createPlanTemplate(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in2,
            @WebParam(name = "in3", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in3);

    /**
     * @param in2
     * @param in1
     * @param in0
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan>
     */
    @WebMethod
    @WebResult(name = "searchPlanTemplatesReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "searchPlanTemplates", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlanTemplates")
    @ResponseWrapper(localName = "searchPlanTemplatesResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlanTemplatesResponse")
    List<Plan> searchPlanTemplates(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") int in2);

    /**
     * @param in3
     * @param in2
     * @param in1
     * @param in0
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan>
     */
    @WebMethod
    @WebResult(name = "searchPlansWithFieldsReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "searchPlansWithFields", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlansWithFields")
    @ResponseWrapper(localName = "searchPlansWithFieldsResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.SearchPlansWithFieldsResponse")
    List<Plan> searchPlansWithFields(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") int in2,
            @WebParam(name = "in3", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") List<String> in3);

    /**
     * @param in1
     * @param in0
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan
     */
    @WebMethod
    @WebResult(name = "getPlanByIdReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    @RequestWrapper(localName = "getPlanById", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanById")
    @ResponseWrapper(localName = "getPlanByIdResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanByIdResponse")
    Plan getPlanById(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in1);

    /**
     * @param in0
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text
     */
    @WebMethod
    @RequestWrapper(localName = "getPlanWikiContent", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanWikiContent")
    @ResponseWrapper(localName = "getPlanWikiContentResponse", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl.GetPlanWikiContentResponse")
    @WebResult(name = "getPlanWikiContentReturn", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl")
    Text getPlanWikiContent(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/PlanningWebService-impl") String in0);

}
