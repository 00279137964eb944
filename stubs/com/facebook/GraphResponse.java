// Stand-in for the Facebook SDK's GraphResponse: a Graph answer without error.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }

    public FacebookRequestError getError() {
        return null;
    }
}
