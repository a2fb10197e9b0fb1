/*
 * Stand-in for the K-9 mail library's Account, which no registry serves: only the members that
 * this project calls. The store reads its server and login from getStoreUri().
 */
package com.fsck.k9;

import android.content.Context;

public abstract class Account {

	public Account(Context context) {
	}

	public abstract String getStoreUri();
}
