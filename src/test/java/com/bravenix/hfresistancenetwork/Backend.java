package com.bravenix.hfresistancenetwork;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The running stand-in backend (stubs/backend), seen by its admin through the REST API with the master key. */
public final class Backend {
    static final String URL = "http://127.0.0.1:1337/parse/";

    private Backend() {
    }

    /** A new address each call, so tests never meet each other's users. */
    public static String uniqueEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "hfresistancenetwork");
        connection.setRequestProperty("X-Parse-Master-Key", "hfresistancenetwork-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
        if (status >= 400) {
            throw new IllegalStateException(method + " " + path + ": " + answer);
        }
        return answer;
    }

    public static JSONArray find(String className, JSONObject where) throws Exception {
        return call("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The user with that e-mail, or null. */
    public static JSONObject user(String email) throws Exception {
        JSONArray users = find("_User", new JSONObject().put("email", email));
        return users.length() == 0 ? null : users.getJSONObject(0);
    }

    /** Signs a user up as the app does; verified as the admin would mark it. Returns its objectId. */
    public static String createUser(String email, String password, String nickname, boolean verified)
            throws Exception {
        String id = call("POST", "users", new JSONObject().put("username", email).put("email", email)
                .put("password", password).put("nickname", nickname).put("firstname", "Test")
                .put("lastname", "User")).getString("objectId");
        if (verified) {
            verify(email);
        }
        return id;
    }

    /** Marks the address verified with the master key, for users the tests make directly (others open the mailed link). */
    public static void verify(String email) throws Exception {
        call("PUT", "classes/_User/" + user(email).getString("objectId"), new JSONObject().put("emailVerified", true));
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** A date the given number of days from now. */
    public static JSONObject date(int days) throws Exception {
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date")
                .put("iso", iso.format(new java.util.Date(System.currentTimeMillis() + days * 86400000L)));
    }

    /** An award of that type, active since yesterday, with its English texts. Returns its objectId. */
    public static String createAward(String type, String name) throws Exception {
        String id = call("POST", "classes/HFTRAward", new JSONObject().put("type", type).put("dateActivated", date(-1)))
                .getString("objectId");
        call("POST", "classes/HFTRAwardLocalization", new JSONObject().put("associatedAward", pointer("HFTRAward", id))
                .put("language", "en").put("name", name).put("description", "About " + name)
                .put("messageNotification", "You earned " + name));
        return id;
    }

    /** The objectId of the seeded award with that English name. */
    public static String awardNamed(String name) throws Exception {
        return find("HFTRAwardLocalization", new JSONObject().put("name", name)).getJSONObject(0)
                .getJSONObject("associatedAward").getString("objectId");
    }

    /** An active geofence (type PointOfInterest or ConventionCenter) with its English message. Returns its objectId. */
    public static String createGeofence(double latitude, double longitude, int radius, String type, String awardId,
            String message) throws Exception {
        JSONObject fence = new JSONObject().put("type", type).put("geoRadius", radius).put("dateActivated", date(-1))
                .put("geoLocation", new JSONObject().put("__type", "GeoPoint").put("latitude", latitude)
                        .put("longitude", longitude));
        return localized("HFTRGeofence", fence, awardId, message);
    }

    /** A beacon of the geofence (major 7, String ids as the app reads them) with its English message. */
    public static String createBeacon(String geofenceId, String uuid, String minor, int radius, String awardId,
            String message) throws Exception {
        JSONObject beacon = new JSONObject().put("uuid", uuid).put("majorVersion", "7").put("minorVersion", minor)
                .put("radius", radius).put("associatedGeofence", pointer("HFTRGeofence", geofenceId));
        return localized("HFTRBeacon", beacon, awardId, message);
    }

    private static String localized(String className, JSONObject row, String awardId, String message) throws Exception {
        if (awardId != null) {
            row.put("associatedAward", pointer("HFTRAward", awardId));
        }
        String id = call("POST", "classes/" + className, row).getString("objectId");
        call("POST", "classes/" + className + "Localization", new JSONObject().put("language", "en")
                .put("associated" + className.substring(4), pointer(className, id)).put("messageNotification", message));
        return id;
    }

    /** How many awards the user has earned. */
    public static int earned(String userId) throws Exception {
        return find("HFTRUserEarnedAward", new JSONObject().put("associatedUser", pointer("_User", userId))).length();
    }

    /** How many times the user has earned the award. */
    public static int earned(String userId, String awardId) throws Exception {
        return find("HFTRUserEarnedAward", new JSONObject().put("associatedUser", pointer("_User", userId))
                .put("associatedAward", pointer("HFTRAward", awardId))).length();
    }

    /** Whether the server lets that user log in with that password. */
    public static boolean logInWorks(String email, String password) throws Exception {
        try {
            call("GET", "login?username=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8"), null);
            return true;
        } catch (IllegalStateException refused) {
            return false;
        }
    }

    /** The links to that page in the mails the mail stand-in wrote to that address. */
    public static List<String> links(final String email, String page) throws Exception {
        List<String> links = new ArrayList<>();
        Pattern pageLink = Pattern.compile("http\\S*/" + page + "\\S*");
        File[] mails = new File("stubs/parse-server/mail").listFiles((dir, name) -> name.endsWith("-" + email + ".txt"));
        for (File mail : mails == null ? new File[0] : mails) {
            Matcher link = pageLink.matcher(new String(Files.readAllBytes(mail.toPath()), "UTF-8"));
            while (link.find()) {
                links.add(link.group());
            }
        }
        return links;
    }

    /** Opens a mail's link as the reader's browser would. */
    public static void open(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException(link + ": " + connection.getResponseCode());
        }
    }
}
