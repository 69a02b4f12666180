/*
 * Exercises the receipt store end to end. A server export with LatestReceipts and UpdatedReceipts
 * is imported for a registered user. It is then read back as transaction lists, flagged
 * transactions, the latest start date, ordered receipt lines and combined receipt JSON. Export
 * times are kept independent of the zone and shown in the device's default time zone, so each test
 * pins that zone and restores it afterwards.
 */
package app.receipts.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReceiptDatabaseHelperTest {

    /**
     * Two receipts. g1 has its rows out of order (2, then 1) and an empty status flag. g2 has no
     * rows, an Incomplete flag and the later end.
     */
    static final String EXPORT = "{\"LatestReceipts\":["
            + "{\"TransactionGuid\":\"g1\",\"StartDate\":\"01.03.2024  10:00\",\"EndDate\":\"01.03.2024  10:20\",\"StatusFlag\":\"\",\"Rows\":["
            + "{\"OrderNumber\":2,\"TextLine\":\"Total 50.00\",\"Alignment\":\"Left\",\"CharStyle\":\"Bold\"},"
            + "{\"OrderNumber\":1,\"TextLine\":\"Diesel\",\"Alignment\":\"Left\",\"CharStyle\":\"Normal\"}]},"
            + "{\"TransactionGuid\":\"g2\",\"StartDate\":\"02.03.2024  23:30\",\"EndDate\":\"02.03.2024  23:50\",\"StatusFlag\":\"Incomplete\",\"Rows\":[]}"
            + "],\"UpdatedReceipts\":[]}";

    /**
     * Captured at construction so that tearDown can put back the JVM-wide default that setUp
     * replaces.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private ReceiptDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Tokyo is UTC+9, and the display times expected below depend on it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        db = Backend.freshReceiptStore();
        // Registered in mixed case; the import and reads below use other cases and still match.
        db.addUser("Anna");
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault is process-wide, so leaving Tokyo in place would shift times in
        // later tests.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void importedReceiptsAreListedNewestEndFirstInDeviceHours() throws Exception {
        // The name in upper case still matches the registered user.
        assertTrue(db.importReceipts(EXPORT, "ANNA"));

        JSONArray transactions = db.getTransactions("anna");
        assertEquals(2, transactions.length());
        // g2 comes first because it ends later.
        assertEquals("g2", transactions.getJSONObject(0).getString("TransactionGuid"));
        // Its stored 23:50 plus nine hours crosses midnight, so it is shown as 08:50 on the next
        // day.
        assertEquals("03.03.2024  08:50", transactions.getJSONObject(0).getString("EndDate"));
        // g1's 10:00 start is shown as 19:00 in Tokyo.
        assertEquals("01.03.2024  19:00", transactions.getJSONObject(1).getString("StartDate"));
        // Switching zones after the import changes the output, so conversion happens on read:
        // Kolkata is UTC+5:30, so 10:00 shows as 15:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("01.03.2024  15:30", db.getTransactions("anna").getJSONObject(1).getString("StartDate"));

        // Only receipts with a non-empty StatusFlag are flagged, which leaves out g1 and its empty
        // flag.
        JSONArray flagged = db.getFlaggedTransactions("anna");
        assertEquals(1, flagged.length());
        assertEquals("g2", flagged.getJSONObject(0).getString("TransactionGuid"));

        // 2024-03-02 23:30 UTC
        assertEquals(1709422200000L, db.getLastStartDate("anna").getTime());

        // Lines come back ordered by OrderNumber, not in export order: Diesel (1) comes before the
        // Bold total (2).
        JSONArray lines = db.getReceiptLines("g1");
        assertEquals("Diesel", lines.getJSONObject(0).getString("TextLine"));
        assertEquals("Bold", lines.getJSONObject(1).getString("CharStyle"));

        // The receipts follow the order of the GUIDs passed in, each with its own lines; g2 has
        // none.
        JSONArray receipts = db.buildReceiptsJson(Arrays.asList("g2", "g1"));
        assertEquals("g2", receipts.getJSONObject(0).getString("ReceiptTransactionGuid"));
        assertEquals(0, receipts.getJSONObject(0).getJSONArray("ReceiptLines").length());
        assertEquals(2, receipts.getJSONObject(1).getJSONArray("ReceiptLines").length());
    }

    @Test
    public void updatedReceiptsReplaceTheirFieldsButKeepTheirLines() throws Exception {
        db.importReceipts(EXPORT, "anna");
        String update = "{\"LatestReceipts\":[],\"UpdatedReceipts\":["
                + "{\"TransactionGuid\":\"g1\",\"StartDate\":\"01.03.2024  10:00\",\"EndDate\":null,\"StatusFlag\":\"Aborted\",\"Rows\":["
                + "{\"OrderNumber\":1,\"TextLine\":\"Other\",\"Alignment\":\"Left\",\"CharStyle\":\"Normal\"}]},"
                + "{\"TransactionGuid\":\"g2\",\"StartDate\":\"02.03.2024  23:30\",\"EndDate\":\"02.03.2024  23:55\",\"StatusFlag\":\"\",\"Rows\":["
                + "{\"OrderNumber\":1,\"TextLine\":\"Petrol\",\"Alignment\":\"Left\",\"CharStyle\":\"Normal\"}]}]}";

        // The update makes three changes. g1 loses its end date, becomes Aborted and brings a new
        // row. g2 ends five minutes later and brings its first row.
        assertTrue(db.importReceipts(update, "anna"));

        JSONArray transactions = db.getTransactions("anna");
        // g2 still leads, and g1's null end date is read back as an empty string.
        assertEquals("g2", transactions.getJSONObject(0).getString("TransactionGuid"));
        assertEquals("", transactions.getJSONObject(1).getString("EndDate"));
        assertEquals("Aborted", transactions.getJSONObject(1).getString("StatusFlag"));
        // g1 keeps exactly its two original lines: the update's row neither replaces them nor
        // joins them.
        assertEquals(2, db.getReceiptLines("g1").length());
        // g2 had no lines, so it now holds the update's row.
        assertEquals("Petrol", db.getReceiptLines("g2").getJSONObject(0).getString("TextLine"));
        // g1's new flag makes it the flagged receipt.
        assertEquals("g1", db.getFlaggedTransactions("anna").getJSONObject(0).getString("TransactionGuid"));
    }

    @Test
    public void unknownUserOrMalformedExportImportsNothing() {
        // The user was never registered, so nothing is stored and the last start date falls back
        // to 0 ms.
        assertFalse(db.importReceipts(EXPORT, "bob"));
        assertEquals(0, db.getTransactions("bob").length());
        assertEquals(0L, db.getLastStartDate("bob").getTime());

        // Truncated JSON does not parse.
        assertFalse(db.importReceipts("{\"LatestReceipts\":[", "anna"));
        // A receipt without dates, flag or rows is rejected, and the user's list stays empty.
        assertFalse(db.importReceipts("{\"LatestReceipts\":[{\"TransactionGuid\":\"g3\"}],\"UpdatedReceipts\":[]}", "anna"));
        assertEquals(0, db.getTransactions("anna").length());
    }
}
