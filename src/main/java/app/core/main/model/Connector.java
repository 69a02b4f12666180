/*
 * Holds one pump product, set once by the constructor: name, code, unit, price as text and its
 * vehicle mappings. ChargePoint.getFuelType reads getType of the first connector in its list.
 */
package app.core.main.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One product of a pump. Its code serves both as id and as fuel type.
 */
public class Connector implements Serializable {

    private final String name;
    private final String code;
    private final String unit;
    private final String price;
    private final ArrayList<VehicleMapping> vehicleMappings;

    public Connector(String name, String code, String unit, String price, ArrayList<VehicleMapping> vehicleMappings) {
        this.name = name;
        this.code = code;
        this.unit = unit;
        this.price = price;
        this.vehicleMappings = vehicleMappings;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getType, so two connectors with one code share both id and type.
     */
    public String getId() {
        return code;
    }

    public String getType() {
        return code;
    }

    public String getPrice() {
        return price;
    }

    public ArrayList<VehicleMapping> getVehicleMappings() {
        return vehicleMappings;
    }
}
