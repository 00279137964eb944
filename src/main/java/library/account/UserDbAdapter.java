/*
 * Keeps one Invoice record in a local SQLite table named User, mapping each Invoice property to a
 * column and back. DatabaseHelper creates or rebuilds the schema. open() must run before
 * insertUser, getUser or deleteAllUsers, because database stays null until then, and close()
 * releases it. insertUser empties the table before inserting, so each save replaces the earlier
 * row.
 */
package library.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import library.model.Invoice;

public class UserDbAdapter {

	private DatabaseHelper helper;
	/**
	 * Null until open() runs, and every query method dereferences it.
	 */
	private SQLiteDatabase database;

	public UserDbAdapter(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example when a getter
	 * mapped to a not-null column returns null.
	 */
	public long insertUser(Invoice myUser) {
		// Clearing first keeps at most one row, so getUser, which reads only the first row,
		// returns the latest save.
		deleteAllUsers();
		ContentValues values = new ContentValues();
		values.put("user_id",myUser.getCount());
		values.put("first_name",myUser.getIssued());
		values.put("last_name",myUser.getDue());
		values.put("email", myUser.getCountry());
		values.put("contact", myUser.getTotal());
		values.put("picture",myUser.getCurrency());
		values.put("bio",myUser.getTax());
		values.put("document",myUser.getPaymentMethod());
		values.put("gender",myUser.getNumber());
		values.put("zip_code", myUser.getDiscount());
		values.put("address",myUser.getSubtotal());
		values.put("neighborhood", myUser.getShipping());
		values.put("address_number", myUser.getNotes());
		values.put("address_complement", myUser.getCustomer());
		values.put("state",myUser.getAddress());
		values.put("city", myUser.getCity());
		values.put("country", myUser.getPostal());
		values.put("birthdate",myUser.getStatus());
		
		return database.insert("User", null, values);
	}

	public UserDbAdapter open() {
		database = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
		database.close();
	}

	/**
	 * Returns null for an empty table. Otherwise it fills an Invoice from the first row by column
	 * position: index 0 is rowid and 1 to 18 follow the create-table order, so reordering columns
	 * there shifts every setter here.
	 */
	public Invoice getUser() {
		Invoice myUser = null;
		Cursor c = database.rawQuery("SELECT * from User", null);
		if (c != null && c.getCount() > 0) {
			myUser = new Invoice();
			c.moveToFirst();
			myUser.setCount(c.getInt(1));
			myUser.setIssued(c.getString(2));
			myUser.setDue(c.getString(3));
			myUser.setCountry(c.getString(4));
			myUser.setTotal(c.getString(5));
			myUser.setCurrency(c.getString(6));
			myUser.setTax(c.getString(7));
			myUser.setPaymentMethod(c.getString(8));
			myUser.setNumber(c.getString(9));
			myUser.setDiscount(c.getString(10));
			myUser.setSubtotal(c.getString(11));
			myUser.setShipping(c.getString(12));
			myUser.setNotes(c.getString(13));
			myUser.setCustomer(c.getString(14));
			myUser.setAddress(c.getString(15));
			myUser.setCity(c.getString(16));
			myUser.setPostal(c.getString(17));
			myUser.setStatus(c.getString(18));
		}
		// The cursor is closed on both paths so it is not left open once the result is built.
		if (c != null) c.close();
		return myUser;
	}

	/**
	 * A null where clause deletes every row, and the result is the number removed.
	 */
	public int deleteAllUsers() {
		return database.delete("User", null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// Database file name and schema version 6; raising the version triggers onUpgrade.
			super(context, "UberClientForX", null, 6);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table table_location( rowid integer primary key autoincrement,"
					+ "latitude text not null," + "longitude text not null" + ");");

			db.execSQL("create table User( rowid integer primary key autoincrement,"
					+ "user_id integer not null," + "first_name text not null," + "last_name text not null,"
					+ "email text not null," + "contact text not null," + "picture text not null," + "bio text,"
					+ "document text," + "gender text," + "zip_code text," + "address text," + "neighborhood text,"
					+ "address_number text," + "address_complement text," + "state text," + "city text," + "country text,"
					+ "birthdate text" + ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
			// Any upward version change drops both tables and recreates them, so stored rows are
			// lost rather than migrated.
			Log.w("[ DBAdapter ]", "Upgrading database from version " + arg1 + " to " + arg2
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS table_location");
			db.execSQL("DROP TABLE IF EXISTS User");
			onCreate(db);
		}

	}

}
