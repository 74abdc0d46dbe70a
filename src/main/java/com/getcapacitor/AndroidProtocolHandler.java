/*
 * Serves app content to a web view from assets, raw resources, plain files, content URIs and an
 * update folder under the app data directory, and keeps an "active domain" that URLs can be
 * rewritten to. Building the handler creates that folder and an AppUpdater, whose constructor
 * starts a background job right away. The job fetches a JSON manifest, probes candidate domains,
 * saves the first reachable one to domain.txt, and downloads each listed file into files/update.
 * isUpdateFileExist and openUpdateFile read what the job wrote, so they can see old or missing
 * files until it finishes. DnsSelector merges a static host table with system DNS for the job's
 * OkHttp client.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidProtocolHandler {
    private Context context;
    /**
     * The first entry is the fallback whenever no saved or manifest domain is usable. Both entries
     * are also appended last to every candidate list.
     */
    private static final List<String> DEFAULT_DOMAINS = Arrays.asList("https://reader.example", "https://reader-mirror.example");

    /**
     * Relative to the app data directory and used by ensureUpdateFileFolder and getUpdateFile.
     * AppUpdater writes to the literal "files/update/..." paths, so changing only this value would
     * split reads from writes.
     */
    private String autoPatchFilePath = "files/update";
    public AppUpdater appUpdater;

    public AndroidProtocolHandler(Context context) {
        this.context = context;
        // Creates the update directory before any lookup resolves a file inside it.
        ensureUpdateFileFolder();

        // The AppUpdater constructor launches the network job before it returns. This field is set
        // only afterwards, which is why getActiveDomain checks it for null.
        this.appUpdater = new AppUpdater(this, context);
    }

    public InputStream openAsset(String path) throws IOException {
        AssetManager assetManager = this.context.getAssets();
        // ACCESS_STREAMING opens the asset for sequential reading. The caller owns the stream and
        // must close it.
        return assetManager.open(path, AssetManager.ACCESS_STREAMING);
    }

    /**
     * Takes the second-to-last path segment as the resource type, and the last segment cut at its
     * first dot as the field name. For example, ".../raw/intro.txt" gives type "raw" and name
     * "intro". Returns null when the reflection lookup fails or the value is not TYPE_STRING. A
     * path with fewer than two segments throws IndexOutOfBoundsException, which is not caught
     * here.
     */
    public InputStream openResource(Uri url) {
        InputStream stream = null;
        List<String> segments = url.getPathSegments();

        String fileType = segments.get(segments.size() - 2);
        String fileName = segments.get(segments.size() - 1).split("\\.")[0];

        try {
            if (this.context.getApplicationContext() != null) {
                // Replaces the handler's context for all later calls, not just this lookup.
                this.context = this.context.getApplicationContext();
            }

            int id = getFieldId(this.context, fileType, fileName);

            // Only TYPE_STRING values are opened as raw streams. Any other type is logged and null
            // is returned.
            if (getValueType(this.context, id) == TypedValue.TYPE_STRING) {
                stream = this.context.getResources().openRawResource(id);
            } else {
                Logger.error("Asset not of type string: " + url);
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            Logger.error("Unable to open resource URL: " + url, e);
        }

        return stream;
    }

    /**
     * Attempt to get the identifier for a resource within the app
     */
    private static int getFieldId(Context context, String fileType, String fileName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // Loads the class named by joining the package name and fileType exactly as given, then
        // reads the int field by reflection. Passing null to getInt works only because the field
        // is expected to be static.
        Class<?> drawables = context.getClassLoader().loadClass(context.getPackageName() + "" + fileType);

        Field f = drawables.getField(fileName);
        return f.getInt(null);
    }

    public InputStream openFile(String url) throws IOException {
        // Removes the marker wherever it appears, not just at the start, and treats the rest as a
        // filesystem path. Throws FileNotFoundException when nothing is there.
        String path = url.replace("/_capacitor_file_", "");
        File file = new File(path);
        return new FileInputStream(file);
    }

    public InputStream openContentUrl(Uri url) throws IOException {
        int port = url.getPort();
        String baseUrl = url.getScheme() + "://" + url.getHost();

        // getPort returns -1 when the URL has no explicit port, so the port is left out of the
        // prefix.
        if (port != -1) {
            baseUrl = baseUrl + ":" + port;
        }
        String realContentUrl = url.toString().replace(baseUrl + "/_capacitor_content_", "content:/");

        InputStream stream = null;

        try {
            stream = this.context.getContentResolver().openInputStream(Uri.parse(realContentUrl));
        } catch (SecurityException ex) {
            Logger.error("Unable to open content URL: " + url, ex);
        }

        return stream;
    }

    private static int getValueType(Context context, int id) {
        TypedValue value = new TypedValue();
        // Passing true resolves references to their final value before the type is read.
        context.getResources().getValue(id, value, true);
        return value.type;
    }

    /**
     * The path is resolved relative to the data directory. The boolean result of delete is
     * dropped, so a missing file goes unnoticed.
     */
    private void deleteCacheFile(String path) {
        // Use your application's data directory as a path
        File file = new File(this.context.getApplicationInfo().dataDir, path);
        file.delete();
    }

    /**
     * Maps a request path to a path relative to the update folder. Null, empty, "/" and
     * "/_capacitor_file_" all yield "index.html". For example, "/_capacitor_file_/js/app.js"
     * becomes "/js/app.js" and then "js/app.js". Only one leading slash is removed.
     */
    private String normalizeUpdatePath(String requestPath) {
        if (requestPath == null || requestPath.isEmpty()) {
            return "index.html";
        }

        String path = requestPath.replace("/_capacitor_file_", "");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.equals("")) {
            return "index.html";
        }

        return path;
    }

    private File getUpdateFile(String requestPath) {
        String path = normalizeUpdatePath(requestPath);
        // Resolves the normalized path under dataDir/files/update.
        return new File(this.context.getApplicationInfo().dataDir + File.separator + autoPatchFilePath, path);
    }

    public Boolean isUpdateFileExist(String requestPath){
        File file = getUpdateFile(requestPath);
        // exists() is also true for a directory, so a directory path counts as present here.
        return file.exists();
    }

    /**
     * Throws FileNotFoundException when the file is absent. Callers should check isUpdateFileExist
     * first or handle that exception.
     */
    public InputStream openUpdateFile(String requestPath) throws IOException {
        File file = getUpdateFile(requestPath);
        return new FileInputStream(file);
    }

    private void ensureUpdateFileFolder() {
        File updateFolder = new File(this.context.getApplicationInfo().dataDir + File.separator + autoPatchFilePath);
        if (!updateFolder.exists()) {
            // The result of mkdirs is ignored, so a failure only shows up later when files under
            // this folder are opened.
            updateFolder.mkdirs();
        }
    }

    /**
     * Returns the first default only while appUpdater is still unset, for example during
     * construction. After that it delegates to the updater's cached value.
     */
    public String getActiveDomain() {
        if (this.appUpdater == null) {
            return DEFAULT_DOMAINS.get(0);
        }
        return this.appUpdater.getActiveDomain();
    }

    public String rewriteUrlToActiveDomain(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        try {
            String activeDomain = getActiveDomain();
            URL source = new URL(url);
            URL target = new URL(activeDomain);
            if (source.getHost().equalsIgnoreCase(target.getHost())) {
                return url;
            }
            // Keep path, query and fragment as given, swap scheme, host and port for the active domain
            String ref = source.getRef() == null ? "" : "#" + source.getRef();
            return new URI(target.getProtocol(), source.getUserInfo(), target.getHost(), target.getPort(),
                    null, null, null).toString() + source.getFile() + ref;
        } catch (Exception e) {
            Logger.error("Unable to rewrite URL to active domain: " + url, e);
            return url;
        }
    }


    /**
     * OkHttp resolver that puts static-table addresses first, then system DNS results. It returns
     * only IPv4 addresses that are not the wildcard. If neither source yields one, it returns an
     * empty list instead of throwing.
     */
    static class DnsSelector implements Dns {
        /**
         * Shared by every instance and filled once in the static initializer below.
         */
        static Map<String, List<InetAddress>> staticResolver = new HashMap<>();

        static {
            ArrayList<InetAddress> addrs = new ArrayList<>();
            // An UnknownHostException while building the table is swallowed, leaving the list with
            // whatever was added before it.
            try {
                InetAddress addr = Inet4Address.getByAddress(new byte[]{});
                addrs.add(addr);
                addr = Inet4Address.getByAddress(new byte[]{});
                addrs.add(addr);
            } catch (UnknownHostException e) {
            }
            // Keyed by bare hostname without a scheme, since lookup receives only the host.
            staticResolver.put("reader.example", addrs);
        }

        static List<InetAddress> resolveStaticIp(String hostname) {
            if (staticResolver.containsKey(hostname)) {
                return staticResolver.get(hostname);
            }
            return new ArrayList<>();
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // Copies the static list so that addAll below never mutates the shared table entry.
            List<InetAddress> staticIPs = new ArrayList<>(resolveStaticIp(hostname));
            try {
                // A system DNS failure is ignored, so static entries still resolve when DNS is
                // unreachable.
                staticIPs.addAll(Dns.SYSTEM.lookup(hostname));
            } catch (UnknownHostException ignored) {
            }
            ArrayList<InetAddress> res = new ArrayList<>();
            for (InetAddress staticIP : staticIPs) {
                // Drops IPv6 addresses, and isAnyLocalAddress drops 0.0.0.0.
                if (staticIP instanceof Inet4Address) {
                    if (!staticIP.isAnyLocalAddress()) {
                        res.add(staticIP);
                    }
                }
            }
            return res;
        }
    }

    /**
     * Inner class that owns the background update job and the cached active domain. The job runs
     * initClient, getUpdateInfo, tryUpdateDomain and then tryUpdateResource, in that order. The
     * client must exist before probing. The manifest feeds the domain candidates. The chosen
     * domain must be set before files are fetched from it.
     */
    public class AppUpdater {
        public AndroidProtocolHandler androidProtocolHandler;
        private Context context;
        public String githubResourceUrl;
        OkHttpClient client;
        /**
         * Stays null until the manifest has been fetched, and is reset to null when the fetch or
         * parse fails.
         */
        private JSONObject updateInfo;

        /**
         * Cache for getActiveDomain. Its getter and setter are synchronized because the background
         * job writes it while other threads read it.
         */
        private String currentDomain;

        public AppUpdater(AndroidProtocolHandler androidProtocolHandler, Context context) {
            this.androidProtocolHandler = androidProtocolHandler;
            this.context = context;
            this.githubResourceUrl = "https://raw.githubusercontent.com/example-reader/example-reader.github.io/main/update.json";
            this.currentDomain = null;

            startUpdateJob();
        }

        /**
         * Resolves fileName against the data directory and creates every intermediate folder as a
         * side effect. For example, "files/update/js/app.js" creates dataDir/files/update/js and
         * returns a File for "app.js" inside it. The "//" replace collapses doubled separators
         * caused by empty segments, such as a leading slash.
         */
        public File getLocalFile(String fileName) {
            String path = this.context.getApplicationInfo().dataDir;
            if (fileName.contains("/")) {
                String[] parts = fileName.split("/");
                for (int i = 0; i < parts.length - 1; i++) {
                    path = path + File.separator + parts[i];
                }
                path = path.replace("//", "/");
                File folder = new File(path);
                if(!folder.exists()) {
                    folder.mkdirs();
                }
                fileName = parts[parts.length - 1];
            }
            // Use your application's data directory as a path
            return new File(path, fileName);
        }

        /**
         * Unlike getLocalFile, this only builds the path string and creates no folders.
         */
        public String getLocalFileDir(String filePath) {
            // return local path for file
            String dir = this.context.getApplicationInfo().dataDir;
            return dir + File.separator + filePath;
        }

        /**
         * Returns the domain saved in domain.txt, or the first default when the file is missing,
         * empty or unreadable. readFromFile prefixes every line with a newline, so the value is
         * trimmed before it is sanitized.
         */
        public String tryGetAppDomain() {
            String domain = DEFAULT_DOMAINS.get(0);

            File f = this.getLocalFile("domain.txt");
            if (f.exists()) {
                try {
                    domain = this.readFromFile("domain.txt");
                    if (domain != null && domain.length() > 0) {
                        domain = sanitizeDomain(domain.trim());
                    } else {
                        domain = DEFAULT_DOMAINS.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.error("APPDOMAIN: File not found: " + f.getAbsolutePath(), new Exception());
            }

            Logger.error("APPDOMAIN: Using domain: " + domain, new Exception());
            return domain;
        }

        private String sanitizeDomain(String domain) {
            if (domain == null || domain.trim().isEmpty()) {
                return DEFAULT_DOMAINS.get(0);
            }
            String sanitized = domain.trim();
            if (!sanitized.startsWith("http://") && !sanitized.startsWith("https://")) {
                sanitized = "https://" + sanitized;
            }
            if (sanitized.endsWith("/")) {
                sanitized = sanitized.substring(0, sanitized.length() - 1);
            }
            return sanitized;
        }

        /**
         * Builds the probe order: the saved domain, the manifest "domain", each manifest "domains"
         * entry, then the defaults. Duplicates are removed, keeping the first occurrence. The two
         * manifest fields fail independently, and a bad entry partway through "domains" keeps the
         * entries added before it. The list is never empty, because the defaults are always
         * appended.
         */
        private List<String> getCandidateDomains() {
            ArrayList<String> domains = new ArrayList<>();
            domains.add(tryGetAppDomain());
            if (updateInfo != null) {
                try {
                    if (updateInfo.has("domain")) {
                        domains.add(sanitizeDomain(updateInfo.getString("domain")));
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (updateInfo.has("domains")) {
                        JSONArray arr = updateInfo.getJSONArray("domains");
                        for (int i = 0; i < arr.length(); i++) {
                            domains.add(sanitizeDomain(arr.getString(i)));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            domains.addAll(DEFAULT_DOMAINS);
            ArrayList<String> unique = new ArrayList<>();
            for (String d : domains) {
                if (d == null || d.isEmpty()) {
                    continue;
                }
                if (!unique.contains(d)) {
                    unique.add(d);
                }
            }
            return unique;
        }

        /**
         * Returns the cached domain. On the first call, it reads domain.txt through
         * tryGetAppDomain.
         */
        public synchronized String getActiveDomain() {
            if (this.currentDomain != null && !this.currentDomain.isEmpty()) {
                return this.currentDomain;
            }
            this.currentDomain = sanitizeDomain(tryGetAppDomain());
            return this.currentDomain;
        }

        private synchronized void setActiveDomain(String domain) {
            this.currentDomain = sanitizeDomain(domain);
        }

        /**
         * Returns "" on any read failure. Every line is prefixed with "\n", so the content "a",
         * "b" reads back as "\na\nb". getLocalFile also creates missing parent folders first.
         */
        private String readFromFile(String fileName) {
            String ret = "";
            try (InputStream inputStream = new FileInputStream(this.getLocalFile(fileName))) {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append("\n").append(receiveString);
                    }
                    ret = stringBuilder.toString();
                }
            } catch (FileNotFoundException e) {
                Logger.error("File not found: " + e.toString(), e);
            } catch (IOException e) {
                Logger.error("Can not read file: " + e.toString(), e);
            }

            return ret;
        }

        /**
         * Overwrites the whole file using the platform default charset. Failures are only logged,
         * so the caller cannot tell whether the write happened.
         */
        private void writeToFile(String fileName, String data) {
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                        new FileOutputStream(this.getLocalFile(fileName)))) {
                outputStreamWriter.write(data);
            } catch (IOException e) {
                Logger.error("File write failed: " + e.toString(), e);
            }
        }


        /**
         * Runs once per AppUpdater on AsyncTask's shared executor. An exception escaping any step
         * skips the steps after it.
         */
        private void startUpdateJob() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    initClient();

                    try {
                        getUpdateInfo();
                        tryUpdateDomain();
                        Logger.debug("TryUpdateResource");
                        tryUpdateResource();
                    } catch (Exception e) {
                        Logger.error("Unable to check update", e);
                    }

                }
            });
        }


        /**
         * Decodes UTF-8 in chunks of 1024 chars until end of stream. It returns "" on error, which
         * then fails JSON parsing in getUpdateInfo and leaves updateInfo null.
         */
        private String readStreamChunked(InputStream stream) {
            try {
                char[] buffer = new char[1024];
                StringBuilder out = new StringBuilder();
                Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8);
                for (int rsz; (rsz = in.read(buffer, 0, buffer.length)) >= 0; ) {
                    out.append(buffer, 0, rsz);
                }
                return out.toString();
            } catch (Exception e) {
                Logger.error("Unable to read stream", e);
                return "";
            }
        }

        /**
         * Same loop as readStreamChunked, but it compares the decoded character count with
         * maxReadSize. For example, 10 chars read against 12 expected logs "Content-length
         * mismatch" and returns "".
         */
        private String readStream(InputStream stream, int maxReadSize) {
            try {
                char[] buffer = new char[1024];
                StringBuilder out = new StringBuilder();
                Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8);
                for (int rsz; (rsz = in.read(buffer, 0, buffer.length)) >= 0;) {
                    out.append(buffer, 0, rsz);
                }
                String ret = out.toString();
                if(ret.length() != maxReadSize) {
                    throw new Exception("Content-length mismatch");
                }
                return ret;
            } catch (Exception e) {
                Logger.error("Unable to read stream", e);
                return "";
            }
        }

        public void printHeaders(HttpURLConnection conn) {
            // The map from getHeaderFields includes the status line under a null key, which is
            // printed as "null".
            Map<String, List<String>> headers = conn.getHeaderFields();

            // Print each header and its values
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String headerName = entry.getKey();
                List<String> headerValues = entry.getValue();
                System.out.println("stvmobilereader header " + headerName + ": "
                        + String.join(", ", headerValues));
            }
        }

        /**
         * Fetches the manifest with HttpURLConnection, not the OkHttp client, so DnsSelector is
         * not used for this request. Any failure, including a body that is not JSON, leaves
         * updateInfo null. Domain candidates are then only the saved domain and the defaults.
         */
        private void getUpdateInfo() {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(githubResourceUrl).openConnection();
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String data = readStreamChunked(in);
                    updateInfo = new JSONObject(data);
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Logger.error("Unable to fetch update info", e);
                updateInfo = null;
            }
        }

        /**
         * Reads the "files" array as strings. A missing array or a non-string entry raises
         * JSONException, which is printed, and the names collected so far are returned.
         */
        private List<String> getUpdateFiles() {
            // parse updateInfo.files, which is a string list
            List<String> files = new ArrayList<String>();
            try {
                JSONArray fileList = updateInfo.getJSONArray("files");
                for (int i = 0; i < fileList.length(); i++) {
                    files.add(fileList.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return files;
        }

        /**
         * Makes a blocking GET through the OkHttp client and counts any status from 200 to 399 as
         * alive. An IOException, such as a timeout or DNS failure, counts as not alive.
         */
        public boolean isDomainAlive(String url) {
            // Check if domain server is reachable by requesting url
            // Try using OkHttpClient

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                return code >= 200 && code < 400;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Probes the candidates one at a time, so an unreachable domain delays the ones after it
         * by the client's timeouts.
         */
        private String getUpdateDomain() {
            List<String> domains = getCandidateDomains();
            for (String domain : domains) {
                if (isDomainAlive(domain + "")) {
                    return domain;
                }
            }
            // None answers, e.g. offline: keep the saved domain, the first candidate
            return domains.get(0);
        }

        /**
         * Picks a domain, caches it, then persists it to domain.txt. Setting the cache first means
         * tryUpdateResource, which runs next, downloads from the domain just chosen.
         */
        private void tryUpdateDomain() {
            // check if file exists, if not, create
            File f = this.getLocalFile("domain.txt");
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String domain = getUpdateDomain();
            setActiveDomain(domain);
            this.writeToFile("domain.txt", domain);
            Logger.error("APPDOMAIN: Wrote " + domain + "" + f.getAbsolutePath(), new Exception());
        }

        /**
         * Builds a string of length chars drawn from 62 letters and digits with java.util.Random.
         * The download methods append it to each URL so that every request URL is different.
         */
        public String randomString(int length) {
            String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            StringBuilder sb = new StringBuilder(length);
            Random rnd = new Random();
            for (int i = 0; i < length; i++)
                sb.append(chars.charAt(rnd.nextInt(chars.length())));
            return sb.toString();
        }

        /**
         * Returns true on the first listed extension that fileName ends with.
         */
        private Boolean isFontFile(String fileName) {
            String[] extensions = { "", "", "", "" };
            for (String extension : extensions) {
                if (fileName.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Uses substring matching, so a name like "css/bootstrap.min.css" matches through
         * "bootstrap".
         */
        private Boolean isStaticFile(String fileName) {
            String[] staticFiles = { "", "bootstrap", "materialize", "hanviet.js", "all.min.css" };
            for (String staticFile : staticFiles) {
                if (fileName.contains(staticFile)) {
                    return true;
                }
            }
            return false;
        }





        /**
         * For each manifest entry, files matched by isFontFile or isStaticFile are fetched as
         * bytes only when the local copy is missing or more than a day old. All other entries are
         * fetched as text on every run and written only when the body is non-empty. For example, a
         * file last modified 25 hours ago gives diff 90,000,000 ms, above oneDay's 86,400,000, so
         * it is downloaded again.
         */
        private void tryUpdateResource() {
            // foreach filename: try downloading file at domain/filename, write to local
            // path
            String domain = getActiveDomain();
            Logger.debug("TryUpdateResource domain:" + domain);
            ensureDir(getLocalFileDir("files/update/asset"));
            List<String> files = getUpdateFiles();
            for (String file : files) {
                String url = domain + "/" + file;
                if (isFontFile(file)) {
                    // getLocalFile also creates the entry's parent folders, and downloadFileBinary
                    // relies on them because it creates none.
                    File f = this.getLocalFile("files/update/" + file);
                    if (f.exists()) {
                        // lastModifiedDate, if duration: 1 day => redownload
                        long lastModified = f.lastModified();
                        long now = System.currentTimeMillis();
                        long diff = now - lastModified;
                        long oneDay = 1000 * 60 * 60 * 24;
                        if (diff > oneDay) {
                            downloadFileBinary(url, "files/update/" + file);
                        }
                    } else {
                        // create webfonts, fonts folder
                        ensureDir(getLocalFileDir("files/update/webfonts"));
                        ensureDir(getLocalFileDir("files/update/fonts"));
                        downloadFileBinary(url, "files/update/" + file);
                        Logger.info("mobilereader APPDOMAIN: Downloaded " + file);
                    }

                } else if (isStaticFile(file)) {
                    File f = this.getLocalFile("files/update/" + file);
                    if (f.exists()) {
                        // lastModifiedDate, if duration: 1 day => redownload
                        long lastModified = f.lastModified();
                        long now = System.currentTimeMillis();
                        long diff = now - lastModified;
                        long oneDay = 1000 * 60 * 60 * 24;
                        if (diff > oneDay) {
                            downloadFileBinary(url, "files/update/" + file);
                        }
                    } else {
                        downloadFileBinary(url, "files/update/" + file);
                        Logger.info("mobilereader APPDOMAIN: Downloaded " + file);
                    }

                } else {
                    Logger.debug("TryUpdateResource downloading: " + url);
                    String data = downloadFile(url);
                    if (data != null && !data.isEmpty()) {
                        if (file.contains("")) {
                            file = "index.html";
                        }
                        String filePath = "files/update/" + file;
                        getLocalFileDir(filePath);
                        // writeToFile creates parent folders through getLocalFile and overwrites
                        // any earlier copy.
                        this.writeToFile("files/update/" + file, data);
                        Logger.info("mobilereader APPDOMAIN: Downloaded " + url);
                    } else {
                        Logger.info("mobilereader APPDOMAIN: Failed to download " + url);
                    }

                }

            }
        }

        private void ensureDir(String dir) {
            File f = new File(dir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }

        /**
         * Sets the protocol list to QUIC then HTTP/1.1; OkHttp's builder requires HTTP/1.1 in such
         * a list. DnsSelector handles host lookups. Only isDomainAlive and downloadFile use this
         * client.
         */
        private void initClient() {
            ArrayList<Protocol> protocols = new ArrayList<Protocol>();
            protocols.add(Protocol.QUIC);
            protocols.add(Protocol.HTTP_1_1);
            client = new OkHttpClient.Builder()
                    .protocols(protocols)
                    .dns(new DnsSelector())
                    .build();

        }

        /**
         * Appends randomString(10) to the URL before the request. Returns the body text on a
         * successful status, and null on any other status or on an IOException.
         */
        private String downloadFile(String url) {
            //Assumes that the file is a text file
            url = url + "" + randomString(10);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String data = response.body().string();

                    Log.d("AppUpdater", "Downloaded JavaScript Length: " + data.length());
                    return data;
                } else {
                    Log.e("AppUpdater", "Request failed: " + response.code());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads the whole body into memory before opening the target file, so a failed read leaves
         * any earlier local copy untouched. A 4xx or 5xx status makes getInputStream throw an
         * IOException, which is printed and ends the call. FileOutputStream creates no folders, so
         * the parent directory must already exist.
         */
        private void downloadFileBinary(String url, String localPath) {
            String urlX = url + "" + randomString(10);
            try{
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlX).openConnection();
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    byte[] data = readStreamBinary(in);
                    if (data != null) {
                        try (FileOutputStream out = new FileOutputStream(getLocalFileDir(localPath))) {
                            out.write(data);
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null on any read error, and downloadFileBinary then skips the write.
         */
        private byte[] readStreamBinary(InputStream stream) {
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int rsz;
                while ((rsz = stream.read(buffer, 0, buffer.length)) >= 0) {
                    out.write(buffer, 0, rsz);
                }
                return out.toByteArray();
            } catch (Exception e) {
                Logger.error("Unable to read stream", e);
                return null;
            }
        }
    }
}
