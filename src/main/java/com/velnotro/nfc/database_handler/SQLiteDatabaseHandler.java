/*
 * Keeps the app's local SQLite data in two tables. The user table is written and read as five
 * loose strings, and the passenger table is mapped to and from PassUserDetail objects. The helper
 * creates both tables the first time the database is opened, and on a version bump it drops and
 * rebuilds them, losing every row. Each public data method opens a connection, runs one insert,
 * update, delete or select, and closes it before returning, so no connection is held between
 * calls. Passenger rows are matched either by their generated id or by their code column.
 */
package com.velnotro.nfc.database_handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnotro.nfc.model.PassUserDetail;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLiteDatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "nfc.db";

    //passenger Table Columns names
    private static final String KEY_PASS_ID = "id";
    /**
     * Same column text as KEY_USER_NAME, but it lives in the passenger table. Each query here
     * names a single table, so the shared name never clashes.
     */
    private static final String KEY_PASS_NAME = "userName";
    /**
     * In SQLite a VARCHAR(50) column gets TEXT affinity and the 50 is not enforced, so a longer
     * number is stored whole.
     */
    private static final String KEY_PASS_IDCARD_NO = "userIDcardNo";
    private static final String KEY_PASS_NATIONALITY = "userNationality";
    private static final String KEY_PASS_VISA_NO = "userVisaNo";
    private static final String KEY_PASS_NATIONALITY_ID = "userNationalityID";
    private static final String KEY_PASS_ID_TYPE = "userIDType";
    private static final String KEY_PASS_MEAL = "userMeal";
    /**
     * This column is declared DATE below, which SQLite gives NUMERIC affinity. A date that reads
     * as a plain number, such as "20010101", is stored as an integer and comes back from getString
     * as its digits. A dashed form like "2001-01-01" stays text.
     */
    private static final String KEY_PASS_DOB = "userDob";
    private static final String KEY_PASS_GENDER = "userGender";
    private static final String KEY_PASS_PASS_TYPE = "userPassType";
    private static final String KEY_PASS_CODE = "userCode";
    /**
     * Stored as TEXT and written from whatever the model holds. No query here filters on it, so
     * getAllPassengerUsers returns flagged rows as well.
     */
    private static final String KEY_PASS_DELETE = "userIsDelete";

    // Login table name
    private static final String TABLE_USER = "user";

    //Passenger Table name
    private static final String TABLE_PASS = "passenger";

    // Login Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_NAME = "name";
    private static final String KEY_GSM = "gsm";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CARD_NUMBER = "cardNumber";

    /**
     * Column order here fixes the cursor positions that getUserDetails reads by index: id is 0,
     * userName 1, name 2, gsm 3, email 4 and cardNumber 5. Inserting or reordering a column shifts
     * those reads. An INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns id when addUser
     * leaves it out.
     */
    private static final String CREATE_LOGIN_TABLE =
            "CREATE TABLE " + TABLE_USER + "("
                    + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_USER_NAME + " TEXT,"
                    + KEY_NAME + " TEXT,"
                    + KEY_GSM + " TEXT,"
                    + KEY_EMAIL + " TEXT,"
                    + KEY_CARD_NUMBER + " TEXT" + ")";

    //Create passenger Table
    private static final String CREATE_TABLE_PASS = "CREATE TABLE "
            + TABLE_PASS + "("
            + KEY_PASS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_PASS_CODE + " TEXT,"
            + KEY_PASS_IDCARD_NO + " VARCHAR(50),"
            + KEY_PASS_NAME + " TEXT,"
            + KEY_PASS_DOB + " DATE,"
            + KEY_PASS_VISA_NO + "  VARCHAR(50),"
            + KEY_PASS_NATIONALITY + " TEXT,"
            + KEY_PASS_NATIONALITY_ID + " TEXT,"
            + KEY_PASS_ID_TYPE + " TEXT,"
            + KEY_PASS_MEAL + " TEXT,"
            + KEY_PASS_GENDER + "  TEXT,"
            + KEY_PASS_PASS_TYPE + " TEXT,"
            + KEY_PASS_DELETE + " TEXT)";

    /**
     * Only records the name and version. The file is opened, and onCreate or onUpgrade run, lazily
     * on the first getWritableDatabase or getReadableDatabase call.
     */
    public SQLiteDatabaseHandler(Context context) {
        // Raising DATABASE_VERSION above the version stored in the file makes the next open run
        // onUpgrade, which wipes both tables. The null selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when nfc.db does not yet exist. A later edit to the CREATE strings reaches
        // installed databases only through a version bump.
        db.execSQL(CREATE_LOGIN_TABLE);
        db.execSQL(CREATE_TABLE_PASS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        // Both drops must come before onCreate, because its CREATE TABLE statements lack IF NOT
        // EXISTS and would fail on a table that is still there.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PASS);

        // Create tables again
        onCreate(db);
    }

    // Storing user details in database
    public void addUser(String userName, String name, String gsm,
                        String email, String cardNumber) {
        // Inserts a new row on every call with no check for an existing userName. Two calls with
        // the same name leave two rows, and getUserDetails reports only the first row the select
        // returns.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USER_NAME, userName);
        values.put(KEY_NAME, name);
        values.put(KEY_GSM, gsm);
        values.put(KEY_EMAIL, email);
        values.put(KEY_CARD_NUMBER, cardNumber);

        // Inserting Row
        db.insert(TABLE_USER, null, values);
        db.close(); // Closing database connection
    }

    //update user
    public void updateUser(String userName, String name, String gsm,
                           String email, String cardNumber) {
        // Rows are matched by userName, so this method cannot change a userName. Every row with
        // that name receives the other four values, and a name with no row updates nothing and
        // inserts nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USER_NAME, userName);
        values.put(KEY_NAME, name);
        values.put(KEY_GSM, gsm);
        values.put(KEY_EMAIL, email);
        values.put(KEY_CARD_NUMBER, cardNumber);

        // updating Row
        long id = db.update(TABLE_USER, values, KEY_USER_NAME + " = ?", new String[]{String.valueOf(userName)});
        db.close(); // Closing database connection
    }

    // Getting user data from database
    public HashMap<String, String> getUserDetails() {
        // Returns an empty map when the table has no rows. Otherwise it holds the five text
        // columns of the first row, keyed by their column names, with id left out.
        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + TABLE_USER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // On an empty cursor moveToFirst returns false, and the count check below then skips every
        // read.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            // Positions 1 to 5 follow CREATE_LOGIN_TABLE, and position 0 is id.
            user.put(KEY_USER_NAME, cursor.getString(1));
            user.put(KEY_NAME, cursor.getString(2));
            user.put(KEY_GSM, cursor.getString(3));
            user.put(KEY_EMAIL, cursor.getString(4));
            user.put(KEY_CARD_NUMBER, cursor.getString(5));
        }
        cursor.close();
        db.close(); // Closing database connection

        return user;
    }

    // Delete all registered users
    public void deleteUsers() {
        // The table itself stays. Because id has no AUTOINCREMENT, the next addUser on the emptied
        // table starts again at id 1.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete all rows
        db.delete(TABLE_USER, null, null);
        db.close();
    }

    //Passenger Users Table

    // Adding new passenger_users
    public void addPassengerUsersItem(PassUserDetail pUsersItem) {

        // id is not put, so AUTOINCREMENT assigns one larger than any id ever used, even after
        // deletes. The new id is neither returned nor set on pUsersItem, so the object keeps
        // whatever pass id it already had. That stored value is what the id-based update and
        // delete below match against.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PASS_CODE, pUsersItem.getPass_userCode()); // Passenger code
        values.put(KEY_PASS_IDCARD_NO, pUsersItem.getPass_userIDcardNo()); // ID card number
        values.put(KEY_PASS_NAME, pUsersItem.getPass_userName()); // Pass Name
        values.put(KEY_PASS_DOB, pUsersItem.getPass_userDob()); // date of birth
        values.put(KEY_PASS_VISA_NO, pUsersItem.getPass_userVisaNo()); //visa number
        values.put(KEY_PASS_NATIONALITY, pUsersItem.getPass_userNationality()); // nationality
        values.put(KEY_PASS_NATIONALITY_ID, pUsersItem.getPass_userNationality_ID()); // nationality id
        values.put(KEY_PASS_ID_TYPE, pUsersItem.getPass_userIDType()); // id type
        values.put(KEY_PASS_MEAL, pUsersItem.getPass_userMeal()); // meal
        values.put(KEY_PASS_GENDER, pUsersItem.getPass_userGender()); // gender
        values.put(KEY_PASS_PASS_TYPE, pUsersItem.getPass_userPassType()); // Pass Type
        values.put(KEY_PASS_DELETE, pUsersItem.getPass_IsDelete()); // Delete

        // Inserting Row
        db.insert(TABLE_PASS, null, values);
        db.close(); // Closing database connection
    }

    // Updating single passenger details by id
    public void upDatePassengerUsersItem(PassUserDetail pUsersItem) {

        // Writes all twelve columns, the code included, to the row whose id equals getPass_id. An
        // id with no matching row changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PASS_CODE, pUsersItem.getPass_userCode()); // Passenger code
        values.put(KEY_PASS_IDCARD_NO, pUsersItem.getPass_userIDcardNo()); // ID card number
        values.put(KEY_PASS_NAME, pUsersItem.getPass_userName()); // Pass Name
        values.put(KEY_PASS_DOB, pUsersItem.getPass_userDob()); // date of birth
        values.put(KEY_PASS_VISA_NO, pUsersItem.getPass_userVisaNo()); //visa number
        values.put(KEY_PASS_NATIONALITY, pUsersItem.getPass_userNationality()); // nationality
        values.put(KEY_PASS_NATIONALITY_ID, pUsersItem.getPass_userNationality_ID()); // nationality id
        values.put(KEY_PASS_ID_TYPE, pUsersItem.getPass_userIDType()); // id type
        values.put(KEY_PASS_MEAL, pUsersItem.getPass_userMeal()); // meal
        values.put(KEY_PASS_GENDER, pUsersItem.getPass_userGender()); // gender
        values.put(KEY_PASS_PASS_TYPE, pUsersItem.getPass_userPassType()); // Pass Type
        values.put(KEY_PASS_DELETE, pUsersItem.getPass_IsDelete()); // Delete


        // It's a good practice to use parameter ?, instead of concatenate string
        db.update(TABLE_PASS, values, KEY_PASS_ID + "=" + pUsersItem.getPass_id(), null);
        db.close(); // Closing database connection

    }

    // Updating single passenger details by passenger code
    public void upDatePassengerUsersItem1(PassUserDetail pUsersItem) {

        // Matches rows by code instead of id, so every row sharing that code is overwritten with
        // the same twelve values. The code is both the match and a written value, so this method
        // never changes it. The id column is left untouched.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PASS_CODE, pUsersItem.getPass_userCode()); // Passenger code
        values.put(KEY_PASS_IDCARD_NO, pUsersItem.getPass_userIDcardNo()); // ID card number
        values.put(KEY_PASS_NAME, pUsersItem.getPass_userName()); // Pass Name
        values.put(KEY_PASS_DOB, pUsersItem.getPass_userDob()); // date of birth
        values.put(KEY_PASS_VISA_NO, pUsersItem.getPass_userVisaNo()); //visa number
        values.put(KEY_PASS_NATIONALITY, pUsersItem.getPass_userNationality()); // nationality
        values.put(KEY_PASS_NATIONALITY_ID, pUsersItem.getPass_userNationality_ID()); // nationality id
        values.put(KEY_PASS_ID_TYPE, pUsersItem.getPass_userIDType()); // id type
        values.put(KEY_PASS_MEAL, pUsersItem.getPass_userMeal()); // meal
        values.put(KEY_PASS_GENDER, pUsersItem.getPass_userGender()); // gender
        values.put(KEY_PASS_PASS_TYPE, pUsersItem.getPass_userPassType()); // Pass Type
        values.put(KEY_PASS_DELETE, pUsersItem.getPass_IsDelete()); // Delete


        // It's a good practice to use parameter ?, instead of concatenate string
        db.update(TABLE_PASS, values, KEY_PASS_CODE + " = ?", new String[]{String.valueOf(pUsersItem.getPass_userCode())});
        db.close(); // Closing database connection

    }

    // Getting all Passengr info
    public ArrayList<PassUserDetail> getAllPassengerUsers() {
        // Builds one PassUserDetail per row and returns an empty list, not null, for an empty
        // table. There is no ORDER BY, so the list follows whatever order SQLite returns.
        ArrayList<PassUserDetail> usersArrayList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_PASS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // The count check and moveToFirst both guard the empty case, and either one alone would
        // skip the loop.
        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                do {
                    PassUserDetail usersModel = new PassUserDetail();
                    // Columns are read by name through getColumnIndex, so the column order in
                    // CREATE_TABLE_PASS does not matter here. Only id is read as an int, and the
                    // rest, the date of birth included, come back as strings.
                    usersModel.setPass_id(cursor.getInt(cursor.getColumnIndex(KEY_PASS_ID)));
                    usersModel.setPass_userCode(cursor.getString(cursor.getColumnIndex(KEY_PASS_CODE)));
                    usersModel.setPass_userIDcardNo(cursor.getString(cursor.getColumnIndex(KEY_PASS_IDCARD_NO)));
                    usersModel.setPass_userName(cursor.getString(cursor.getColumnIndex(KEY_PASS_NAME)));
                    usersModel.setPass_userDob(cursor.getString(cursor.getColumnIndex(KEY_PASS_DOB)));
                    usersModel.setPass_userVisaNo(cursor.getString(cursor.getColumnIndex(KEY_PASS_VISA_NO)));
                    usersModel.setPass_userNationality(cursor.getString(cursor.getColumnIndex(KEY_PASS_NATIONALITY)));
                    usersModel.setPass_userNationality_ID(cursor.getString(cursor.getColumnIndex(KEY_PASS_NATIONALITY_ID)));
                    usersModel.setPass_userIDType(cursor.getString(cursor.getColumnIndex(KEY_PASS_ID_TYPE)));
                    usersModel.setPass_userMeal(cursor.getString(cursor.getColumnIndex(KEY_PASS_MEAL)));
                    usersModel.setPass_userGender(cursor.getString(cursor.getColumnIndex(KEY_PASS_GENDER)));
                    usersModel.setPass_userPassType(cursor.getString(cursor.getColumnIndex(KEY_PASS_PASS_TYPE)));
                    usersModel.setPass_IsDelete(cursor.getString(cursor.getColumnIndex(KEY_PASS_DELETE)));
                    usersArrayList.add(usersModel);
                } while (cursor.moveToNext());

            }
        }
        cursor.close();
        db.close(); // Closing database connection
        // return passenger list
        return usersArrayList;
    }

    //get passcode
    public ArrayList<String> getPassCode() {
        // Returns one entry per passenger row, in select order, with duplicate and null codes
        // kept. Its size therefore equals the row count.
        ArrayList<String> arrayList = new ArrayList<String>();
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_PASS;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                do {
                    arrayList.add(cursor.getString(cursor.getColumnIndex(KEY_PASS_CODE)));
                } while (cursor.moveToNext());

            }
        }
        cursor.close();
        //Close the database
        db.close();

        return arrayList;
    }

    // Deleting passenger details
    public void deletePassengerUsersItem(PassUserDetail usersModel) {
        // Matches on id alone and ignores the other fields of usersModel. An id with no row
        // deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_PASS, KEY_PASS_ID + "=" + usersModel.getPass_id(), null);
        db.close(); // Closing database connection
    }

    // Delete all Passenger users
    public void deleteAllPassenger() {
        // Removes every passenger row. AUTOINCREMENT keeps its counter in sqlite_sequence, so new
        // ids continue past the old highest instead of restarting at 1.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete all rows
        db.delete(TABLE_PASS, null, null);
        db.close();
    }

}
