/*
 * Parses station JSON in two shapes. The first is a list of stations, where favourites are grouped
 * under a header row and the rest under another. The second is a single station detail, whose fuel
 * prices become connectors of one charge point. Both parsers give null when required fields are
 * missing.
 */
package app.station.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import app.core.main.model.ChargePoint;
import app.core.main.model.Station;

@RunWith(RobolectricTestRunner.class)
public class StationParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one station with one pump, one DIESEL product and one vehicle mapping; only guid,
     * name and favourite flag vary.
     */
    static String station(String guid, String name, boolean favorite) {
        return "{\"Guid\":\"" + guid + "\",\"Name\":\"" + name + "\",\"Street1\":\"Main St 1\",\"CardAcceptorID\":\"1\","
                + "\"CeWpPOIID\":\"2\",\"CeWProviderId\":\"3\",\"Town\":\"Graz\",\"PostCode\":\"8010\",\"IsFavorite\":" + favorite + ","
                + "\"GPSLat\":47.07,\"GPSLong\":15.43,\"Pumps\":[{\"PumpNumber\":1,\"PumpIdentifier\":\"P1\",\"Products\":[{\"Guid\":\"pg\","
                + "\"ProductCode\":\"DIESEL\",\"AdditionalProductText\":\"Diesel\",\"UnitMeasure\":\"l\",\"UnitPrice\":\"1.5\","
                + "\"VehicleProductMappings\":[{\"VehicleType\":\"Truck\",\"ProductCode\":\"DIESEL\",\"AdditionalProductText\":\"Diesel\","
                + "\"LogoVehicle\":\"\",\"StationGuid\":\"" + guid + "\",\"VideoPath\":[\"http://127.0.0.1/v.mp4\"]}]}]}]}";
    }

    @Test
    public void favouritesGetBothHeadersAndRemoveSectionHeadersTakesThemOff() {
        // Android starts the manifest's providers before the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.leu.leutankapp.com.squareup.picasso");
        // The third, non-favourite station also gets a MandatorLogo field, inserted ahead of Guid
        // by text replacement.
        String json = "[" + station("a", "Alpha", true) + "," + station("b", "Beta", true) + ","
                + station("c", "Gamma", false).replace("\"Guid\"", "\"MandatorLogo\":\"http://127.0.0.1:1/logo.png\",\"Guid\"") + "]";

        ArrayList<Station> stations = StationParser.parseStationList(context, json);

        // Two favourites and one other station become five rows: header, Alpha, Beta, header,
        // Gamma.
        assertEquals(5, stations.size());
        assertTrue(stations.get(0).isHeader());
        assertEquals(context.getString(com.leu.leutankapp.R.string.favorites_stations_header), stations.get(0).getName());
        assertEquals("Beta", stations.get(2).getName());
        assertTrue(stations.get(3).isHeader());
        assertEquals("Gamma", stations.get(4).getName());
        // The pump's fuel type is its product code, and the vehicle mapping keeps its VideoPath
        // entries as URLs.
        ChargePoint pump = stations.get(1).getChargePoints().get(0);
        assertEquals("DIESEL", pump.getFuelType());
        assertEquals("http://127.0.0.1/v.mp4", pump.getConnectors().get(0).getVehicleMappings().get(0).getUrls().get(0));

        // Removes the headers in place, leaving the three stations.
        StationParser.removeSectionHeaders(stations);
        assertEquals(3, stations.size());
        assertFalse(stations.get(0).isHeader() || stations.get(2).isHeader());

        // With no favourites, no header comes before the first station.
        assertFalse(StationParser.parseStationList(context, "[" + station("c", "Gamma", false) + "]").get(0).isHeader());
        // One station lacking its other fields makes the whole parse give null, not a shorter
        // list.
        assertNull(StationParser.parseStationList(context, "[{\"Guid\":\"x\"}]"));
    }

    @Test
    public void stationDetailGivesOneChargePointWithItsFuelPrices() {
        // In the detail shape, the station sits in data, and its fuel prices and opening hours sit
        // as typed entries in included.
        String json = "{\"data\":{\"id\":\"s9\",\"attributes\":{\"address\":{\"city\":\"M\u00c3\u00bcnchen\",\"countryCode\":\"DE\","
                + "\"houseNo\":\"5\",\"postalCode\":\"80331\",\"street\":\"Stra\u00c3\u0178e\"},\"brand\":\"B\",\"latitude\":48.1,"
                + "\"longitude\":11.5,\"stationName\":\"City\"}},\"included\":["
                + "{\"id\":\"p1\",\"type\":\"fuelPrice\",\"attributes\":{\"currency\":\"EUR\",\"price\":1.799,\"productName\":\"Diesel\"}},"
                + "{\"id\":\"p2\",\"type\":\"fuelPrice\",\"attributes\":{\"price\":2}},"
                + "{\"id\":\"o1\",\"type\":\"openingHours\",\"attributes\":{}}]}";

        Station station = StationParser.parseStationDetail(context, json);

        assertEquals("PaceStation", station.getStationType());
        assertEquals(1, station.getChargePoints().size());
        ChargePoint pump = station.getChargePoints().get(0);
        // Each fuelPrice entry becomes a connector, while the openingHours entry adds none.
        assertEquals(2, pump.getConnectors().size());
        assertEquals("Diesel", pump.getConnectors().get(0).getName());
        assertEquals("1.799", pump.getConnectors().get(0).getPrice());
        // A whole-number price comes back as 2.0, so prices go through a double before becoming
        // text.
        assertEquals("2.0", pump.getConnectors().get(1).getPrice());
        // The charge point's fuel type is the id of the first fuel price.
        assertEquals("p1", pump.getFuelType());
        // fixEncoding turns the garbled city text into München.
        assertEquals("München", StationParser.EncodingFixer.fixEncoding("M\u00c3\u00bcnchen"));
        // A data object without id or attributes gives null.
        assertNull(StationParser.parseStationDetail(context, "{\"data\":{}}"));
    }
}
