/*
 * Models one audit log entry read through Gson: a numeric event type, a compact timestamp string
 * and a nested record of optional text details. getTime turns the timestamp into an
 * AxxonNextDateTime. Data.toString renders the details as one "name: value" line per non-empty
 * field. EventsList wraps a list of such entries in its events field.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class AuditEvent {

    @Expose
    public Integer eventType;

    @Expose
    public String timestamp;

    @Expose
    public Data data;

    /**
     * A timestamp that fails to parse is printed to stderr and replaced by DistantPast. Callers
     * therefore get a time instead of an exception for malformed text, but cannot tell it from a
     * real one.
     */
    public AxxonNextDateTime getTime() {
        try {
            return  new AxxonNextDateTime(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            return AxxonNextDateTime.DistantPast;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing AuditEvent.
     */
    public class Data {
        @Expose
        public String role;
        @Expose
        public String user;
        @Expose
        public String autoRule;
        @Expose
        public String detector;
        @Expose
        public String device;
        @Expose
        public String host;
        @Expose
        public String lexems;
        @Expose
        public String property;
        @Expose
        public String setting;
        @Expose
        public String value;
        @Expose
        public String archive;
        @Expose
        public String systemData;

        @Override
        public String toString() {
            // Skips null and empty fields through StringUtils.isEmpty and prints the rest in a
            // fixed order that puts archive before property; lexems is never printed. With role
            // "admin" and host "srv", the result is "role: admin\nhost: srv".
            StringBuilder sb = new StringBuilder();
            if (!StringUtils.isEmpty(role)) {
                sb.append("role: ");
                sb.append(role);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(user)) {
                sb.append("user: ");
                sb.append(user);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(autoRule)) {
                sb.append("autoRule: ");
                sb.append(autoRule);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(detector)) {
                sb.append("detector: ");
                sb.append(detector);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(device)) {
                sb.append("device: ");
                sb.append(device);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(host)) {
                sb.append("host: ");
                sb.append(host);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(archive)) {
                sb.append("archive: ");
                sb.append(archive);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(property)) {
                sb.append("property: ");
                sb.append(property);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(setting)) {
                sb.append("setting: ");
                sb.append(setting);
                sb.append("\n");
            }
            if (!StringUtils.isEmpty(value)) {
                sb.append("value: ");
                sb.append(value);
                sb.append("\n");
            }
            // systemData is added with a newline, like the other fields.
            if (!StringUtils.isEmpty(systemData)) {
                sb.append("systemData: ");
                sb.append(systemData);
                sb.append("\n");
            }
            // Drops the last character to strip the trailing newline.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            // Returns an empty string when every field is null or empty.
            return sb.toString();
        }
    }

    /**
     * Starts with an empty list, so a missing events key still leaves a usable list.
     */
    public static class EventsList {
        @Expose
        public ArrayList<AuditEvent> events = new ArrayList<AuditEvent>();
    }
}
