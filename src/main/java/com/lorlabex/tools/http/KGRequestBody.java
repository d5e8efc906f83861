/*
 * Collects what a request will send, namely form params, a file and a JSON string, and in build
 * picks the Content-Type that KGHttp.handleRequest uses to choose a sender.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;

import java.io.File;
import java.util.ArrayList;

/**
 * 请求主体
 */
public class KGRequestBody {
    /**
     * Even indexes hold keys and odd indexes their values, and add appends both or neither, so the
     * length stays even.
     */
    protected ArrayList<String> params; //格式：key,value,key,value
    ArrayList<Object> fileParams; //格式：fileKey,file
    String contentType; //请求头Content Type
    String json; //请求JSON

    public KGRequestBody add(String key, String value) {
        if (params == null) {
            params = new ArrayList<>();
        }
        // A null key or value is dropped with a warning after the list has been created, so params
        // can be non-null yet empty.
        if (key == null || value == null) {
            KGLog.w("[sdk-log-http]", "[KGRequestBody|add]==> key and value must cannot null: " + key + "=" + value);
            return this;
        }
        params.add(key);
        params.add(value);
        return this;
    }

    public KGRequestBody addFile(String fileKey, File file) {
        if (fileParams == null) {
            fileParams = new ArrayList<>();
        }
        fileParams.add(fileKey);
        fileParams.add(file);
        return this;
    }

    public KGRequestBody json(String json) {
        this.json = json;
        return this;
    }

    /**
     * JSON comes before files, and files before form fields: a body with JSON "{}" and a file is
     * sent as JSON, and the file is not sent.
     */
    protected void build() {
        if (!TextUtils.isEmpty(json)) {
            contentType = "application/json; charset=UTF-8";
        } else if (fileParams != null && !fileParams.isEmpty()) {
            contentType = "multipart/form-data";
        } else {
            contentType = "application/x-www-form-urlencoded; charset=UTF-8"; //默认是普通表单提交
        }
    }
}
