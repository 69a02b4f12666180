package app.core.main.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pump of a station with the products (connectors) it offers.
 */
public class ChargePoint implements Serializable {

    private String identifier;
    private int number;
    private String workstationId;
    private ArrayList<Connector> connectors = new ArrayList<>();

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }

    public ArrayList<Connector> getConnectors() {
        return connectors;
    }

    public void setConnectors(ArrayList<Connector> connectors) {
        this.connectors = connectors;
    }

    /**
     * The product code of the first connector, or "" for a pump without connectors.
     */
    public String getFuelType() {
        return connectors == null || connectors.isEmpty() ? "" : connectors.get(0).getType();
    }
}
