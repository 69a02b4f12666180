/*
 * Parses server JSON into Station objects, each holding ChargePoints that hold Connectors.
 * parseStationDetail reads a single document with "data" and "included" sections and wraps every
 * "fuelPrice" entry in one synthetic charge point. parseStationList reads an array of stations
 * with nested pumps, products and vehicle mappings, starts a Picasso fetch for each station's
 * logo, then inserts header pseudo-stations through addStationHeaders. removeSectionHeaders undoes
 * that insertion. Both parsers return null on any JSONException, discarding everything already
 * parsed.
 */
package app.station.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.leu.leutankapp.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.main.model.ChargePoint;
import app.core.main.model.Connector;
import app.core.main.model.Station;
import app.core.main.model.VehicleMapping;

public class StationParser {

    public static class EncodingFixer {
        // Re-decodes text that was read as ISO-8859-1 although it is UTF-8
        public static String fixEncoding(String str) {
            // Each char is mapped to one ISO-8859-1 byte and the bytes are decoded as UTF-8, so
            // "Ã¼" becomes "ü"; chars above U+00FF cannot be mapped and become '?' bytes.
            return new String(str.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the index of the first entry that is neither a favorite nor a header, or -1 when
     * every entry is one of those.
     */
    private static int findFirstStationIndex(ArrayList<Station> stations) {
        for (int i = 0; i < stations.size(); i++) {
            Station station = stations.get(i);
            if (!station.isFavorite() && !station.isHeader()) {
                return i;
            }
        }
        return -1;
    }

    public static Station parseStationDetail(Context context, String res) {
        Station station = new Station();
        ArrayList<Connector> connectors = new ArrayList<>();
        JSONObject obj = null;
        try {
            obj = new JSONObject(res);

            JSONObject data = obj.getJSONObject("data");
            // Missing "Type" defaults to "PaceStation", unlike the list parser's
            // "StandardStation"; missing "EnviromentInUse" defaults to "Outdoor".
            String type = data.has("Type") ? data.getString("Type") : "PaceStation";
            String enviromentInUse = data.has("EnviromentInUse") ? data.getString("EnviromentInUse") : "Outdoor";
            // The getString and getDouble calls on required keys throw JSONException when a key is
            // absent, which makes the whole method return null.
            String id = data.getString("id");
            JSONObject attributes = data.getJSONObject("attributes");
            JSONObject address = attributes.getJSONObject("address");
            String city = EncodingFixer.fixEncoding(address.getString("city"));
            String countryCode = address.getString("countryCode");
            String houseNo = address.getString("houseNo");
            String postalCode = address.getString("postalCode");
            String street = EncodingFixer.fixEncoding(address.getString("street"));
            String brand = attributes.getString("brand");
            double latitude = attributes.getDouble("latitude");
            double longitude = attributes.getDouble("longitude");
            String stationName = EncodingFixer.fixEncoding(attributes.getString("stationName"));

            station.setName(stationName);
            station.setLongitude(longitude);
            station.setLatitude(latitude);
            station.setId(id);
            station.setType(type);
            station.setEnvironment(enviromentInUse);

            station.setCity(city);
            station.setPostCode(postalCode);
            // Street and house number are joined with a single space, e.g. "Main St" and "5" give
            // "Main St 5".
            station.setStreet(street + ' ' + houseNo);

            JSONArray included = obj.getJSONArray("included");

            for (int i = 0; i < included.length(); i++) {
                attributes = included.getJSONObject(i);
                String entryId = attributes.getString("id");

                String typeProduct = attributes.getString("type");
                // Only entries of type "fuelPrice" become connectors; all other included entries
                // are ignored.
                if (typeProduct.equals("fuelPrice")) {

                    JSONObject attributesPrice = attributes.getJSONObject("attributes");
                    String currency = "";
                    if (attributesPrice.has("currency")) currency = attributesPrice.getString("currency");
                    String fuelType = "";
                    if (attributesPrice.has("fuelType")) fuelType = attributesPrice.getString("fuelType");

                    String price = "0";
                    // Price is read as a double and stringified, so a missing price stays "0" and
                    // a JSON 1.7 becomes "1.7".
                    if (attributesPrice.has("price")) price = String.valueOf(attributesPrice.getDouble("price"));
                    String provider = "";
                    if (attributesPrice.has("productName")) provider = attributesPrice.getString("productName");

                    Connector c = new Connector(provider, entryId, currency, price, null);
                    connectors.add(c);
                }
            }

            // All fuel prices go into one charge point with identifier "1", number 1 and an empty
            // workstation id.
            ChargePoint cp = new ChargePoint();
            cp.setConnectors(connectors);
            cp.setIdentifier("1");
            cp.setNumber(1);
            cp.setWorkstationId("");

            ArrayList<ChargePoint> chargePoints = new ArrayList<>();
            chargePoints.add(cp);
            station.setChargePoints(chargePoints);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return station;

    }

    public static ArrayList<Station> addStationHeaders(Context context, ArrayList<Station> stations) {

        // Headers are added only when the first station is a favorite, so favorites are expected
        // to come first. Example: [F1, F2, S1] becomes [favorites header, F1, F2, stations header,
        // S1].
        if (!stations.isEmpty() && stations.get(0).isFavorite()) {
            Station stationListHeader = new Station(context.getString(R.string.favorites_stations_header));
            stations.add(0, stationListHeader);
            // Runs after the favorites header is inserted, so the returned index already accounts
            // for that shift.
            int index = findFirstStationIndex(stations);

            // If every station is a favorite, only the favorites header is added.
            if (index > -1) {
                stationListHeader = new Station(context.getString(R.string.stations_header));
                stations.add(index, stationListHeader);
            }
        }
        return stations;
    }

    public static ArrayList<Station> parseStationList(Context context, String res) {
        ArrayList<Station> stations = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(res);
            for (int h = 0; h < jsonArray.length(); h++) {
                JSONObject station = jsonArray.getJSONObject(h);

                String guid = station.getString("Guid");
                // get(...).toString() throws when the key is absent; a JSON null becomes the
                // string "null".
                String name = station.get("Name").toString();
                String street = station.get("Street1").toString();
                String cardAcceptorID = station.get("CardAcceptorID").toString();
                String poiId = station.get("CeWpPOIID").toString();
                String providerId = station.get("CeWProviderId").toString();
                String town = station.get("Town").toString();
                String postCode = station.get("PostCode").toString();

                int preAuthAmount = (station.has("PreAuthAmount") ? station.getInt("PreAuthAmount") : 0);
                String currency = (station.has("Currency") ? station.getString("Currency") : "");

                boolean isFavorite = station.has("IsFavorite") && station.getBoolean("IsFavorite");
                // Absent or null coordinates fall back to 0.0.
                double latitude = station.has("GPSLat") && !station.isNull("GPSLat") ? station.getDouble("GPSLat") : 0.0;
                double longitude = station.has("GPSLong") && !station.isNull("GPSLong") ? station.getDouble("GPSLong") : 0.0;
                ArrayList<ChargePoint> chargePoints = new ArrayList<>();
                // isNull is also true for a missing key, so a station with no "Pumps" gets an
                // empty charge point list.
                JSONArray jsonArrayPumps = station.isNull("Pumps") ? new JSONArray() : (JSONArray) station.get("Pumps");
                for (int i = 0; i < jsonArrayPumps.length(); i++) {
                    JSONObject pump = jsonArrayPumps.getJSONObject(i);
                    int pumpNumber = pump.getInt("PumpNumber");
                    String pumpIdentifier = pump.get("PumpIdentifier").toString();
                    String workstationId = pump.has("WorkstationId") ? pump.get("WorkstationId").toString() : "";
                    JSONArray products = pump.getJSONArray("Products");
                    ArrayList<Connector> connectors = new ArrayList<>();
                    for (int j = 0; j < products.length(); j++) {
                        JSONObject product = products.getJSONObject(j);
                        JSONArray vehicleMapping = product.getJSONArray("VehicleProductMappings");
                        ArrayList<VehicleMapping> vehicles = new ArrayList<>();
                        for (int k = 0; k < vehicleMapping.length(); k++) {
                            JSONObject vehicle = vehicleMapping.getJSONObject(k);

                            ArrayList<String> videoUrls = new ArrayList<>();
                            // An absent or null VideoPath leaves the URL list empty.
                            if (!vehicle.isNull("VideoPath")) {
                                JSONArray videoPaths = vehicle.getJSONArray("VideoPath");
                                for (int l = 0; l < videoPaths.length(); l++) {
                                    videoUrls.add(videoPaths.getString(l));
                                }
                            }
                            // Each mapping also records the owning product's Guid, so it links
                            // back to its Connector.
                            vehicles.add(new VehicleMapping(vehicle.getString("VehicleType"), vehicle.getString("ProductCode"), vehicle.getString("AdditionalProductText"), vehicle.getString("LogoVehicle"),
                                    vehicle.getString("StationGuid"), product.getString("Guid"), videoUrls));
                        }
                        Connector connector = new Connector(product.getString("AdditionalProductText"), product.getString("ProductCode"), product.getString("UnitMeasure"), product.getString("UnitPrice"), vehicles);
                        connectors.add(connector);
                    }

                    ChargePoint chargePoint = new ChargePoint();
                    chargePoint.setIdentifier(pumpIdentifier);
                    chargePoint.setNumber(pumpNumber);
                    chargePoint.setWorkstationId(workstationId);
                    chargePoint.setConnectors(connectors);
                    chargePoints.add(chargePoint);
                }

                // Defaults here are "StandardStation" and "Outdoor".
                String type = station.has("Type") ? station.getString("Type") : "StandardStation";
                String enviromentInUse = station.has("EnviromentInUse") ? station.getString("EnviromentInUse") : "Outdoor";
                // Stays null when the station has no "MandatorLogo".
                String logoUrl = null;
                if (station.has("MandatorLogo")) {
                    logoUrl = station.getString("MandatorLogo");
                    // The callbacks are empty; the target only gives into() a destination.
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }
                    };

                    // Preloads the logo into Picasso's cache
                    RequestCreator request = Picasso.get().load(logoUrl);
                    // fetch() downloads the image into Picasso's cache without displaying it.
                    request.fetch();
                    request.into(target);
                }

                Station stationObj = new Station();
                stationObj.setId(guid);
                stationObj.setName(name);
                stationObj.setStreet(street);
                stationObj.setCardAcceptorId(cardAcceptorID);
                stationObj.setPoiId(poiId);
                stationObj.setProviderId(providerId);
                stationObj.setChargePoints(chargePoints);
                stationObj.setFavorite(isFavorite);
                stationObj.setType(type);
                stationObj.setEnvironment(enviromentInUse);
                stationObj.setLogoUrl(logoUrl);

                stationObj.setCity(town);
                stationObj.setPostCode(postCode);

                stationObj.setLatitude(latitude);
                stationObj.setLongitude(longitude);
                stationObj.setPreAuthAmount(preAuthAmount);
                stationObj.setCurrency(currency);

                stations.add(stationObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Mutates the list in place; the return value is ignored because it is the same list.
        addStationHeaders(context, stations);

        return stations;

    }

    /**
     * Reverses addStationHeaders: if the first entry is a header it is removed, then the first
     * remaining header, if any, is removed. The list must not be empty, since the first element is
     * read unconditionally.
     */
    public static ArrayList<Station> removeSectionHeaders(ArrayList<Station> stations) {
        if (stations.get(0).isHeader()) {
            stations.remove(0);
            for (int i = 0; i < stations.size(); i++) {
                if (stations.get(i).isHeader()) {
                    stations.remove(i);
                    // Stops after one removal because addStationHeaders inserts at most one second
                    // header.
                    break;
                }

            }
        }
        return stations;
    }
}
