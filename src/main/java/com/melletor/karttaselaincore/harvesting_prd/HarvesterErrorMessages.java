/*
 * Builds an HTML message for a harvester file the backend rejected. It has a bold heading with the
 * file name and two line breaks, then a localised explanation chosen by the error code, with
 * errorParam filled into the templates that take one.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import android.content.Context;

import com.melletor.karttaselaincore.R;

public class HarvesterErrorMessages {

    public static String buildErrorMessage(Context context, String error, String filename, String errorParam){
        StringBuilder errorMessage = new StringBuilder();

        errorMessage.append("<b>Virhe mittaustiedoston käsittelyssä: " + filename + "</b><br><br>");

        // error must not be null, since a switch on a null String throws NullPointerException.
        switch (error) {
            case "invalid_file_type":
                errorMessage.append(context.getString(R.string.harvester_file_backend_error_invalid_file_type));
                break;
            // Both codes fall through to the same generic message.
            case "db_validation_failed":
            case "file_processing_failed":
                errorMessage.append(context.getString(R.string.harvester_file_backend_error_undefined));
                break;
            case "invalid_assortment_name":
                // errorParam is inserted with String.format, so the placeholder in the string
                // resource decides where and how it appears.
                errorMessage.append(String.format(context.getString(R.string.harvester_file_backend_error_invalid_assortment_name), errorParam));
                break;
            case "invalid_assortment_values":
                errorMessage.append(String.format(context.getString(R.string.harvester_file_backend_error_invalid_assortment_values), errorParam));
                break;
            case "lohko_resource_not_found":
                errorMessage.append(context.getString(R.string.harvester_file_backend_error_resource_not_found));
                break;
            case "assortment_creation_error":
                errorMessage.append(String.format(context.getString(R.string.harvester_file_backend_error_unable_to_create_receipts), errorParam));
                break;
            case "assortment_not_found_error":
                errorMessage.append(String.format(context.getString(R.string.harvester_file_backend_error_assortment_not_found), errorParam));
                break;
            case "invalid_cutting_type_error":
                errorMessage.append(String.format(context.getString(R.string.harvester_file_backend_error_invalid_cutting_type), errorParam));
                break;
            // An unknown code is shown as received, so a code without a case here still gives a
            // message, though an untranslated one.
            default:
                errorMessage.append(error);
                break;
        }

        return errorMessage.toString();
    }
}
