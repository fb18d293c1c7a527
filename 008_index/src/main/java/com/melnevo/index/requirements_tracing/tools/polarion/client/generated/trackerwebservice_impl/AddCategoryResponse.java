/*
 * Binds the addCategoryResponse root element, whose one boolean child addCategoryReturn JAXB
 * stores in a field exposed through isAddCategoryReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addCategoryReturn"})
@XmlRootElement(name = "addCategoryResponse")
public class AddCategoryResponse {

    // Defaults to false as a primitive, so a missing element and a false reply cannot be told
    // apart here.
    protected boolean addCategoryReturn;

    public boolean isAddCategoryReturn() {
        return addCategoryReturn;
    }

    public void setAddCategoryReturn(boolean value) {
        this.addCategoryReturn = value;
    }

}
