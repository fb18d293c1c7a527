package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema
	 * derived classes for this package.
	 */
	public ObjectFactory() {
		// no-op
	}

	/**
	 * Create an instance of {@link EnumOptionId }
	 */
	public EnumOptionId createEnumOptionId() {
		// Every factory method just calls the no-argument constructor, so the new object has every
		// field at its default: null for references and false or zero for primitives.
		return new EnumOptionId();
	}

	/**
	 * Create an instance of {@link ArrayOfEnumOptionId }
	 */
	public ArrayOfEnumOptionId createArrayOfEnumOptionId() {
		// JAXB relies on this XmlRegistry class to find the types of the package; a type reachable
		// only through this factory must keep its create method here, or it may be missing from
		// the binding context.
		return new ArrayOfEnumOptionId();
	}

	/**
	 * Create an instance of {@link Approval }
	 */
	public Approval createApproval() {
		return new Approval();
	}

	/**
	 * Create an instance of {@link ArrayOfApproval }
	 */
	public ArrayOfApproval createArrayOfApproval() {
		return new ArrayOfApproval();
	}

	/**
	 * Create an instance of {@link Attachment }
	 */
	public Attachment createAttachment() {
		return new Attachment();
	}

	/**
	 * Create an instance of {@link ArrayOfAttachment }
	 */
	public ArrayOfAttachment createArrayOfAttachment() {
		return new ArrayOfAttachment();
	}

	/**
	 * Create an instance of {@link Category }
	 */
	public Category createCategory() {
		return new Category();
	}

	/**
	 * Create an instance of {@link ArrayOfCategory }
	 */
	public ArrayOfCategory createArrayOfCategory() {
		return new ArrayOfCategory();
	}

	/**
	 * Create an instance of {@link Comment }
	 */
	public Comment createComment() {
		return new Comment();
	}

	/**
	 * Create an instance of {@link ArrayOfComment }
	 */
	public ArrayOfComment createArrayOfComment() {
		return new ArrayOfComment();
	}

	/**
	 * Create an instance of {@link ExternallyLinkedWorkItem }
	 */
	public ExternallyLinkedWorkItem createExternallyLinkedWorkItem() {
		return new ExternallyLinkedWorkItem();
	}

	/**
	 * Create an instance of {@link ArrayOfExternallyLinkedWorkItem }
	 */
	public ArrayOfExternallyLinkedWorkItem createArrayOfExternallyLinkedWorkItem() {
		return new ArrayOfExternallyLinkedWorkItem();
	}

	/**
	 * Create an instance of {@link Hyperlink }
	 */
	public Hyperlink createHyperlink() {
		return new Hyperlink();
	}

	/**
	 * Create an instance of {@link ArrayOfHyperlink }
	 */
	public ArrayOfHyperlink createArrayOfHyperlink() {
		return new ArrayOfHyperlink();
	}

	/**
	 * Create an instance of {@link LinkedOslcResource }
	 */
	public LinkedOslcResource createLinkedOslcResource() {
		return new LinkedOslcResource();
	}

	/**
	 * Create an instance of {@link ArrayOfLinkedOslcResource }
	 */
	public ArrayOfLinkedOslcResource createArrayOfLinkedOslcResource() {
		return new ArrayOfLinkedOslcResource();
	}

	/**
	 * Create an instance of {@link LinkedWorkItem }
	 */
	public LinkedWorkItem createLinkedWorkItem() {
		return new LinkedWorkItem();
	}

	/**
	 * Create an instance of {@link ArrayOfLinkedWorkItem }
	 */
	public ArrayOfLinkedWorkItem createArrayOfLinkedWorkItem() {
		return new ArrayOfLinkedWorkItem();
	}

	/**
	 * Create an instance of {@link PlanningConstraint }
	 */
	public PlanningConstraint createPlanningConstraint() {
		return new PlanningConstraint();
	}

	/**
	 * Create an instance of {@link ArrayOfPlanningConstraint }
	 */
	public ArrayOfPlanningConstraint createArrayOfPlanningConstraint() {
		return new ArrayOfPlanningConstraint();
	}

	/**
	 * Create an instance of {@link PriorityOptionId }
	 */
	public PriorityOptionId createPriorityOptionId() {
		// PriorityOptionId adds no fields to EnumOptionId, but it has its own create method so
		// that it registers as a distinct schema type.
		return new PriorityOptionId();
	}

	/**
	 * Create an instance of {@link TimePoint }
	 */
	public TimePoint createTimePoint() {
		return new TimePoint();
	}

	/**
	 * Create an instance of {@link WorkRecord }
	 */
	public WorkRecord createWorkRecord() {
		return new WorkRecord();
	}

	/**
	 * Create an instance of {@link ArrayOfWorkRecord }
	 */
	public ArrayOfWorkRecord createArrayOfWorkRecord() {
		return new ArrayOfWorkRecord();
	}

	/**
	 * Create an instance of {@link Custom }
	 */
	public Custom createCustom() {
		return new Custom();
	}

	/**
	 * Create an instance of {@link ArrayOfCustom }
	 */
	public ArrayOfCustom createArrayOfCustom() {
		return new ArrayOfCustom();
	}

	/**
	 * Create an instance of {@link WorkItem }
	 */
	public WorkItem createWorkItem() {
		// The returned WorkItem is empty, so each field the service needs must be set before it is
		// sent.
		return new WorkItem();
	}

	/**
	 * Create an instance of {@link ArrayOfPriorityOptionId }
	 */
	public ArrayOfPriorityOptionId createArrayOfPriorityOptionId() {
		return new ArrayOfPriorityOptionId();
	}

	/**
	 * Create an instance of {@link EnumOption }
	 */
	public EnumOption createEnumOption() {
		return new EnumOption();
	}

	/**
	 * Create an instance of {@link PriorityOpt }
	 */
	public PriorityOpt createPriorityOpt() {
		// PriorityOpt extends EnumOption, so both types need their own create methods for the
		// subclass to be recognised when the XML gives it as an instance type.
		return new PriorityOpt();
	}

	/**
	 * Create an instance of {@link CustomFieldType }
	 */
	public CustomFieldType createCustomFieldType() {
		return new CustomFieldType();
	}

	/**
	 * Create an instance of {@link EnumCustomFieldType }
	 */
	public EnumCustomFieldType createEnumCustomFieldType() {
		return new EnumCustomFieldType();
	}

	/**
	 * Create an instance of {@link Row }
	 */
	public Row createRow() {
		return new Row();
	}

	/**
	 * Create an instance of {@link ArrayOfRow }
	 */
	public ArrayOfRow createArrayOfRow() {
		return new ArrayOfRow();
	}

	/**
	 * Create an instance of {@link Table }
	 */
	public Table createTable() {
		return new Table();
	}

}
