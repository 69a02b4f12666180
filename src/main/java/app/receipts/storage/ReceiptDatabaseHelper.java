/*
 * Stores receipts per user in a local SQLite database with three tables: users, transactions keyed
 * by a GUID, and receipt text lines linked to a transaction. Server responses come in through
 * importReceipts, which resolves the user row and then inserts new transactions and upserts
 * changed ones, each batch inside one database transaction. Reads turn rows back into org.json
 * arrays: transaction lists with converted dates, flagged GUIDs, receipt lines in print order, and
 * the newest start date. Each public per-user call first looks the user up by lowercased name, so
 * a user must be added with addUser before an import stores anything.
 */
package app.receipts.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Single shared helper, so every caller works through one SQLiteOpenHelper and its cached
     * database object.
     */
    private static ReceiptDatabaseHelper instance;

    private  ReceiptDatabaseHelper(Context context) {
        super(context,"ExampleAppDatabase.db",null,version);
    }

    /**
     * The first call creates the helper with its context; later calls return that same helper and
     * ignore the context they pass.
     */
    public static ReceiptDatabaseHelper getInstance(Context context){
        if(instance==null)
            instance=new ReceiptDatabaseHelper(context);
        return instance;
    }

    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run on existing
     * installs, which deletes all stored users, transactions and lines.
     */
    private static final int version = 1;

    /**
     * Runs only when the database file does not yet exist. Dates are kept as TEXT in "yyyy-MM-dd
     * HH:mm" form, or as an empty string when unknown, which is the form datetime() in the read
     * queries can sort on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String userReceiptsQuery="CREATE TABLE USERS_RECEIPTS (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Username TEXT" +
                ")";
        db.execSQL(userReceiptsQuery);
        String receiptsTransactionsQuery = "CREATE TABLE TRANSACTIONS (" +
                "TransactionGuid TEXT PRIMARY KEY," +
                "StartDate TEXT," +
                "EndDate TEXT," +
                "StatusFlag TEXT," +
                "UserId  INTEGER, " +
                "FOREIGN KEY (UserId) REFERENCES USERS_RECEIPTS(_id)" +
                ");";
        db.execSQL(receiptsTransactionsQuery);
        String receiptRowsQuery="CREATE TABLE RECEIPTS (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "OrderNumber INTEGER," +
                "TextLine TEXT," +
                "Alignment TEXT," +
                "CharStyle TEXT," +
                "TransactionGuid TEXT, " +
                "FOREIGN KEY (TransactionGuid) REFERENCES TRANSACTIONS(TransactionGuid)" +
                ");";
        db.execSQL(receiptRowsQuery);
    }

    /**
     * Drops every table and rebuilds the schema, so an upgrade keeps no data; the next import must
     * refill it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS USERS_RECEIPTS");
        db.execSQL("DROP TABLE IF EXISTS TRANSACTIONS");
        db.execSQL("DROP TABLE IF EXISTS RECEIPTS");
        onCreate(db);
    }

    /**
     * Names are stored lowercased and looked up lowercased, so "Alice" and "alice" share one row
     * and a second call with either adds nothing.
     */
    public void addUser(String userName){
        int userId=getUserId(userName);
        if(userId==-1) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("Username", userName.toLowerCase());
            db.insert("USERS_RECEIPTS", null, contentValues);
        }
    }

    /**
     * Returns the user's transactions newest end date first, each with its GUID, status flag and
     * dates. Empty dates stay empty strings. An unknown user gives an empty array.
     */
    public JSONArray getTransactions(String userName){
        int userId = getUserId(userName);
        JSONArray result = new JSONArray();
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        // This is the device zone's current distance from UTC in minutes. Daylight saving
        // counts only if it is in effect now, and the same value is applied to every row whatever
        // its date. A +5:30 zone gives 19,800,000 / 60,000 = 330.
        int offset = timeZone.getRawOffset();
        if(calendar.get(Calendar.DST_OFFSET) > 0) {
            offset += timeZone.getDSTSavings();
        }
        offset = offset / (60 * 1000);
        // Output pattern, two spaces included, is the same one insertTransactions parses, so dates
        // go back out in the form they came in.
        SimpleDateFormat serverFormat=new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.UK);
        if (userId!=-1){
            SQLiteDatabase db=getReadableDatabase();
            // With SELECT *, columns come back as 0 GUID, 1 StartDate, 2 EndDate, 3 StatusFlag,
            // which the index reads below rely on. An empty EndDate makes datetime() yield NULL,
            // and SQLite sorts NULL lowest, so those rows come last in this descending order.
            Cursor cursor = db.rawQuery("SELECT * FROM TRANSACTIONS WHERE UserId =? ORDER BY datetime(EndDate) DESC", new String[]{String.valueOf(userId)});
            if(cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    try{
                        JSONObject json=new JSONObject();
                        json.put("TransactionGuid",cursor.getString(0));
                        // Parses the stored text in the device zone, so the only shift applied is
                        // the offset computed above.
                        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
                        Calendar calendarLocal=Calendar.getInstance();
                        String dateString=cursor.getString(1);
                        // Stored text is shifted by offset minutes on the way out. Stored "10:00"
                        // with offset 120 is returned as "12:00", and the date rolls over when the
                        // shift passes midnight.
                        if(!dateString.equals("")){
                            calendarLocal.setTime(localFormat.parse(dateString));
                            calendarLocal.add(Calendar.MINUTE,offset);
                            json.put("StartDate",serverFormat.format(calendarLocal.getTime()));
                        }else{
                            json.put("StartDate","");
                        }
                        dateString=cursor.getString(2);
                        if(!dateString.equals("")){
                            calendarLocal.setTime(localFormat.parse(dateString));
                            calendarLocal.add(Calendar.MINUTE,offset);
                            json.put("EndDate",serverFormat.format(calendarLocal.getTime()));
                        }
                        else{
                            json.put("EndDate","");
                        }

                        json.put("StatusFlag",cursor.getString(3));
                        result.put(json);
                        cursor.moveToNext();
                    }catch (JSONException | ParseException ex){
                        ex.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns just the GUIDs of the user's transactions whose StatusFlag is a non-empty string. A
     * NULL flag fails the != '' test in SQL and is left out as well.
     */
    public JSONArray getFlaggedTransactions(String userName){
        int userId = getUserId(userName);
        JSONArray result=new JSONArray();
        if(userId!=-1){
            SQLiteDatabase db=getReadableDatabase();
            // userId is an int from getUserId, so the string concatenation inserts only digits.
            Cursor cursor = db.rawQuery("SELECT TransactionGuid FROM TRANSACTIONS WHERE StatusFlag!='' AND UserId="+userId+";", null);
            if(cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("TransactionGuid", cursor.getString(0));
                            result.put(jsonObject);
                            cursor.moveToNext();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the _id of the row matching the lowercased name, or -1 when none exists. Column 0 of
     * SELECT * is _id, read as text and parsed back to an int. If duplicate names ever existed,
     * the first row returned wins.
     */
    private int getUserId(String userName){
        int result=-1;
        SQLiteDatabase db=getReadableDatabase();
        userName = userName.toLowerCase();
        Cursor cursor = db.rawQuery("SELECT * FROM USERS_RECEIPTS WHERE Username =?;", new String[]{userName});
        if(cursor!=null && cursor.getCount()!=0) {
            cursor.moveToFirst();
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the latest StartDate stored for the user, read as UTC. With no rows, an unknown user
     * (id -1 matches nothing) or unparsable text, the result stays new Date(0), the epoch.
     */
    public Date getLastStartDate(final String userName){
        int userId = getUserId(userName);
        Date date=new Date(0);
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT StartDate FROM TRANSACTIONS " +
                "WHERE UserId =? ORDER BY datetime(StartDate) DESC LIMIT 1 ",new String[]{String.valueOf(userId)});
        if(cursor.moveToFirst()){
            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
            // Stored text is read here as UTC, whereas getTransactions reads the same text in the
            // device zone and adds the offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // An empty StartDate sorts last, so it is reached only when it is the single row;
            // parsing "" then fails and the epoch default is returned.
            try {
                date=format.parse(cursor.getString(0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return date;
    }

    /**
     * Builds one object per GUID in list order, each holding that transaction's receipt lines. An
     * empty list gives an empty array, but a single JSON failure discards everything and returns
     * null.
     */
    public JSONArray buildReceiptsJson(List<String> transactionsGuids){
        JSONArray jsonArray=new JSONArray();
        for (String transactionGuid:transactionsGuids){
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("ReceiptTransactionGuid",transactionGuid);
                jsonObject.put("ReceiptLines",getReceiptLines(transactionGuid));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return jsonArray;
    }

    /**
     * Expects a JSON object holding both "LatestReceipts" and "UpdatedReceipts" arrays; if either
     * is missing or the text is not JSON, nothing is written and false is returned.
     */
    public boolean importReceipts(String responseString,String userName){
        int userId = getUserId(userName);
        JSONArray latestReceipts;
        JSONArray updatedReceipts;
        try {
            JSONObject jsonReceipts = new JSONObject(responseString);
            latestReceipts = jsonReceipts.getJSONArray("LatestReceipts");
            updatedReceipts = jsonReceipts.getJSONArray("UpdatedReceipts");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // The && short-circuits, so updated receipts are applied only after the latest ones
        // committed. An unknown user makes both helpers return false.
        return insertTransactions(userId,latestReceipts) && upsertTransactions(userId,updatedReceipts);
    }

    /**
     * Returns the lines of one transaction sorted by OrderNumber. Values are read as strings, so
     * OrderNumber 3 comes out as "3". An unknown GUID yields an empty array.
     */
    public JSONArray getReceiptLines(String transactionGuid){
        JSONArray result=new JSONArray();
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT * FROM RECEIPTS WHERE TransactionGuid =? ORDER BY OrderNumber ASC",new String[]{transactionGuid});
        if (cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                try {
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("OrderNumber",cursor.getString(1));
                    jsonObject.put("TextLine",cursor.getString(2));
                    jsonObject.put("Alignment",cursor.getString(3));
                    jsonObject.put("CharStyle",cursor.getString(4));
                    result.put(jsonObject);
                    cursor.moveToNext();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts each transaction and its lines in one database transaction. Input dates in
     * "dd.MM.yyyy  HH:mm" are rewritten as "yyyy-MM-dd HH:mm" text; a missing key or unparsable
     * date rolls the whole batch back and returns false.
     */
    private boolean insertTransactions(int userId,JSONArray transactions){
        boolean result=false;
        if(userId!=-1) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject jsonObject = transactions.getJSONObject(i);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.UK);
                    SimpleDateFormat insertDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
                    String transactionGuid = jsonObject.getString("TransactionGuid");
                    Date startDate = null;
                    Date endDate = null;
                    // A JSON null comes through getString as the text "null", so it is stored as
                    // an empty date rather than parsed.
                    if(jsonObject.getString("StartDate")!=null && !jsonObject.getString("StartDate").equals("null"))
                        startDate = dateFormat.parse(jsonObject.getString("StartDate"));
                    if(jsonObject.getString("EndDate")!=null && !jsonObject.getString("EndDate").equals("null"))
                        endDate = dateFormat.parse(jsonObject.getString("EndDate"));
                    String statusFlag = jsonObject.getString("StatusFlag");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("TransactionGuid", transactionGuid);
                    if(startDate!=null)
                        contentValues.put("StartDate", insertDateFormat.format(startDate));
                    else
                        contentValues.put("StartDate","");
                    if(endDate!=null)
                        contentValues.put("EndDate", insertDateFormat.format(endDate));
                    else
                        contentValues.put("EndDate", "");
                    contentValues.put("StatusFlag", statusFlag);
                    contentValues.put("UserId", userId);
                    // insert returns -1 when the row is rejected, for example a GUID already
                    // present, and then that transaction's lines are skipped so existing lines are
                    // not duplicated.
                    long id = db.insert("TRANSACTIONS", null, contentValues);
                    if (id != -1) {
                        JSONArray jsonReceiptRows = jsonObject.getJSONArray("Rows");
                        for (int j = 0; j < jsonReceiptRows.length(); j++) {
                            JSONObject jsonRow = jsonReceiptRows.getJSONObject(j);
                            int orderNumber = jsonRow.getInt("OrderNumber");
                            String textLine = jsonRow.getString("TextLine");
                            String alignment = jsonRow.getString("Alignment");
                            String charStyle = jsonRow.getString("CharStyle");
                            ContentValues receiptLine = new ContentValues();
                            receiptLine.put("OrderNumber", orderNumber);
                            receiptLine.put("TextLine", textLine);
                            receiptLine.put("Alignment", alignment);
                            receiptLine.put("CharStyle", charStyle);
                            receiptLine.put("TransactionGuid", transactionGuid);
                            db.insert("RECEIPTS", null, receiptLine);
                        }
                    }
                }
                // Marking success before endTransaction is what commits; any exception jumps past
                // it, so the finally block rolls every insert back.
                db.setTransactionSuccessful();
                result=true;
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Same parsing and date rewriting as insertTransactions, but existing transactions are
     * replaced instead of skipped. The whole batch commits or rolls back together.
     */
    private boolean upsertTransactions(int userId,JSONArray transactions){
        boolean result = false;
        if(userId != -1){
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (int i=0;i<transactions.length();i++) {
                    JSONObject jsonObject = transactions.getJSONObject(i);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.UK);
                    SimpleDateFormat insertDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
                    String transactionGuid = jsonObject.getString("TransactionGuid");
                    Date startDate = null;
                    Date endDate = null;
                    if(jsonObject.getString("StartDate")!=null && !jsonObject.getString("StartDate").equals("null"))
                        startDate = dateFormat.parse(jsonObject.getString("StartDate"));
                    if(jsonObject.getString("EndDate")!=null && !jsonObject.getString("EndDate").equals("null"))
                        endDate = dateFormat.parse(jsonObject.getString("EndDate"));
                    String staFlag = jsonObject.getString("StatusFlag");
                    ContentValues cVals = new ContentValues();
                    cVals.put("TransactionGuid", transactionGuid);
                    if(startDate!=null)
                        cVals.put("StartDate", insertDateFormat.format(startDate));
                    else
                        cVals.put("StartDate","");
                    if(endDate!=null)
                        cVals.put("EndDate", insertDateFormat.format(endDate));
                    else
                        cVals.put("EndDate","");
                    cVals.put("StatusFlag", staFlag);
                    cVals.put("UserId", userId);
                    // CONFLICT_REPLACE deletes any row with the same GUID and inserts this one, so
                    // status and dates take the new values. If it still returns -1, a plain update
                    // by GUID is tried.
                    long id = db.insertWithOnConflict("TRANSACTIONS", null, cVals, SQLiteDatabase.CONFLICT_REPLACE);
                    if (id == -1) {
                        db.update("TRANSACTIONS", cVals, "TransactionGuid=?", new String[]{transactionGuid});
                    }
                    // Lines are added only when the transaction has none stored yet; lines already
                    // present are kept unchanged, not refreshed from the response.
                    JSONArray rowsJsonArr=getReceiptLines(transactionGuid);
                    if(rowsJsonArr.length()==0) {
                        JSONArray jsonReceiptRows = jsonObject.getJSONArray("Rows");
                        for (int j = 0; j < jsonReceiptRows.length(); j++) {
                            JSONObject jsonRow = jsonReceiptRows.getJSONObject(j);
                            int orderNumber = jsonRow.getInt("OrderNumber");
                            String textLine = jsonRow.getString("TextLine");
                            String alignment = jsonRow.getString("Alignment");
                            String charStyle = jsonRow.getString("CharStyle");
                            ContentValues receiptLine = new ContentValues();
                            receiptLine.put("OrderNumber", orderNumber);
                            receiptLine.put("TextLine", textLine);
                            receiptLine.put("Alignment", alignment);
                            receiptLine.put("CharStyle", charStyle);
                            receiptLine.put("TransactionGuid", transactionGuid);
                            db.insert("RECEIPTS", null, receiptLine);
                        }
                    }
                }
                // Commits only after every transaction in the array was processed; otherwise the
                // finally block's endTransaction undoes the batch.
                db.setTransactionSuccessful();
                result=true;
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }
}
