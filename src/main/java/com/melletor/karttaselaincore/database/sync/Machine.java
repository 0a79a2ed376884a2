/*
 * Maps one row from a jsqlite statement to a machine record; columnList names 15 qualified
 * machines columns in the exact positions that fromStatement reads, 0 through 14.
 */
package com.melletor.karttaselaincore.database.sync;

import jsqlite.Stmt;

public class Machine {
    private static final String logTag = "j";

    /**
     * Order matters: MachineId must stay at 0 and AdditionalInfo at 14, and inserting a column in
     * the middle shifts every later field read by fromStatement.
     */
    public static String columnList = "machines.MachineId,machines.ResourceId,machines.MachineType,machines.Manufacturer,machines.RegistrationNumber,machines.WeightCategory,machines.CarryingCapacityCategory,machines.MachineCapacity,machines.CapacityUnit,machines.DefaultWorkCode,machines.Brand,machines.BrandMark,machines.VehicleIdNumber,machines.PersonName,machines.AdditionalInfo";

    public String machineId;
    public String resourceId;
    public String machineType;
    public String manufacturer;
    public String registrationNumber;
    public String weightCategory;
    public String carryingCapacityCategory;
    public String machineCapacity;
    public String capacityUnit;
    public String defaultWorkCode;
    public String brand;
    public String brandMark;
    public String vehicleIdNumber;
    public String personName;
    public String additionalInfo;

    /**
     * Reads a machine from the current row of a statement.
     *
     * @param response Stmt to read.
     * @return Machine read from the row.
     */
    public static Machine fromStatement(Stmt response) {
        // Every column, including MachineCapacity and WeightCategory, is read as a string, so
        // numeric values arrive in text form and no conversion or null check happens here.
        Machine machine = new Machine();
        machine.machineId = response.column_string(0);
        machine.resourceId = response.column_string(1);
        machine.machineType = response.column_string(2);
        machine.manufacturer = response.column_string(3);
        machine.registrationNumber = response.column_string(4);
        machine.weightCategory = response.column_string(5);
        machine.carryingCapacityCategory = response.column_string(6);
        machine.machineCapacity = response.column_string(7);
        machine.capacityUnit = response.column_string(8);
        machine.defaultWorkCode = response.column_string(9);
        machine.brand = response.column_string(10);
        machine.brandMark = response.column_string(11);
        machine.vehicleIdNumber = response.column_string(12);
        machine.personName = response.column_string(13);
        machine.additionalInfo = response.column_string(14);
        return machine;
    }
}
