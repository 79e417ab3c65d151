/*
 * Status code and result text shared by cloud responses.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

/**
 * Response from Cloud API.
 */
public class BaseResponse {
    @Expose public Integer statusCode;
    @Expose public String result;


    public boolean isSuccess(){
        // Any 2xx code counts as success, so 204 gives true and 300 gives false.
        return statusCode >= 200 && statusCode < 300;
    }

}
