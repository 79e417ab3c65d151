/*
 * Maps a paged cloud reply whose resultObject list holds license keys, inheriting status handling
 * from BaseResponse. Each License carries permissions, owner ids and date strings; its date
 * getters parse those strings through IntellectDateTime and wrap the UTC result in
 * AxxonNextDateTime, giving null when parsing fails.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.intellect.IntellectDateTime;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Response from Cloud API
 */
@SuppressWarnings("unused")
public class KeysResponse extends BaseResponse {

    public class Permissions {
        @SerializedName("canDeleteKey")
        @Expose public Boolean canDeleteKey;
        @SerializedName("canDistributeKey")
        @Expose public Boolean canDistributeKey;

        @Override
        public String toString() {
            // Both flags are unboxed for the ternaries, so each must be set before printing.
            return new StringBuilder()
                    .append(canDeleteKey ? "canDeleteKey" : "can not DeleteKey")
                    .append(", ")
                    .append(canDistributeKey ? "canDistributeKey" : "can not DistributeKey")
                    .toString();
        }
    }

    public class EntityId {
        /**
         * The keys Int64 and Valid pair a number with a flag saying whether it holds.
         */
        @SerializedName("Int64")
        @Expose public Integer int64;
        @SerializedName("Valid")
        @Expose public Boolean valid;

        @Override
        public String toString() {
            // valid is unboxed for the ternary, while a null int64 prints as "null".
            return new StringBuilder()
                    .append(String.valueOf(int64))
                    .append(", ")
                    .append(valid ? "valid" : "not valid")
                    .toString();
        }
    }


    /**
     * One license key with its permissions, owner ids, links, size and status; createTime,
     * validFrom and validateDate stay raw strings until read through the getters below.
     */
    public class License {
        @SerializedName("permissions")
        @Expose public Permissions permissions;
        @SerializedName("domainId")
        @Expose public EntityId domainId;
        @SerializedName("organizationId")
        @Expose public EntityId organizationId;
        @SerializedName("createUserId")
        @Expose public EntityId createUserId;
        @SerializedName("id")
        @Expose public Integer id;
        @SerializedName("createTime")
        @Expose public String createTime;
        @SerializedName("name")
        @Expose public String name;
        @SerializedName("downloadLink")
        @Expose public String downloadLink;
        @SerializedName("previewLink")
        @Expose public String previewLink;
        @SerializedName("productName")
        @Expose public String productName;
        @SerializedName("size")
        @Expose public Integer size;
        @SerializedName("mimeType")
        @Expose public String mimeType;
        @SerializedName("domainLicenseStatus")
        @Expose public String domainLicenseStatus;
        @SerializedName("validFrom")
        @Expose public String validFrom;
        @SerializedName("validPeriod")
        @Expose public Integer validPeriod;
        @SerializedName("validateDate")
        @Expose public String validateDate;
        @SerializedName("syncStatus")
        @Expose public String syncStatus;

        /**
         * Parses with IntellectDateTime, takes its UTC date and wraps it in AxxonNextDateTime; any
         * exception thrown on the way yields null, so callers must check the result.
         */
        private AxxonNextDateTime safeParseDate(String time) {
            try {
                return new AxxonNextDateTime(new IntellectDateTime(time).getDateUtc());
            } catch (Exception ignore) {
                return null;
            }
        }

        public AxxonNextDateTime getCreateTime() {
            // Parsed anew on each call, so a string that fails to parse gives null every time.
            return safeParseDate(createTime);
        }

        public AxxonNextDateTime getValidFrom() {
            return safeParseDate(validFrom);
        }

        public AxxonNextDateTime getValidateDate() {
            return safeParseDate(validateDate);
        }
    }


    public KeysResponse() {
        // Runs the BaseResponse constructor, so the field defaults below are applied when an
        // instance is built this way.
        super();
    }

    @SerializedName("totalCount")
    @Expose public Integer totalCount;
    @SerializedName("countInPage")
    @Expose public Integer countInPage;
    @SerializedName("resultObject")
    @Expose public List<License> licenses = Collections.emptyList();
}
