/*
 * Models one server connection as scheme, host, port, path and "login:password" user info, and
 * converts it to and from URIs. The URI fragment carries id, name and an optional token. Three URI
 * forms are built: full with fragment, simple without credentials, and share with credentials and
 * a "serverurl"-prefixed scheme, which setScheme strips again on the way back in. Static
 * product-name aliases drive getServerKind, which setServerVersion uses to reject unrecognised
 * versions. Equality and hashing rest on toString, so only name, scheme, host, port, path and user
 * info count.
 */
package com.pelrafen.an.model;

import com.annimon.stream.Stream;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Server {

    public static final Long ID_UNKNOWN = -1L;

    /**
     * Prepended to http and https schemes by getShareUri and removed again by setScheme, so
     * "serverurlhttps" round-trips to "https".
     */
    private static final String schemePrefix = "serverurl";
    private static String URI_FRAGMENT_ID = "id";
    private static String URI_FRAGMENT_NAME = "name";
    private static String URI_FRAGMENT_TOKEN = "token";
    /**
     * Default aliases; getServerKind throws while either list is empty, and setServerNameAliases
     * replaces both.
     */
    private static List<String> serverNameIntellectAlias = Arrays.asList("Intellect");
    private static List<String> serverNameAxxonNextAlias = Arrays.asList("AxxonNext");

    private Long _id;
    private String name;
    private String scheme;
    private String host;
    private int port;
    private String path;
    private String userInfo;
    private boolean isActive;
    private String serverVersion; // e.g. "PelraFen/AxxonNext 3.6.3.213"
    private Long lastSeen;
    private Long failedToConnect;
    private String cloudAuthToken;

    /**
     * Creates server from URI
     *
     * @param uri
     * @return instance od Server
     */
    public static Server create(URI uri) {
        // Name is left null when the URI has no fragment, because setUri only fills the name
        // inside its fragment branch.
        Server result = new Server();
        result.setUri(uri);
        return result;
    }

    /**
     * Creates server from input arguments
     *
     * @param host
     * @param login    can be null or empty
     * @param password can be null or empty
     * @return instance od Server
     * @throws URISyntaxException
     */
    public static Server create(@NotNull String name, @NotNull String host, String login, String password) throws URISyntaxException {
        // The host must be non-empty before parsing; the exception reports the raw input.
        if (host == null || host.length() == 0)
            throw new URISyntaxException(host, "invalid host name");

        Server result = new Server();
        URI uri;
        if (host.startsWith("http://") || host.startsWith("https://") || host.startsWith(schemePrefix + "http"))
            uri = new URI(host);
        else
            uri = new URI("http://" + host);
        result.setScheme(uri.getScheme());
        result.setName(name.trim());
        result.setHost(uri.getHost());
        // An explicit port is kept; otherwise http gives 80 and https gives 443.
        result.setPort(getEffectivePort(result.getScheme(), uri.getPort()));
        result.setPath(getEffectivePath(uri));
        // Always stored as "login:password" with null parts as empty strings, so no credentials
        // give ":".
        result.setUserInfo((login == null ? "" : login) + ":" + (password == null ? "" : password));
        // java.net.URI returns a null host for authorities that are not valid host names, such as
        // "my_server" with an underscore, so this second check is needed.
        if (result.getHost() == null || result.getHost().length() == 0)
            throw new URISyntaxException(host, "invalid host name");
        return result;
    }

    /**
     * Set custom name aliases for server products
     *
     * @param axxonNext
     * @param intellect
     */
    public static void setServerNameAliases(String[] axxonNext, String[] intellect) {
        // Passing an empty array here makes every later getServerKind call throw.
        serverNameIntellectAlias = Arrays.asList(intellect);
        serverNameAxxonNextAlias = Arrays.asList(axxonNext);
    }

    /**
     * Converts properties to URI
     *
     * @return URI or null if can't create URL string
     */
    public URI getUri() {
        // The fragment carries id, name and token, but credentials are left out.
        String fragment = makeUriFragment();
        try {
            int port = getEffectivePort(getScheme()) == getPort() ? -1 : getPort();
            // The multi-argument URI constructor quotes illegal characters, so a name with spaces
            // is percent-encoded here and decoded again by getFragment in setUri.
            return new URI(getScheme(), null, getHost(), port, getPath(), null, fragment);
        } catch (URISyntaxException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts properties to URI without credentials and additional params.
     *
     * @return URI or null if can't create URL string
     */
    public URI getSimpleUri() {
        // Same address as getUri but without fragment or user info; used by
        // getColorGeneratorString.
        try {
            int port = getEffectivePort(getScheme()) == getPort() ? -1 : getPort();
            return new URI(getScheme(), null, getHost(), port, getPath(), null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Converts properties to URI for sharing: http schemes get the serverurl prefix, credentials are included.
     *
     * @return URI or null if can't create URL string
     */
    public URI getShareUri() {
        String fragment = makeUriFragment();
        try {
            // "http" becomes "serverurlhttp" and "https" becomes "serverurlhttps"; create(String…)
            // and setScheme accept these back.
            String scheme = getScheme().startsWith("http") ? getScheme().replace("http", schemePrefix + "http") : getScheme();
            int port = getEffectivePort(getScheme()) == getPort() ? -1 : getPort();
            // Unlike getUri, user info is included, so the shared link carries login and password.
            return new URI(scheme, getUserInfo(), getHost(), port, getPath(), null, fragment);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * @return sting of encoded information as Uri fragment
     */
    private String makeUriFragment() {
        // Produces "id=<id>&name=<name>" plus "&token=<token>" when a token exists, with "%", "&"
        // and "=" in the values escaped. _id is read directly, so an unset id prints "id=null",
        // which setUri's parseLong rejects, leaving the id unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append(URI_FRAGMENT_ID).append("=").append(_id);
        sb.append("&").append(URI_FRAGMENT_NAME).append("=").append(escapeFragmentValue(name));
        if (StringUtils.isNotEmpty(cloudAuthToken))
            sb.append("&").append(URI_FRAGMENT_TOKEN).append("=").append(escapeFragmentValue(cloudAuthToken));
        return sb.toString();
    }

    private static String escapeFragmentValue(String value) {
        return String.valueOf(value).replace("%", "%25").replace("&", "%26").replace("=", "%3D");
    }

    private static String unescapeFragmentValue(String value) {
        return value.replace("%3D", "=").replace("%26", "&").replace("%25", "%");
    }

    /**
     * Results always not null and not empty string
     *
     * @param uri
     * @return path string
     */
    public static String getEffectivePath(URI uri) {
        // Maps a null or empty path to "/", so the result is never empty.
        if (uri.getPath() == null || uri.getPath().isEmpty())
            return "/";
        else
            return uri.getPath();
    }

    /**
     * Computes effective port according to scheme
     *
     * @param uri - URI to consider
     * @return effective port number or -1 if port number is unknown
     */
    public static int getEffectivePort(URI uri) {
        return getEffectivePort(uri.getScheme(), uri.getPort());
    }

    /**
     * Computes effective port according to scheme
     *
     * @param scheme - scheme of URI to consider
     * @return effective port number or -1 if port number is unknown
     */
    public static int getEffectivePort(String scheme) {
        if ("http".equalsIgnoreCase(scheme))
            return 80;
        else if ("https".equalsIgnoreCase(scheme))
            return 443;
        else
            return -1;
    }

    /**
     * Computes effective port according to scheme if needed.
     *
     * @param scheme - scheme of URI to consider
     * @param port   - port number to consider
     * @return port number if it is specified, effective port number according to scheme if need or -1 if port number is unknown
     */
    public static int getEffectivePort(String scheme, int port) {
        // -1 is the URI convention for "no port given", so only then is the scheme default used.
        if (port != -1)
            return port;

        if ("http".equalsIgnoreCase(scheme))
            return 80;
        else if ("https".equalsIgnoreCase(scheme))
            return 443;
        else
            return -1;
    }


    /**
     * Unlike create(String…), the path is stored as the URI gives it and may be empty.
     */
    public void setUri(URI uri) {
        setScheme(uri.getScheme());
        setHost(uri.getHost());
        // Uses the already-stripped scheme field, so "serverurlhttps" with no port yields 443.
        setPort(getEffectivePort(scheme, uri.getPort()));
        setPath(uri.getPath());
        setUserInfo(uri.getUserInfo()); //user:pass
        String fragment = uri.getFragment();
        if (fragment != null) {
            //extracting OTHER data from uri.getFragment()
            String[] parts = fragment.split("&");
            Map<String, String> map = new HashMap<String, String>();
            for (String part : parts) {
                String[] subParts = part.split("=");
                if (subParts.length == 2)
                    map.put(subParts[0], unescapeFragmentValue(subParts[1]));
            }
            if (map.containsKey(URI_FRAGMENT_NAME))
                setName(map.get(URI_FRAGMENT_NAME));
            else {
                // A fragment without a name still yields the fallback "Server".
                setName("Server");
            }

            // An id that does not parse is ignored and the previous id is kept.
            if (map.containsKey(URI_FRAGMENT_ID))
                try {
                    setId(Long.parseLong(map.get(URI_FRAGMENT_ID)));
                } catch (NumberFormatException e) {
                }
            if (map.containsKey(URI_FRAGMENT_TOKEN))
                try {
                    setCloudAuthToken(map.get(URI_FRAGMENT_TOKEN));
                } catch (NumberFormatException e) {
                }
        }
    }

    public
    @NotNull
    Long getId() {
        // Lazily replaces a null id with 0 and stores it, so after the first call the fragment
        // prints "id=0" instead of "id=null".
        if (_id == null) {
            _id = 0L;
        }
        return _id;
    }

    public void setId(Long _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return short server version for display , not more than 2 characters
     */
    public String getShortName() {
        // Uses the name, or "S" plus the id when the name is empty. One word gives its first two
        // characters ("Main" becomes "MA"); several words give the first letters of the first and
        // last words ("Front door cam" becomes "FC"); the result is upper-cased.
        String s;
        if (getName() != null && !getName().isEmpty())
            s = getName();
        else
            s = "S" + getId().longValue();
        String[] parts = s.trim().split(" ");
        if (parts.length == 1)
            s = s.length() > 1 ? s.substring(0, 2) : s;
        else if (parts.length >= 2)
            s = parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1);
        return s.toUpperCase();
    }

    public String getColorGeneratorString() {
        String href = "";
        URI simpleUri = getSimpleUri();
        if (simpleUri != null)
            href = simpleUri.toString();
        String identifier = href + (getUserInfo() != null ? getUserInfo() : "");
        if (identifier.length() <= 0)
            identifier = getShortName();
        return identifier;
    }

    /**
     * Capitalize words from string
     *
     * @param s string to capitalize
     * @return capitalized string
     */
    private static String capitalizeString(String s) {
        // Lower-cases everything, then upper-cases the first letter after the start, whitespace,
        // '.' or an apostrophe. "o'NEIL st." becomes "O'Neil St.", and digits do not reset the
        // flag, so "3rd" becomes "3Rd".
        char[] arr = s.toLowerCase().toCharArray();
        boolean def = false;
        for (int i = 0; i < arr.length; i++) {
            if (!def && Character.isLetter(arr[i])) {
                arr[i] = Character.toUpperCase(arr[i]);
                def = true;
            } else if (Character.isWhitespace(arr[i]) || arr[i] == '.' || arr[i] == '\'') {
                def = false;
            }
        }
        return String.valueOf(arr);
    }

    public void setName(String name) {
        // Trims the name; a null name throws NullPointerException.
        this.name = name.trim();
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        //extracting scheme from uri.getScheme()
        this.scheme = scheme.startsWith(schemePrefix) || scheme.startsWith("axxonnext") ? scheme.replace(schemePrefix, "").replace("axxonnext", "") : scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return effective port number
     */
    public int getEffectivePort() {
        return getEffectivePort(scheme, port);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return login (1st part of user:password)
     */
    public String getUserInfoLogin() {
        if (userInfo == null)
            return "";
        // "admin:pw" and "admin" both give "admin". Only the first ':' separates login from
        // password, so ":" gives "" and a password may contain ':'.
        String[] parts = getUserInfo().split(":", 2);
        if (parts.length == 1 || parts.length == 2) {
            return parts[0];
        } else
            return ""; //error
    }

    /**
     * @return password (2nd part of user:password)
     */
    public String getUserInfoPassword() {
        if (userInfo == null)
            return "";
        String[] parts = getUserInfo().split(":", 2);
        // Needs exactly two parts, so "admin:" (empty password) and "admin" both
        // give "".
        if (parts.length == 2) {
            return parts[1];
        } else
            return ""; //error
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    //for non-volatile storage
    public String getServerVersion() {
        return serverVersion;
    }

    //for debugging - human readable variant
    public String getServerVersionForDisplay() {
        return serverVersion != null ? serverVersion.replace("/", " ") : "";
    }

    public void setServerVersion(String value) throws IllegalArgumentException {
        // Null or unrecognised versions throw, so this setter only stores strings whose prefix
        // matches a product name or alias.
        if (getServerKind(value) == ServerKind.Unknown)
            throw new IllegalArgumentException("Invalid server version! Is it really server?");
        serverVersion = value;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long value) {
        lastSeen = value;
    }

    public void updateLastSeenToNow() {
        lastSeen = (new Date()).getTime(); //mSec since GMT 1 January 1970
    }

    //Server is FAILED to connect iff three or more connection attempt was failed
    public boolean isFailed() {
        return failedToConnect != null && failedToConnect >= 3;
    }

    public Long getFailedToConnect() {
        return failedToConnect;
    }

    public void setFailedToConnect(Long count) {
        failedToConnect = count;
    }

    public void incrementFailedToConnect() {
        // A null counter starts at 1, and isFailed turns true at the third increment.
        if (failedToConnect != null)
            failedToConnect++;
        else
            failedToConnect = 1L;
    }

    /**
     * @return value from 'ServerKind' enum
     */
    public ServerKind getServerKind() {
        return getServerKind(serverVersion);
    }

    /**
     * @param version
     * @return - value from 'ServerKind' enum
     * @IllegalArgumentException when server name aliases not set (call setServerNameAliases)
     */
    public static ServerKind getServerKind(String version) throws IllegalArgumentException {
        // Checked before the null test, so even a null version throws while the aliases are empty.
        if (serverNameIntellectAlias.isEmpty() || serverNameAxxonNextAlias.isEmpty())
            throw new IllegalArgumentException("Server name aliases must be set beforehand");
        if (version == null)
            return ServerKind.Unknown;

        // Matching is a case-sensitive prefix test on the whole string. Built-in names come first,
        // then AxxonNext aliases before Intellect aliases, so a string matching both alias lists
        // counts as AxxonNext.
        if (version.startsWith("Intellect"))
            return ServerKind.Intellect;
        if (version.startsWith("AxxonNext"))
            return ServerKind.AxxonNext;
        if (Stream.of(serverNameAxxonNextAlias).anyMatch(version::startsWith))
            return ServerKind.AxxonNext;
        if (Stream.of(serverNameIntellectAlias).anyMatch(version::startsWith))
            return ServerKind.Intellect;
        return ServerKind.Unknown;
    }

    public boolean hasBoundaryDashBug() {
        String value = getVersionValue();
        // True for AxxonNext at or below 3.6.3.213. An unparsable version gives "", which compares
        // as lower (the first part ties at 0, then 0 < 6), so it also returns true.
        return getServerKind() == ServerKind.AxxonNext && compareVersions(value, "3.6.3.213") <= 0;
    }

    //e.g. String server_version = "3.6.3.213";
    public boolean isServerVersionGreaterOrEqualTo(String testedVersion) {
        String value = getVersionValue();
        return compareVersions(value, testedVersion) >= 0;
    }

    private String getVersionValue() {
        if (serverVersion == null)
            return "";
        String[] parts = serverVersion.replace("/", " ").split(" ");
        if (parts.length < 2) //AxonSoft/AxxonNext 3.5.1.100
            return "";
        String version = parts[parts.length - 1]; // "3.6.3.213";
        return version;
    }

    /**
     * Compare two versions part by part as integers
     *
     * @param term1 e.g. '3.6.3.213'
     * @param term2 e.g. '3.6.4.1'
     * @return -1 if version1 < version2; 0 if versions equal; 1 if version1 > version2.
     */
    private static int compareVersions(String term1, String term2) {
        String[] parts1 = term1.split("\\.");
        String[] parts2 = term2.split("\\.");

        final int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            Integer vLeft = 0;
            Integer vRight = 0;
            try {
                vLeft = (i < parts1.length) ? Integer.parseInt(parts1[i]) : Integer.valueOf(0);
                vRight = (i < parts2.length) ? Integer.parseInt(parts2[i]) : Integer.valueOf(0);
            } catch (NumberFormatException e) {
            }
            int diff = vLeft.compareTo(vRight);
            if (diff != 0)
                return diff;
        }
        return 0;
    }


    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Equal when the toString texts match, so id, token, version, activity and lastSeen are
        // ignored.
        return StringUtils.equals(toString(), other.toString());
    }

    @Override
    public String toString() {
        return "Server{" +
                "name='" + name + '\'' +
                ", scheme='" + scheme + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", path='" + path + '\'' +
                ", userInfo='" + userInfo + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes the same text as equals. Changing a field in the string changes the hash, so a
        // Server edited inside a hash-based collection can no longer be found there.
        return toString().hashCode();
    }

    public String getCloudAuthToken() {
        return cloudAuthToken;
    }

    public void setCloudAuthToken(String cloudAuthToken) {
        this.cloudAuthToken = cloudAuthToken;
    }

    public void setOffline() {
        // -1 marks offline, set apart from any real millisecond timestamp from
        // updateLastSeenToNow.
        lastSeen = -1L;
    }
}
