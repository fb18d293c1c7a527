/*
 * Maps the addPlaningContraintResponse root element, storing its one boolean child
 * addPlaningContraintReturn for isAddPlaningContraintReturn to return.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addPlaningContraintReturn"})
@XmlRootElement(name = "addPlaningContraintResponse")
public class AddPlaningContraintResponse {

    // Starts at the primitive default of false and keeps it if the reply omits the element, so
    // absence reads as false.
    protected boolean addPlaningContraintReturn;

    public boolean isAddPlaningContraintReturn() {
        return addPlaningContraintReturn;
    }

    public void setAddPlaningContraintReturn(boolean value) {
        this.addPlaningContraintReturn = value;
    }

}
