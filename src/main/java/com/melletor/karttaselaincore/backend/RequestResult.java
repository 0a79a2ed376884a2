/*
 * Lists the outcomes a backend request can report and turns each into a message for the user.
 * getMessage picks a string resource per outcome. InvalidPasswordLength can include a minimum
 * length taken from a shared static field. Outcomes without their own case fall back to a generic
 * unknown-error message.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.R;

public enum RequestResult
{
    NetworkError,
    Success,
    Failed,
    InvalidTicket,
    EmailOrPasswordInvalid,
    EmailAddressRequired,
    InvalidEmailAddress,
    DuplicateUser,
    InvalidPasswordLength,
    TooOldApplicationVersion,
    InvalidData,
    SubscriptionRequired,
    TrackerNotFound,
    NameRequired,
    DuplicateName,
    NoLocationAvailable,
    TrackerAlreadyExists,
    TokenRefreshSuccessful,
    TokenRefreshFailed,
    DeviceOutOfDiskSpace;

    /**
     * Shared by every caller of getMessage. It must be set before the message is built for the
     * minimum length to appear, and it keeps its value until changed.
     */
    public static String minPasswordLength;

    public String getMessage(Context context)
    {
        String message;
        switch (this)
        {
            case EmailOrPasswordInvalid:
                message = context.getString(R.string.invalid_login);
                break;

            case NetworkError:
                message = context.getString(R.string.service_error_network);
                break;

            case EmailAddressRequired:
                message = context.getString(R.string.service_error_email_required);
                break;

            case InvalidEmailAddress:
                message = context.getString(R.string.service_error_invalid_email);
                break;

            case DuplicateUser:
                message = context.getString(R.string.service_error_duplicate_user);
                break;

            case TooOldApplicationVersion:
                message = context.getString(R.string.too_old_application_version);
                break;

            case InvalidPasswordLength:
                // With null the plain message is used. With a value such as "8", that text is the
                // single argument given to String.format on the min-length template.
                if (minPasswordLength == null)
                    message = context.getString(R.string.service_error_invalid_password_length);
                else
                    message = String.format(context.getString(R.string.service_error_invalid_password_length_min_length), minPasswordLength);
                break;

            case TrackerNotFound:
                message = context.getString(R.string.service_error_tracker_not_found);
                break;

            case TrackerAlreadyExists:
                message = context.getString(R.string.service_error_tracker_already_exists);
                break;

            case NameRequired:
                message = context.getString(R.string.service_error_name_required);
                break;

            case DuplicateName:
                message = context.getString(R.string.service_error_duplicate_name);
                break;

            case SubscriptionRequired:
                message = context.getString(R.string.service_error_subscription_required);
                break;

            case DeviceOutOfDiskSpace:
                message = context.getString(R.string.device_out_of_disk_space);
                break;

            case NoLocationAvailable:
                message = context.getString(R.string.gps_location_not_available);
                break;

            case TokenRefreshFailed:
                // This case uses a fixed Finnish text instead of a string resource, so it reads
                // the same in every locale.
                message = "Kirjautumisesi on vanhentunut. Uudelleenkirjautuminen vaaditaan.";
                break;

            // Reached by Success, Failed, InvalidTicket, InvalidData and TokenRefreshSuccessful,
            // which all get the unknown-error text.
            default:
                message = context.getString(R.string.service_error_unknown);
        }

        return message;
    }
}
