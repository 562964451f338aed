/*
 * Client for a cloud service's JSON API over HttpURLConnection: each API call builds form fields
 * or a multipart entity, resolves a relative path against baseUri, and sends it through
 * executeWithRetries. That method adds Basic auth, the API and SDK version headers, an optional
 * proxy and an optional custom TLS trust store. RequestBody objects carry the payload, and their
 * flags decide whether text, multipart or nothing is written. Each reply is read into a Response
 * before the connection is closed, and callers turn unexpected status codes into CloudException.
 * setCredentials and setProxy must be called before the requests that need them, and only
 * getInstallLogs fills responseBody and serverDate.
 */
package app.selberix;

import android.util.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import app.selberix.model.ApkInfo;
import app.selberix.model.Description;
import app.selberix.model.InstallInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpAgent {
  /**
   * Sent in the X-CloudAV-SDK-Version header on every request.
   */
  private static final String VERSION = "1.3.3";
  /**
   * SimpleDateFormat is not thread-safe, so this one static instance is only used inside a block
   * synchronized on it; Locale.ENGLISH keeps day and month names parseable whatever the device
   * locale.
   */
  private static SimpleDateFormat dateFormat =
      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

  /**
   * Both timeouts are in milliseconds and are set anew on each attempt's connection.
   */
  public int connectTimeout = 3 * 1000;
  public int readTimeout = 5 * 1000;
  /**
   * Counts total attempts, not extra ones: with 2 a request is tried at most twice, and with 0 or
   * less the loop never runs and executeWithRetries returns null.
   */
  public int maxRetries = 2;

  /**
   * Decides what executeWithRetries sends: configure runs only when needsConnectionSetup is true,
   * a text body wins over multipart, and a body that is neither sends headers only.
   */
  interface RequestBody {
    void configure(HttpURLConnection connection);

    String getContent();

    boolean isTextBody();

    MultipartEntity getMultipartBody();

    boolean isMultipart();

    boolean needsConnectionSetup();
  }

  /**
   * Default body that writes nothing; because it is an inner class, each subclass must be built
   * with an HttpAgent instance through apiClient.super().
   */
  class EmptyRequestBody implements RequestBody {
    @Override
    public void configure(HttpURLConnection connection) {
    }

    @Override
    public String getContent() {
      return "";
    }

    @Override
    public boolean isTextBody() {
      return false;
    }

    @Override
    public MultipartEntity getMultipartBody() {
      return null;
    }

    @Override
    public boolean isMultipart() {
      return false;
    }

    @Override
    public boolean needsConnectionSetup() {
      return false;
    }
  }

  private String username;
  private String password;
  private URI baseUri;
  /**
   * Starts empty and is replaced only by getInstallLogs, so getResponseBody returns the raw
   * install log JSON from the last successful call.
   */
  private String responseBody = "";

  private String proxyHost;
  private int proxyPort;
  /**
   * Package-visible so ProxyAuthenticator can read them when the platform asks for proxy
   * credentials.
   */
  String proxyUser;
  String proxyPassword;

  private KeyStore trustStore;
  /**
   * Built lazily from trustStore on the first HTTPS request and then reused.
   */
  private SSLSocketFactory sslSocketFactory;
  /**
   * Null until getInstallLogs succeeds once.
   */
  private Date serverDate;

  HttpAgent(URI baseUri, KeyStore trustStore) {
    this.baseUri = baseUri;
    this.trustStore = trustStore;
  }

  /**
   * The three senders differ only in whether the Authorization header is added and whether a body
   * is passed.
   */
  private Response sendRequest(String method, URI uri) {
    return executeWithRetries(method, uri, true, null);
  }

  private Response sendRequestWithBody(String method, URI uri,
                                       RequestBody body) {
    return executeWithRetries(method, uri, true, body);
  }

  private Response sendUnauthenticatedRequest(String method, URI uri,
                                              RequestBody body) {
    return executeWithRetries(method, uri, false, body);
  }

  /**
   * Opens a fresh connection per attempt and retries only on IOException, timeouts included; any
   * other exception leaves at once. The reply is fully read into a Response inside the try,
   * because the finally block disconnects after every attempt, successful or not.
   */
  private Response executeWithRetries(String method, URI uri,
                                      boolean authenticate,
                                      RequestBody body) {
    IOException latestException = null;
    Response response = null;
    HttpURLConnection connection = null;

    for (int retry = 0; retry < maxRetries; ++retry) {
      try {
        // With a proxy host set, the connection goes through an HTTP proxy and may also carry a
        // Proxy-Authorization header built from proxyUser and proxyPassword passed through
        // StringDecoder.decodeString.
        if (usesProxy()) {
          Proxy proxy =
              new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                  proxyPort));

          connection =
              (HttpURLConnection) uri.toURL().openConnection(proxy);

          if (hasProxyCredentials()) {
            String auth =
                String.format("%s:%s", proxyUser, proxyPassword);
            connection
                .setRequestProperty("Proxy-Authorization", "Basic "
                    + StringDecoder.decodeString(auth.getBytes()));
          }
        } else {
          connection = (HttpURLConnection) uri.toURL().openConnection();
        }

        // Method, headers, timeouts and body setup all come before getOutputStream or connect,
        // since HttpURLConnection rejects header changes once the request has been sent.
        connection.setRequestMethod(method);
        if (authenticate)
          addAuthHeader(connection);

        // The cast holds because the check reads baseUri's scheme and every request URI is
        // resolved from baseUri.
        if (isHttpsWithTrust()) {
          HttpsURLConnection httpsConnection =
              (HttpsURLConnection) connection;
          SSLSocketFactory sslSocketFactory = getSslSocketFactory();
          httpsConnection.setSSLSocketFactory(sslSocketFactory);
        }

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        connection.setRequestProperty("X-CloudAV-API-Version",
            String.valueOf(1));
        connection.setRequestProperty("X-CloudAV-SDK-Version", VERSION);

        // configure gets the connection before any output is opened, so it can still set headers.
        if (body != null && body.needsConnectionSetup())
          body.configure(connection);

        // Without a body, the request still declares a form Content-Type but writes nothing.
        if (body == null)
          connection.setRequestProperty("Content-Type",
              "application/x-www-form-urlencoded");
        else {
          // getContent is written as UTF-8, and closing the writer also closes the connection's
          // output stream before connect and the status read.
          if (body.isTextBody()) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");

            BufferedWriter writer = null;
            try {
              writer =
                  new BufferedWriter(new OutputStreamWriter(
                      connection.getOutputStream(), "UTF-8"));
              writer.write(body.getContent());
              writer.flush();
            } finally {
              if (writer != null)
                writer.close();
            }
          } else if (body.isMultipart()) {
            // The entity's own Content-Type, including its multipart boundary, is copied so the
            // server can split the parts written below.
            MultipartEntity entity = body.getMultipartBody();

            connection.addRequestProperty(entity.getContentType()
                .getName(), entity.getContentType().getValue());
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            BufferedOutputStream output = null;
            try {
              output =
                  new BufferedOutputStream(
                      connection.getOutputStream());
              entity.writeTo(output);
              output.flush();
            } finally {
              if (output != null)
                output.close();
            }
          }
        }

        // connect does nothing if writing the body has already connected.
        connection.connect();
        response = new Response(connection);
        Log.v("CloudAPI", "response: " + response.statusLine);
        latestException = null;
        break;
      } catch (SocketTimeoutException e) {
        latestException = e;
        logRequestFailure(method, uri, retry, latestException);
      } catch (IOException e) {
        latestException = e;
        logRequestFailure(method, uri, retry, latestException);
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }

    // Set only when the last attempt failed, because a success clears it. It is rethrown
    // unchecked, so callers see an IOException that no throws clause declares.
    if (latestException != null)
      throw sneakyThrow(latestException);

    return response;
  }

  /**
   * Joins entries as key=value pairs with &, URL-encoding both sides as UTF-8, and null keys or
   * values become the text "null". Example: [("a","x&y"),("b",null)] gives "a=x%26y&b=null", and
   * an empty list gives an empty string. Returns null only if UTF-8 is reported unsupported.
   */
  String buildQueryString(List<Map.Entry<String, String>> items) {
    try {
      StringBuilder builder = new StringBuilder();

      for (Map.Entry<String, String> item : items) {
        String key, value;

        key = item.getKey() != null ? item.getKey() : "null";
        value = item.getValue() != null ? item.getValue() : "null";

        if (builder.length() > 0)
          builder.append("&");

        builder.append(URLEncoder.encode(key, "UTF-8"));
        builder.append("=");
        builder.append(URLEncoder.encode(value, "UTF-8"));
      }

      return builder.toString();
    } catch (UnsupportedEncodingException e) {
      Log.e("CloudAPI", Log.getStackTraceString(e));
    }

    return null;
  }

  /**
   * Sends the new installed flag as 1 or 0 with PUT to install_logs/<logId>.json; both 200 and 201
   * count as success.
   */
  private void updateInstallLog(int logId, boolean installed) throws CloudException {

    Log.d("CloudAPI", "enter updateInstallLog()");

    List<AbstractMap.Entry<String, String>> items =
        new ArrayList<AbstractMap.Entry<String, String>>();

    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "install_log[installed]", String.valueOf(installed ? 1 : 0)));

    InstallLogUpdateBody body = new InstallLogUpdateBody(this, items);

    Response response =
        sendRequestWithBody("PUT",
            baseUri.resolve(String.format("./install_logs/%d.json", logId)),
            body);

    int responseCode = response.responseCode;

    if (responseCode != HttpURLConnection.HTTP_CREATED
        && responseCode != HttpURLConnection.HTTP_OK)
      throw new CloudException(responseCode, response.statusLine);

  }

  /**
   * Logs the method and path at verbose level and the attempt index, exception class and message
   * as a warning; getPath leaves any query string out.
   */
  private void logRequestFailure(String method, URI uri, int retry,
                                 Throwable latestException) {
    Log.v("CloudAPI",
        String.format(Locale.getDefault(), "request: %s %s", method,
            uri.getPath()));
    Log.w("CloudAPI",
        String
            .format("[%d] http request failed: [%s] %s", retry,
                latestException.getClass().toString(),
                latestException.getMessage()));
  }

  /**
   * POSTs apk_id and the installed flag as 1 or 0; only 201 Created counts as success, so a 200
   * reply still throws CloudException.
   */
  private void createInstallLog(String apkId, boolean installed) throws CloudException {

    Log.d("CloudAPI", "enter createInstallLog()");

    List<AbstractMap.Entry<String, String>> items =
        new ArrayList<AbstractMap.Entry<String, String>>();

    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "install_log[apk_id]", apkId));

    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "install_log[installed]", String.valueOf(installed ? 1 : 0)));

    InstallLogCreateBody body = new InstallLogCreateBody(this, items);

    Response response =
        sendRequestWithBody("POST",
            baseUri.resolve("./install_logs.json"), body);

    int responseCode = response.responseCode;

    if (responseCode != HttpURLConnection.HTTP_CREATED)
      throw new CloudException(responseCode, response.statusLine);

  }

  /**
   * Builds a Basic Authorization value from username:password passed through
   * StringDecoder.decodeString; before setCredentials is called both parts are null and the text
   * is "null:null".
   */
  private void addAuthHeader(HttpURLConnection connection) {
    connection.setRequestProperty("Authorization",
        "Basic "
            + StringDecoder.decodeString((username + ":" + password)
                .getBytes()));
  }

  /**
   * Parses a JSON array of install log objects into InstallInfo entries; empty content gives an
   * empty list, and a JSON error is logged and keeps the entries parsed before it.
   */
  public static ScanResultList parseInstallLogs(String content) {
    ScanResultList ret = new ScanResultList();

    try {
      if (content.length() > 0) {
        JSONArray array = new JSONArray(content);

        for (int i = 0; i < array.length(); ++i) {
          JSONObject obj = array.getJSONObject(i);
          ret.add(new InstallInfo(obj));
        }
      }
    } catch (JSONException e) {
      Log.e("CloudAPI", Log.getStackTraceString(e));
    }

    return ret;
  }

  /**
   * GETs the install log search with apkId inserted into the query as is and returns the body as a
   * JSON object; any status other than 200 throws CloudException.
   */
  private JSONObject findInstallLog(String apkId) throws CloudException, JSONException {
    Log.d("CloudAPI", "enter findInstalllog()");
    Response response =
        sendRequest("GET", baseUri.resolve(String.format(
            "./install_logs/search.json?apk_id=%s", apkId)));

    int responseCode = response.responseCode;
    if (responseCode != HttpURLConnection.HTTP_OK)
      throw new CloudException(responseCode, response.statusLine);

    return new JSONObject(response.body);
  }

  /**
   * An empty host counts as no proxy.
   */
  private boolean usesProxy() {
    return proxyHost != null && proxyHost.length() > 0;
  }

  private boolean hasProxyCredentials() {
    return proxyUser != null && proxyPassword != null;
  }

  /**
   * Needs a trust store as well as an https base URI; without one the connection keeps its default
   * socket factory.
   */
  private boolean isHttpsWithTrust() {
    return baseUri != null
        && baseUri.getScheme().equalsIgnoreCase("https")
        && trustStore != null;
  }

  /**
   * Trust managers come from trustStore alone, so the certificates in it replace the system set
   * for these connections. Any setup failure becomes an AssertionError, which executeWithRetries
   * does not catch.
   */
  private SSLSocketFactory getSslSocketFactory() {
    if (sslSocketFactory != null)
      return sslSocketFactory;

    try {
      TrustManagerFactory tmf =
          TrustManagerFactory
              .getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);

      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, tmf.getTrustManagers(), new SecureRandom());

      sslSocketFactory = ctx.getSocketFactory();
    } catch (Exception e) {
      Log.e("CloudAPI", Log.getStackTraceString(e));
      throw new AssertionError(e);
    }

    return sslSocketFactory;
  }

  /**
   * With a base path ending in /api/v1/ this resolves to /api/v1/apks/<apkId>.json, but a base
   * ending in /api/v1 without the slash gives /api/apks/<apkId>.json. Returns null for 404 and
   * also when a 200 body is not valid JSON; any other status throws CloudException.
   */
  ApkInfo getApkData(String apkId) throws CloudException {

    Log.d("CloudAPI", "enter getApkData()");

    Response response =
        sendRequest("GET",
            baseUri.resolve(String.format("./apks/%s.json", apkId)));

    ApkInfo info = null;
    int responseCode = response.responseCode;

    if (responseCode == HttpURLConnection.HTTP_OK) {
      try {
        JSONObject obj = new JSONObject(response.body);
        info = new ApkInfo(obj);
      } catch (JSONException e) {
        Log.e("CloudAPI", Log.getStackTraceString(e));
      }
    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
      info = null;
    } else {
      throw new CloudException(responseCode, response.statusLine);
    }

    return info;
  }

  /**
   * On 200 it stores the raw body and the server's Date header for getResponseBody and
   * getServerDate before parsing the logs; other statuses throw CloudException.
   */
  ScanResultList getInstallLogs(ClientInfo deviceInfo)
      throws CloudException {
    Log.d("CloudAPI", "enter getInstallLog()");

    RequestBody body = new HeaderInjector(this, deviceInfo);
    Response response =
        sendRequestWithBody("GET",
            baseUri.resolve("./install_logs.json"), body);

    int responseCode = response.responseCode;
    if (responseCode != HttpURLConnection.HTTP_OK)
      throw new CloudException(responseCode, response.statusLine);

    responseBody = response.body;

    // A missing or unparseable Date header falls back to the device clock, so serverDate is set
    // after every successful call.
    try {
      synchronized (dateFormat) {
        serverDate = dateFormat.parse(response.dateHeader);
      }
    } catch (Exception e) {
      Log.w("CloudAPI",
          "failed to parse date string: " + e.getMessage());
      serverDate = Calendar.getInstance().getTime();
    }

    return parseInstallLogs(responseBody);
  }

  String getResponseBody() {
    return responseBody;
  }

  /**
   * Authenticator.setDefault is process-wide, so installing or clearing it here affects every
   * HttpURLConnection in the app, not only this client.
   */
  void setProxy(String host, int port, String user, String password) {
    proxyHost = host;
    proxyPort = port;
    proxyUser = user;
    proxyPassword = password;

    if (user != null && password != null)
      Authenticator.setDefault(new ProxyAuthenticator(this));
    else
      Authenticator.setDefault(null);

  }

  void setCredentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * Sends only metadata as multipart parts: name, type, the hash from DigestUtil.hashBytes, a
   * fixed hash type and the byte count; dnaData itself is not added as a part. A null hash throws
   * AuthException before any request, and only 201 counts as success.
   */
  void uploadDnaData(String apkId, String dnaName, int dnaType,
                     byte[] dnaData) throws AuthException, CloudException {
    Log.d("CloudAPI", "enter uploadDNAData()");

    String hash = DigestUtil.hashBytes(dnaData);
    if (hash == null || hash == "")
      throw new AuthException("digest is not found.");

    MultipartEntity entity = new MultipartEntity();

    try {
      Log.d("CloudAPI", String.format("data name: %s", dnaName));
      Log.d("CloudAPI",
          String.format("data size: %d bytes", dnaData.length));

      entity.addPart("dna[name]", new StringBody(dnaName));
      entity.addPart(
          "dna[dna_type_id]",
          new StringBody(String.valueOf(dnaType)));
      entity.addPart("dna[datahash]", new StringBody(hash));
      entity.addPart("dna[hash_type_id]", new StringBody(String
          .valueOf(1)));
      entity.addPart("dna[size]", new StringBody(String
          .valueOf(dnaData.length)));

    } catch (UnsupportedEncodingException e) {
      throw new AuthException(e.getMessage());
    }

    RequestBody body = new DnaUploadBody(this, entity);

    Response response =
        sendRequestWithBody("POST",
            baseUri.resolve(String.format("./apks/%s/dnas.json", apkId)),
            body);

    int responseCode = response.responseCode;
    if (responseCode != HttpURLConnection.HTTP_CREATED)
      throw new CloudException(responseCode, response.statusLine);

  }

  /**
   * Customer_key is sent only when token is not null, the password goes out twice as password and
   * confirmation, and checksum is the decimal text of SdkChecksum.computeCrc(deviceId, password);
   * only 201 counts as success.
   */
  void registerAccount(String token, String deviceId, String password,
                       ClientInfo deviceInfo) throws CloudException,
      IOException {
    Log.d("CloudAPI", "enter registerAccount()");

    List<AbstractMap.Entry<String, String>> items =
        new ArrayList<AbstractMap.Entry<String, String>>();
    if (token != null) {
      items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
          "customer_key", token));
    }
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[device_id]", deviceId));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[password]", password));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[password_confirmation]", password));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "checksum", Long.toString(
            SdkChecksum.computeCrc(deviceId, password))));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[package_name]", deviceInfo.getPackageName()));

    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[version_code]",
        Integer.toString(deviceInfo.getVersionCode())));

    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[version_name]", deviceInfo.getVersionName()));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "device[android_version]", deviceInfo.getOsRelease()));

    RequestBody requestBody = new DeviceRegistrationBody(this, items);
    Response response =
        sendUnauthenticatedRequest("POST",
            baseUri.resolve("./devices.json"), requestBody);

    int responseCode = response.responseCode;
    if (responseCode != HttpURLConnection.HTTP_CREATED)
      throw new CloudException(responseCode, response.statusLine);

  }

  /**
   * filePath is sent twice, as apk[path] and apk_path, and any null argument goes out as the text
   * "null" through buildQueryString; 200 or 201 count as success.
   */
  void uploadApkInfo(String filePath, String packageName, String label,
                     String versionCode, String versionName, String apkHash)
      throws CloudException {
    Log.d("CloudAPI", "enter uploadApkInfo()");

    List<AbstractMap.Entry<String, String>> items =
        new ArrayList<AbstractMap.Entry<String, String>>();
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk[apkhash]", apkHash));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk[package]", packageName));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk[name]", label));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk[path]", filePath));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk[version_code]", versionCode));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk[version_name]", versionName));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>(
        "apk_path", filePath));

    RequestBody body = new ApkInfoBody(this, items);
    Response response =
        sendRequestWithBody("POST",
            baseUri.resolve("./apks.json"), body);

    int responseCode = response.responseCode;
    if (responseCode != HttpURLConnection.HTTP_CREATED
        && responseCode != HttpURLConnection.HTTP_OK) {
      throw new CloudException(responseCode, response.statusLine);
    }

  }

  /**
   * Keeps the server's install log in step with installed: with logList the entry is looked up
   * locally, otherwise findInstallLog asks the server. Example: a log stored with installed true
   * and a call with false sends one PUT, equal values send nothing, and no log sends a POST.
   */
  void uploadInstallLog(String apkId, boolean installed,
                        HashMap<String, InstallInfo> logList)
      throws CloudException {
    Log.d("CloudAPI", "enter uploadInstallLog()");

    boolean hasLog = false;
    int logId = -1;
    boolean installedRemote = false;

    if (logList == null) {
      try {
        JSONObject json = findInstallLog(apkId);
        if (json == null) {
          hasLog = false;
        } else {
          // a found log counts as existing even if its fields fail to parse
          hasLog = true;
          logId = json.getInt("id");
          installedRemote = json.getBoolean("installed");
        }
      } catch (Exception e) {
        // Any lookup failure, including a CloudException for a non-200 status, is logged and
        // swallowed; if it happens before the log is found, hasLog stays false and a new log is
        // created.
        Log.e("CloudAPI",
            "failed to create entity body: " + e.getMessage());
      }
    } else {
      if (logList.containsKey(apkId)) {
        InstallInfo info = logList.get(apkId);
        logId = info.id;
        installedRemote = info.installed;
        hasLog = true;
      } else {
        hasLog = false;
      }
    }

    if (hasLog) {
      if (installedRemote != installed)
        updateInstallLog(logId, installed);
    } else {
      createInstallLog(apkId, installed);
    }

  }

  /**
   * Name and lang are encoded through buildQueryString, so "Foo Bar" and "en" become
   * name=Foo+Bar&lang=en. A disabled description, a 404 or a body that is not valid JSON all give
   * null; other statuses throw CloudException.
   */
  Description getThreatDescription(String name, String lang)
      throws CloudException {
    Log.d("CloudAPI", "enter getThreatDescription()");

    Description description = null;
    List<AbstractMap.Entry<String, String>> items =
        new ArrayList<AbstractMap.Entry<String, String>>();
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>("name", name));
    items.add(new AbstractMap.SimpleImmutableEntry<String, String>("lang", lang));
    String query =
        String.format("./descriptions/search.json?%s", buildQueryString(items));
    Response response =
        sendRequest("GET", baseUri.resolve(query));

    int responseCode = response.responseCode;
    if (responseCode == HttpURLConnection.HTTP_OK) {
      try {
        JSONObject obj = new JSONObject(response.body);
        description = new Description(obj);
        if (description.disabled)
          description = null;
      } catch (JSONException e) {
        Log.e("CloudAPI", Log.getStackTraceString(e));
      }
    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
    } else {
      throw new CloudException(responseCode, response.statusLine);
    }

    return description;
  }

  Date getServerDate() {
    return serverDate;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so nothing is checked at runtime and the checked exception propagates as
    // is; T is inferred as RuntimeException at the call site, and the return type lets callers
    // write throw sneakyThrow(e).
    throw (T) thrown;
  }

  /**
   * Snapshot of one reply, read in the constructor while the connection is still open.
   */
  private class Response {
    public int responseCode;
    public String statusLine;
    public String body;
    public String dateHeader;

    Response(HttpURLConnection connection) throws IOException {
      InputStream input = null;
      try {
        responseCode = connection.getResponseCode();
        // statusLine keeps a trailing CRLF, for example "HTTP 404 Not Found\r\n", and is what
        // CloudException receives.
        statusLine =
            String.format(Locale.getDefault(), "HTTP %d %s\r\n",
                responseCode, connection.getResponseMessage());

        dateHeader = connection.getHeaderField("Date");

        // Status codes of 400 and up have their body on the error stream, while getInputStream
        // would throw. The error stream is null when there is no body.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
          input = connection.getErrorStream();
        else
          input = connection.getInputStream();

        body = (input != null) ? readBody(input) : null;
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException ignored) {
          }
        }
      }
    }

    /**
     * Reads line by line with the platform default charset and appends \n after every line, so a
     * body "a\r\nb" comes back as "a\nb\n".
     */
    private String readBody(InputStream input) throws IOException {
      StringBuilder builder = new StringBuilder();

      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(input));
        String line;
        while ((line = reader.readLine()) != null) {
          builder.append(line).append("\n");
        }

        return builder.toString();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException ignored) {
          }
        }
      }
    }
  }

}
