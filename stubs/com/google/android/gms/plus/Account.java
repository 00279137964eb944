// Stand-in for Google Play services' Plus Account API: the e-mail of the account set on Plus.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return client.isConnected() ? Plus.accountName : null;
    }
}
