// Stand-in for the Facebook SDK's FacebookRequestError: the stand-in Graph requests do not fail.
package com.facebook;

public final class FacebookRequestError {
    private FacebookRequestError() {
    }
}
