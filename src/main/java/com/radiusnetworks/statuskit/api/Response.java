package com.radiusnetworks.statuskit.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A response is returned from an HTTP request. Can represent a various number of states.
 * A response is either a successful response, error response, or an exception occurred.
 *
 * @see HttpURLConnection
 */
public class Response {
    /**
     * Signifies the absence of a status.
     */
    public static final int NULL_STATUS_CODE = -1;

    protected static final String JSON_CONTENT_TYPE = "application/json";
    protected static final String JSON_ERROR_KEY = "error";

    protected int mStatusCode;
    protected String mErrorDetails;
    protected Exception mException;
    protected String mStatusMessage;

    Response() {
        mStatusCode = NULL_STATUS_CODE;
        mErrorDetails = null;
        mException = null;
        mStatusMessage = null;
    }

    /**
     * @param ex The exception that was thrown while making an HTTP request.
     */
    public static Response exceptionResponse(Exception ex) {
        Response response = new Response();
        response.mException = ex;
        return response;
    }

    /**
     * If the response is an HTTP Error (non 2xx), then the error details will parsed from the
     * JSON content in the response body.
     * A convenience method to parse the status and error details from the {@link HttpURLConnection}.
     * This will block until the response is returned.
     *
     * @param connection A call to connection.connect() should have already been made.
     * @return A new HTTP response
     */
    public static Response httpResponse(HttpURLConnection connection) {
        Response response = new Response();
        try {
            response.mStatusCode = connection.getResponseCode();
            response.mStatusMessage = connection.getResponseMessage();
            int length = connection.getContentLength();
            String type = connection.getContentType();
            if (length > 0 && type != null && type.startsWith(JSON_CONTENT_TYPE)) {
                response.setErrorDetails(connection.getErrorStream(), length);
            }
        } catch (Exception ex) {
            response.mException = ex;
        }

        return response;
    }

    /**
     * @return The error details or null if no details are available.
     */
    public String getErrorDetails() {
        return mErrorDetails;
    }

    /**
     * @return Throwable error
     */
    public Exception getException() {
        return mException;
    }

    /**
     * @return An HTTP Status code or {@link #NULL_STATUS_CODE} if not set.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * @return Returns the status message that accompanied an HTTP status code.
     */
    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * An HTTP error response has a valid HTTP status code in the range: [400, 600)
     *
     * @return True if the response is an HTTP error.
     * @see HttpURLConnection#HTTP_BAD_REQUEST
     */
    public boolean isError() {
        return mStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST && mStatusCode < 600;
    }

    /**
     * @return True if any exception is set.
     */
    public boolean isException() {
        return mException != null;
    }

    /**
     * An HTTP response is successful if the status code lies between the range: [200, 300)
     *
     * @return True if the HTTP response code is [200, 300).
     * @see HttpURLConnection#HTTP_OK
     */
    public boolean isSuccessful() {
        return mStatusCode >= HttpURLConnection.HTTP_OK && mStatusCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * Parses the JSON error details if present. If the error is present, the details
     * represent the error within the response. If no error was found, then the I/O stream
     * is written to the details as-is.
     *
     * @param io     The I/O stream of the error (see {@link HttpURLConnection#getErrorStream()})
     * @param length Content length in bytes.
     * @throws Exception May include any Throwable such as a JSONException, or IOException.
     */
    protected void setErrorDetails(InputStream io, int length) throws Exception {
        if (io != null) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(io));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            if (json.has(JSON_ERROR_KEY)) {
                mErrorDetails = json.getString(JSON_ERROR_KEY);
            } else {
                mErrorDetails = sb.toString();
            }
        }
    }
}
