// Stand-in for Google Play services' Plus (Google sign-in): a client with Plus.API connects only when a test
// or the start has set an account with setAccount; otherwise connecting fails as canceled.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    static Person person;
    static String accountName;

    public static final Api<PlusOptions> API = new Api<PlusOptions>() {
        @Override
        protected ConnectionResult connectionFailure() {
            return person == null ? new ConnectionResult(ConnectionResult.CANCELED) : null;
        }
    };
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    /** Stand-in only: the Google account that signs in; a null id signs nobody in. */
    public static void setAccount(final String id, String email, final String givenName, final String familyName,
                                  final String imageUrl) {
        accountName = email;
        person = id == null ? null : new Person() {
            public String getId() {
                return id;
            }

            public String getDisplayName() {
                return givenName + " " + familyName;
            }

            public Name getName() {
                return new Name() {
                    public String getGivenName() {
                        return givenName;
                    }

                    public String getFamilyName() {
                        return familyName;
                    }
                };
            }

            public Image getImage() {
                return new Image() {
                    public String getUrl() {
                        return imageUrl;
                    }
                };
            }
        };
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
