package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfSubterraURI;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for ModuleComment complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ModuleComment"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="author" type="{http://ws.polarion.com/ProjectWebService-impl/types}User"/&gt;
 *         &lt;element name="childCommentURIs" type="{http://ws.polarion.com/types}ArrayOfSubterraURI"/&gt;
 *         &lt;element name="created" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="importedComment" type="{http://ws.polarion.com/TrackerWebService-impl/types}ImportedComment"/&gt;
 *         &lt;element name="parentCommentURI" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="referredWorkItemURI" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="resolved" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="tags" type="{http://ws.polarion.com/TrackerWebService-impl/types}ArrayOfEnumOptionId"/&gt;
 *         &lt;element name="text" type="{http://ws.polarion.com/types}Text"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="uri" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="unresolvable" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleComment", propOrder = { "author", "childCommentURIs", "created", "id", "importedComment",
		"parentCommentURI", "referredWorkItemURI", "resolved", "tags", "text" })
public class ModuleComment {

	// Fields are bound directly because the class uses field access, so the field names, not the
	// getter names, must match the element names in propOrder; renaming a field without updating
	// propOrder breaks the JAXB context.
	protected User author;
	protected ArrayOfSubterraURI childCommentURIs;
	// The created value is written as an XML Schema dateTime, so it carries both date and time of
	// day, unlike the date-only fields in TimePoint.
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar created;
	protected String id;
	protected ImportedComment importedComment;
	protected String parentCommentURI;
	protected String referredWorkItemURI;
	// A Boolean wrapper is used, so an absent resolved element reads back as null rather than
	// false; callers must check for null before unboxing.
	protected Boolean resolved;
	protected ArrayOfEnumOptionId tags;
	protected Text text;
	// The uri is marshalled as an XML attribute of the element, not as a child, which is why it is
	// missing from propOrder.
	@XmlAttribute(name = "uri")
	protected String uri;
	// Like uri this is an attribute, and it stays null when the attribute is absent.
	@XmlAttribute(name = "unresolvable")
	protected Boolean unresolvable;

	/**
	 * Gets the value of the author property.
	 *
	 * @return possible object is {@link User }
	 */
	public User getAuthor() {
		// The getter returns the held reference itself, so changes to the returned object show up
		// in this comment.
		return author;
	}

	/**
	 * Sets the value of the author property.
	 *
	 * @param value
	 *            allowed object is {@link User }
	 */
	public void setAuthor(User value) {
		this.author = value;
	}

	/**
	 * Gets the value of the childCommentURIs property.
	 *
	 * @return possible object is {@link ArrayOfSubterraURI }
	 */
	public ArrayOfSubterraURI getChildCommentURIs() {
		return childCommentURIs;
	}

	/**
	 * Sets the value of the childCommentURIs property.
	 *
	 * @param value
	 *            allowed object is {@link ArrayOfSubterraURI }
	 */
	public void setChildCommentURIs(ArrayOfSubterraURI value) {
		this.childCommentURIs = value;
	}

	/**
	 * Gets the value of the created property.
	 *
	 * @return possible object is {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getCreated() {
		return created;
	}

	/**
	 * Sets the value of the created property.
	 *
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 */
	public void setCreated(XMLGregorianCalendar value) {
		this.created = value;
	}

	/**
	 * Gets the value of the id property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the importedComment property.
	 *
	 * @return possible object is {@link ImportedComment }
	 */
	public ImportedComment getImportedComment() {
		return importedComment;
	}

	/**
	 * Sets the value of the importedComment property.
	 *
	 * @param value
	 *            allowed object is {@link ImportedComment }
	 */
	public void setImportedComment(ImportedComment value) {
		this.importedComment = value;
	}

	/**
	 * Gets the value of the parentCommentURI property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getParentCommentURI() {
		return parentCommentURI;
	}

	/**
	 * Sets the value of the parentCommentURI property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setParentCommentURI(String value) {
		this.parentCommentURI = value;
	}

	/**
	 * Gets the value of the referredWorkItemURI property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getReferredWorkItemURI() {
		return referredWorkItemURI;
	}

	/**
	 * Sets the value of the referredWorkItemURI property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setReferredWorkItemURI(String value) {
		this.referredWorkItemURI = value;
	}

	/**
	 * Gets the value of the resolved property.
	 *
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isResolved() {
		// Named isResolved despite returning a Boolean, which some bean tools do not treat as a
		// property getter; it may return null.
		return resolved;
	}

	/**
	 * Sets the value of the resolved property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setResolved(Boolean value) {
		this.resolved = value;
	}

	/**
	 * Gets the value of the tags property.
	 *
	 * @return possible object is {@link ArrayOfEnumOptionId }
	 */
	public ArrayOfEnumOptionId getTags() {
		return tags;
	}

	/**
	 * Sets the value of the tags property.
	 *
	 * @param value
	 *            allowed object is {@link ArrayOfEnumOptionId }
	 */
	public void setTags(ArrayOfEnumOptionId value) {
		this.tags = value;
	}

	/**
	 * Gets the value of the text property.
	 *
	 * @return possible object is {@link Text }
	 */
	public Text getText() {
		return text;
	}

	/**
	 * Sets the value of the text property.
	 *
	 * @param value
	 *            allowed object is {@link Text }
	 */
	public void setText(Text value) {
		this.text = value;
	}

	/**
	 * Gets the value of the uri property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the value of the uri property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setUri(String value) {
		this.uri = value;
	}

	/**
	 * Gets the value of the unresolvable property.
	 *
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isUnresolvable() {
		// Returns null, not false, when the unresolvable attribute was not present in the XML.
		return unresolvable;
	}

	/**
	 * Sets the value of the unresolvable property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setUnresolvable(Boolean value) {
		this.unresolvable = value;
	}

}
