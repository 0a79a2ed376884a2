/*
 * Tests of how BackendRequest.parseErrorResult turns a backend error body into a RequestResult. A
 * minimal anonymous request and a fake HttpURLConnection that only supplies an error stream let
 * the parser run without any network. The cases cover exact first-line codes, a code found
 * anywhere in the line, a code carrying a value after ";", an empty body, a missing error stream,
 * and the message for NoLocationAvailable.
 */
package com.melletor.karttaselaincore.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import com.melletor.karttaselaincore.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error answers of the backend as BackendRequest.parseErrorResult reads them (first line of the error body). */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTest {

    /** Any request: parseErrorResult is the part under test. */
    static final BackendRequest REQUEST = new BackendRequest() {
        // execute is never called; it exists only because BackendRequest requires it.
        @Override
        public RequestResult execute(Context context) {
            return RequestResult.Success;
        }
    };

    /** A finished connection whose error body is the given text (null: no error stream). */
    static HttpURLConnection answered(final String errorBody) throws IOException {
        // Creating a URL does not connect, and connect does nothing here, so no network is
        // touched.
        return new HttpURLConnection(new URL("https://api.backend.example/v1")) {
            @Override
            public InputStream getErrorStream() {
                // Each call returns a fresh stream over the UTF-8 bytes, or null to model a
                // connection without an error body.
                return errorBody == null ? null : new ByteArrayInputStream(errorBody.getBytes(StandardCharsets.UTF_8));
            }

            // These no-op overrides exist because HttpURLConnection leaves them abstract.
            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    static RequestResult parse(String errorBody) throws IOException {
        return REQUEST.parseErrorResult(answered(errorBody));
    }

    @Test
    public void firstLineNamesTheResult() throws Exception {
        assertEquals(RequestResult.InvalidEmailAddress, parse("InvalidEmailAddress\nmore"));
        assertEquals(RequestResult.DuplicateUser, parse("DuplicateUser"));
        // The backend code InvalidLogin maps to EmailOrPasswordInvalid, not to a result of the
        // same name.
        assertEquals(RequestResult.EmailOrPasswordInvalid, parse("InvalidLogin\n"));
        assertEquals(RequestResult.TrackerNotFound, parse("TrackerNotFound"));
        assertEquals(RequestResult.DuplicateName, parse("DuplicateName"));
        assertEquals(RequestResult.NameRequired, parse("NameRequired"));
        assertEquals(RequestResult.NoLocationAvailable, parse("NoLocationAvailable"));
        assertEquals(RequestResult.TrackerAlreadyExists, parse("TrackerAlreadyExists"));
        // Only the first line counts, and other codes must match it whole.
        assertEquals(RequestResult.Failed, parse("Unauthorized\nInvalidLogin"));
        // A longer word that starts with a known code still gives Failed, because the match is on
        // the whole line.
        assertEquals(RequestResult.Failed, parse("InvalidLoginAgain"));
        // An empty body gives Failed, not an exception.
        assertEquals(RequestResult.Failed, parse(""));
    }

    @Test
    public void noLocationAvailableTellsThatNoLocationIsAvailable() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.gps_location_not_available), RequestResult.NoLocationAvailable.getMessage(context));
    }

    @Test
    public void tooOldVersionAnywhereInTheLineAndPasswordLengthCarriesItsMinimum() throws Exception {
        // TooOldApplicationVersion is found inside a longer line, unlike the codes above.
        assertEquals(RequestResult.TooOldApplicationVersion, parse("Error: TooOldApplicationVersion (min 140)"));
        assertEquals(RequestResult.InvalidPasswordLength, parse("InvalidPasswordLength;8"));
        // The part after ";" is kept as a string in a static field, so this check relies on the
        // parse just before it.
        assertEquals("8", RequestResult.minPasswordLength);
        try {
            // With no ";", there is no second part to read, and parseErrorResult throws instead of
            // returning a result.
            parse("InvalidPasswordLength");
            fail("a length without its minimum is not an answer the app reads");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // thrown out of parseErrorResult
        }
    }

    @Test(expected = IOException.class)
    public void noErrorBodyIsANetworkError() throws Exception {
        // The callers turn this IOException into RequestResult.NetworkError.
        parse(null);
    }
}
