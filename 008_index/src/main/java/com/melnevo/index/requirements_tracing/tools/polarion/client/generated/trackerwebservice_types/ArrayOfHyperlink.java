package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds repeated Hyperlink elements, with no setter, so replacing the contents means clearing and
 * adding through the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfHyperlink", propOrder = {
        "hyperlink"
})
public class ArrayOfHyperlink {

    @XmlElement(name = "Hyperlink")
    protected List<Hyperlink> hyperlink;

    /**
     * Gets the value of the hyperlink property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hyperlink property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHyperlink().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Hyperlink }
     * 
     * 
     */
    public List<Hyperlink> getHyperlink() {
        // Lazy initialisation keeps unmarshalled empty arrays and new instances consistent as
        // empty lists.
        if (hyperlink == null) {
            hyperlink = new ArrayList<Hyperlink>();
        }
        return this.hyperlink;
    }

}
