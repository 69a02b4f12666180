/*
 * Carries one station's address, payment identifiers, coordinates, favourite mark and pumps,
 * filled through setters. The no-argument constructor leaves every field at its default, so the
 * numbers start at zero and chargePoints starts as an empty list. The title constructor sets only
 * the name and the header flag, for list rows that group stations rather than describe one.
 */
package app.core.main.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A fuel station with its pumps. A station made from a title alone is a section header row.
 */
public class Station implements Serializable {

    private String id;
    private String name;
    private String street;
    private String city;
    private String postCode;
    private String cardAcceptorId;
    private String poiId;
    private String providerId;
    private String type;
    private String environment;
    private String logoUrl;
    private String currency;
    private int preAuthAmount;
    private double latitude;
    private double longitude;
    private boolean favorite;
    /**
     * True only for objects made by the title constructor, because no setter changes it.
     */
    private boolean header;
    private boolean hidden;
    /**
     * Starts as an empty list rather than null, but setChargePoints may replace it with any list,
     * including null.
     */
    private ArrayList<ChargePoint> chargePoints = new ArrayList<>();

    public Station() {
    }

    /**
     * A header row has no id, pumps or coordinates: getId returns null and both coordinates read
     * 0.0.
     */
    public Station(String title) {
        this.name = title;
        this.header = true;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setCardAcceptorId(String cardAcceptorId) {
        this.cardAcceptorId = cardAcceptorId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /**
     * Returns the field that setType assigns, although the getter and setter have different names.
     */
    public String getStationType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Returns the value given to setCurrency, under a name that pairs it with getPreAuthAmount.
     */
    public String getPreAuthCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPreAuthAmount() {
        return preAuthAmount;
    }

    public void setPreAuthAmount(int preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Returns the list the station holds, not a copy, so a caller that adds pumps to it changes
     * this station.
     */
    public ArrayList<ChargePoint> getChargePoints() {
        return chargePoints;
    }

    public void setChargePoints(ArrayList<ChargePoint> chargePoints) {
        this.chargePoints = chargePoints;
    }
}
