package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated ModuleComment children, and the getter hands back the live list, so edits change this
 * object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfModuleComment", propOrder = {
        "moduleComment"
})
public class ArrayOfModuleComment {

    @XmlElement(name = "ModuleComment")
    protected List<ModuleComment> moduleComment;

    /**
     * Gets the value of the moduleComment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the moduleComment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getModuleComment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ModuleComment }
     * 
     * 
     */
    public List<ModuleComment> getModuleComment() {
        // Creating the list lazily means the getter never returns null, even for an empty wrapper.
        if (moduleComment == null) {
            moduleComment = new ArrayList<ModuleComment>();
        }
        return this.moduleComment;
    }

}
