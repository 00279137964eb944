// Stand-in for Google Play services' Plus People API: the profile of the account set on Plus.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class People {
    People() {
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        return client.isConnected() ? Plus.person : null;
    }
}
