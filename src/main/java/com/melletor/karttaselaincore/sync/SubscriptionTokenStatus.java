/*
 * Enumerates the outcomes of checking a subscription token and turns each into a localized message
 * read from string resources through the given Context. Each constant maps to its own resource.
 * The case of a subscription held by another account also reads stored preferences, so its text
 * differs for a user who is logged in.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;

public enum SubscriptionTokenStatus
{
    valid,

    subscription_already_attached_to_account,

    subscription_attached_to_another_account,

    not_found,

    expired,

    device_count_exceeded;

    public String getDisplayMessage(Context context)
    {
        switch (this)
        {
            case valid:
                return context.getString(R.string.subscription_token_valid);
            case subscription_already_attached_to_account:
                return context.getString(R.string.subscription_token_subscription_already_attached_to_account);
            case subscription_attached_to_another_account:
                // The plain text is loaded first and replaced when an auth token is stored, so a
                // logged-in user sees the variant message.
                String message = context.getString(R.string.subscription_token_subscription_attached_to_another_account);
                if (CorePreferences.hasAuthToken(context))
                    message = context.getString(R.string.subscription_token_subscription_attached_to_another_account_logged_in);
                return message;
            case not_found:
                return context.getString(R.string.subscription_token_not_found);
            case expired:
                return context.getString(R.string.subscription_token_expired);
            case device_count_exceeded:
                return context.getString(R.string.subscription_token_device_count_exceeded);
        }
        return null;
    }
}
