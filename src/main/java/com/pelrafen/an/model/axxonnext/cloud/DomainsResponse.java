/*
 * Maps a paged cloud reply whose resultObject list holds domains, each with permissions and
 * limits, and reports success by status code; Domain renders only the fields that are set.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DomainsResponse {
    /**
     * The JSON key resultObject fills this private list, read through getDomains.
     */
    @SerializedName("resultObject")
    @Expose private List<Domain> domains;

    public class Domain{
        @Expose public Integer id;
        @Expose public Permissions permissions;
        @Expose public String name;
        @Expose public Integer userId;
        @Expose public Integer mmSize;
        @Expose public String status;
        @Expose public String createTime;
        /**
         * Defaults to empty, so toString leaves it out unless the data gives a value.
         */
        @Expose public String webClientUrl = "";
        @Expose public Object historyUserID;
        @Expose public Object historyTime;
        @Expose public Integer eventLimit;
        @Expose public Integer emailLimit;

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            // The id is always written, even when null; every other field follows only if present.
            stringBuilder.append("{ domain:").append(id).append(", ");
            if(userId != null) {
                stringBuilder.append("userId=").append(userId).append(", ");
            }
            // StringUtils.isEmpty is true for null and for "", so both are skipped.
            if(!StringUtils.isEmpty(status)) {
                stringBuilder.append("status=").append(status).append(", ");
            }
            if(!StringUtils.isEmpty(createTime)) {
                stringBuilder.append("createTime=").append(createTime).append(", ");
            }
            if(!StringUtils.isEmpty(name)) {
                stringBuilder.append("name=").append(name).append(", ");
            }
            if(!StringUtils.isEmpty(webClientUrl)) {
                stringBuilder.append("webClientUrl=").append(webClientUrl).append(", ");
            }
            // Each part ends with ", ", so id 7 and name "a" give "{ domain:7, name=a, }".
            return stringBuilder.append("}").toString();
        }
    }

    public class Permissions{
        @Expose public Boolean canBeDeleted;
        @Expose public Boolean canManageRoles;
        @Expose public Boolean canManageLicenseKeys;
    }

    @Expose public Integer statusCode;
    @Expose public String result;
    @Expose public String error;
    @Expose public Integer totalCount;
    @Expose public Integer countInPage;

    public boolean isSuccess(){
        // Same 2xx test as BaseResponse, kept here since this class does not extend it.
        return statusCode >= 200 && statusCode < 300;
    }

    public List<Domain> getDomains() {
        return domains;
    }

    public String getError() {
        return error;
    }
}
