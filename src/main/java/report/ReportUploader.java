/*
 * Builds a form body from five crash fields, each URL-encoded in UTF-8, and POSTs it with 5-second
 * connect and read timeouts. It returns true only when the server answers with a 2xx code.
 */
package report;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a crash report, form-encoded, to the address held in the system property
 * "belnenex.report.url"; with no address set nothing is sent.
 */
public final class ReportUploader {
    private ReportUploader() {
    }

    public static boolean upload(String apkName, String versionCode, String packageName,
                                 String deviceMsg, String stackTrace) {
        String address = System.getProperty("belnenex.report.url");
        // Without the property nothing is attempted and the call returns false.
        if (address == null || address.isEmpty()) {
            return false;
        }
        try {
            String body = "apk_name=" + encode(apkName) + "&version_code=" + encode(versionCode)
                    + "&main_package=" + encode(packageName) + "&device_msg=" + encode(deviceMsg)
                    + "&stack_trace=" + encode(stackTrace);
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The stream is closed before getResponseCode(), which then completes the request and
            // reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String encode(String value) throws Exception {
        // A null field is sent as an empty value.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
