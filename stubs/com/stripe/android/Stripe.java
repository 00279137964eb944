// Stand-in for Stripe: makes card tokens locally instead of at Stripe's service.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    public Stripe(Context context) {
    }

    /**
     * Tells the callback on the main thread: a new token for a valid card and a publishable key, else an error
     * as Stripe gives it.
     */
    public void createToken(final Card card, final String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publishableKey == null || publishableKey.isEmpty()) {
                    callback.onError(new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token."));
                } else if (!card.validateNumber()) {
                    callback.onError(new Exception("Your card's number is invalid."));
                } else if (!card.validateExpiryDate()) {
                    callback.onError(new Exception("Your card's expiration date is invalid."));
                } else if (!card.validateCVC()) {
                    callback.onError(new Exception("Your card's security code is invalid."));
                } else {
                    // Random id never known to Stripe's service, so it cannot be charged there.
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24), card));
                }
            }
        });
    }
}
