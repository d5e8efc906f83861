package com.vk.api.sdk;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's API manager (not available here). It answers in this process, as the
 * VK API would, from the signed-in account: only users.get (the caller's own profile) is served.
 */
public class VKApiManager {
    private final VKApiConfig config = new VKApiConfig("5.131");

    VKApiManager() {
    }

    public VKApiConfig getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws InterruptedException, IOException, VKApiException {
        VKAccessToken token = VK.token();
        if (token == null || VK.names(token.getUserId()) == null) {
            throw new VKApiExecutionException(5, call.method, "User authorization failed");
        }
        if (!"users.get".equals(call.method)) {
            throw new VKApiExecutionException(3, call.method, "Unknown method passed");
        }
        String[] names = VK.names(token.getUserId());
        try {
            // call.version is ignored; VK answers in the version the call names.
            JSONObject user = new JSONObject().put("id", token.getUserId())
                    .put("first_name", names[0]).put("last_name", names[1]);
            return parser.parse(new JSONObject().put("response", new JSONArray().put(user)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
