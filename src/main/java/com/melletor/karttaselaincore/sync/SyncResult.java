/*
 * Pairs a RequestResult status with an optional message, exposed through status checks, a
 * localized text and a readable string. toString gives, for example, "Failed : timeout", or just
 * "Success" when there is no message.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;

import com.melletor.karttaselaincore.backend.RequestResult;

public class SyncResult
{
    /**
     * Shared results with no message; SyncDownloader returns SUCCESS directly.
     */
    public static SyncResult SUCCESS = new SyncResult(RequestResult.Success, null);
    public static SyncResult FAILURE = new SyncResult(RequestResult.Failed, null);

    private RequestResult status;
    private String message;

    public SyncResult(RequestResult status, String message)
    {
        this.status = status;
        this.message = message;
    }

    public boolean isSuccess()
    {
        return status == RequestResult.Success;
    }

    public boolean isFailed()
    {
        return status == RequestResult.Failed;
    }

    public String getStatusName()
    {
        return status.name();
    }

    public String toString()
    {
        return getStatusName() + (message != null ? " : " + message : "");
    }

    public String getLocalizedStatus(Context context)
    {
        return status.getMessage(context);
    }

    public RequestResult getStatus()
    {
        return status;
    }

    /**
     * Equal to a bare RequestResult when the statuses match; any other object falls back to
     * Object's identity comparison.
     */
    public boolean equals(Object o)
    {
        if (o instanceof RequestResult)
        {
            return status.equals(o);
        }
        return super.equals(o);
    }
}
