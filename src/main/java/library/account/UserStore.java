/*
 * Wraps UserDbAdapter so each call opens the database, runs a single operation and closes it
 * again. saveUser returns the row id and replaces any stored record.
 */
package library.account;

import android.content.Context;

import library.model.Invoice;

/**
 * Stores/retrieves user info locally
 */
public class UserStore {

	private UserDbAdapter dbAdapter;

	public UserStore(Context context) {
		dbAdapter = new UserDbAdapter(context);
	}

	public long saveUser(Invoice myUser) {
		dbAdapter.open();
		long keyId = dbAdapter.insertUser(myUser);
		dbAdapter.close();
		return keyId;
	}

	public Invoice getUser() {
		dbAdapter.open();
		Invoice myUser = dbAdapter.getUser();
		dbAdapter.close();
		return myUser;
	}

	public int deleteAllUsers() {
		dbAdapter.open();
		int count = dbAdapter.deleteAllUsers();
		dbAdapter.close();
		return count;
	}

}
