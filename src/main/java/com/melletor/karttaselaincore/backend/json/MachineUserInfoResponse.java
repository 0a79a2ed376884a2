/*
 * Serializable holder of public fields with no behaviour; resourceId and resourceMachineType are
 * Integer, so they are null rather than zero when unset.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class MachineUserInfoResponse implements Serializable {
    public String email;
    public Integer resourceId;
    public String yTunnus;
    public String sertinumero;
    public String id;
    public String registrationNumber;
    public String orgUserId;
    public String vehicleIdNumber;
    public Integer resourceMachineType;
}
