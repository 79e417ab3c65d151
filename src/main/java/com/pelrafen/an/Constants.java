/*
 * Gathers the app's shared settings and string keys in one place: build switches, minimum server
 * versions, timeouts and retry counts, and the intent, push-payload and wear key names that
 * writers and readers must spell the same way. The nested classes only group related names. Most
 * members are compile-time constants. Cloud.idOffset, the two top-level Timeouts values,
 * networkRetryCount and the Telemetry strings are plain statics that any code can reassign at
 * runtime.
 */
package com.pelrafen.an;

public class Constants {
    /**
     * Being static final literals, these switches are copied into every class that reads them, so
     * changing one means rebuilding those classes; code guarded by a false switch never runs.
     */
    public static final boolean DEBUG_DRAWER_MODE = false;
    public static final String CLIENT_V3_APP_ID = "com.pelrafen.an3";
    public static final String MinAxxonNextVersion = "3.6.6";
    public static final String MinIntellectVersion = "4.9.0";
    /**
     * Same text as the platform's RECORD_AUDIO permission name, so it can be passed wherever a
     * permission string is expected.
     */
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    public static final String ARG_CONFIG = "config";
    public static final boolean Picasso_Indicators_Enabled = false;
    public static final boolean Picasso_Logging_Enabled = false;
    public static final boolean STRICT_MODE = false;
    public static final boolean TinyDancer_Enabled = false;
    public static final boolean ButterKnife_Debug = false;
    public static final int EVENTS_LIMIT = 5;

    public static final int autoConnectDelaySeconds = 5;   // задержка перед переподключением
    public static final String actionConnectionCommand = "connection";  // команда меняющая текущее соединение
    /**
     * Fully qualified action strings avoid clashing with other apps' intent actions; the sender
     * and the receiver must use the same constant.
     */
    public static final String actionPushGotoCommand = "com.pelrafen.an.utils.actionPushGotoCommand";
    public static final String actionWearGotoCommand = "com.pelrafen.an.utils.actionWearGotoCommand";
    public static final String actionExportConfig = "com.pelrafen.an.utils.actionExportConfig";
    public static final String extraFpValidated = "extraFpValidated";

    public static class Cloud {
        public static long idOffset = 1000000;
    }

    public static final class Timeouts {
        public static int telemetrySessionKeepAlive = 5;  // seconds
        public static int rtspRetryDelay = 3; // seconds
        /**
         * Connect, write and read limits for the two kinds of requests; the units are not stated
         * here. Streams get a much shorter read limit than REST calls (15 against 60).
         */
        public static final class RestApi {
            public final static int Connect = 5;
            public final static int Write = 5;
            public final static int Read = 60;
        }
        public static final class StreamApi {
            public final static int Connect = 5;
            public final static int Write = 5;
            public final static int Read = 15;
        }
    }

    public static int networkRetryCount = 3;

    public static final class Connect {
        public static final String connection = "connection";
        public static final String serverUri = "serverUri";
        public static final String cameraId = "cameraId";
        public static final String time = "time";
    }

    public static final class Push {
        /**
         * The quotes make 'T' and 'Z' literal characters, so the pattern has no zone field; the
         * formatter that uses it has to be set to UTC to match the time key below.
         */
        public static final String timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";
        public static final String messageId = "messageId";
        public static final String eventType = "eventType";
        public static final String eventSource = "eventSource";
        /**
         * The constant names differ from the key strings here (serverCloudId is "serverId",
         * serverLocalId is "usp"); lookups use the string, so only the string has to match the
         * payload.
         */
        public static final String serverCloudId = "serverId";
        public static final String serverLocalId = "usp";
        public static final String serverName = "serverName";
        public static final String cameraId = "cameraId";
        public static final String cameraName = "cameraName";
        public static final String time = "time"; // UTC
    }

    public static final class Wear {
        public static final class Args {
            public static final String command = "command";
            public static final String time = "time";
            public static final String serverId = "server";
            public static final String cameraId = "camera_id";
            public static final String rect = "rect";
            public static final String int0 = "int0";
            public static final String int1 = "int1";
            public static final String int2 = "int2";
        }

        public enum GotoCommand {
            GOTO_LIVE,
            GOTO_ARCHIVE
            , GOTO_MAP
            , GOTO_PLAN
            , SEARCH_FACE
        }
    }

    /**
     * These five keys start with a slash and the two preference keys below do not, so a key can't
     * move between the groups without changing its text.
     */
    public static final String ARG_WEAR_SERVERS_LIST = "/ARG_WEAR_SERVERS_LIST";
    public static final String ARG_WEAR_PREFERENCES = "/ARG_WEAR_PREFERENCES";
    public static final String ARG_WEAR_CLOUD_SERVERS = "/ARG_WEAR_CLOUD_SERVERS";
    public static final String ARG_WEAR_CONFIG_REQUEST_COMMAND = "/ARG_WEAR_CONFIG_REQUEST_COMMAND";
    public static final String ARG_WEAR_GOTO_COMMAND = "/ARG_WEAR_GOTO_COMMAND";


    public static final String ARG_WEAR_PREF_USE_DEMO_SERVERS = "ARG_WEAR_PREF_USE_DEMO_SERVERS";
    public static final String ARG_WEAR_PREF_COLOR = "ARG_WEAR_PREF_COLOR";

    /**
     * What a drawer item stands for; kept as the item's tag.
     */
    public enum DrawerItemType {
        GROUP,
        LAYOUT
    }

    public static final class Telemetry {
        public static class Actions {
            public static String pan = "pan";
            public static String tilt = "tilt";
            public static String zoom = "zoom";
            public static String iris = "iris";
            public static String focus = "focus";
        }

        public static class Modes {
            public static String continuous = "continuous";
            public static String absolute = "absolute";
            public static String relative = "relative";
        }
    }
}
