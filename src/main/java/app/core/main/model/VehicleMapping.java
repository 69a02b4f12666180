/*
 * Holds one link between a vehicle type and a product, fixed at construction: the product's code,
 * text and guid, the station's guid, a vehicle logo and the video URLs. Connector keeps a list of
 * these. Only the URL list has a getter, and it returns the same list the constructor received.
 */
package app.core.main.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Links a vehicle type to a product, with the instruction video URLs for it.
 */
public class VehicleMapping implements Serializable {

    private final String vehicleType;
    private final String productCode;
    private final String productText;
    private final String logoVehicle;
    private final String stationGuid;
    private final String productGuid;
    private final ArrayList<String> urls;

    public VehicleMapping(String vehicleType, String productCode, String productText, String logoVehicle,
                          String stationGuid, String productGuid, ArrayList<String> urls) {
        this.vehicleType = vehicleType;
        this.productCode = productCode;
        this.productText = productText;
        this.logoVehicle = logoVehicle;
        this.stationGuid = stationGuid;
        this.productGuid = productGuid;
        this.urls = urls;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }
}
