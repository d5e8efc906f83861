package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the VK SDK (not available here). The login screen signs in with the device's VK
 * account; by default the device has none, so the login ends as canceled. Only a test's own call
 * sets the account. API calls are answered in this process from the signed-in account.
 */
public final class VK {
    public static final String ACTION_LOGIN = "com.vk.api.sdk.LOGIN";
    public static final int AUTH_REQUEST_CODE = 282;
    public static final int AUTH_CANCELED = 1;

    private static Context appContext;
    private static VKAccessToken token;
    /** id, email, first name, last name */
    private static Object[] deviceAccount;

    private VK() {
    }

    /** Test-only: the device's VK account; a null userId removes it. */
    public static synchronized void setDeviceAccount(Integer userId, String email, String firstName, String lastName) {
        deviceAccount = userId == null ? null : new Object[]{userId, email, firstName, lastName};
    }

    /**
     * Test-only: what the login screen started by loginIntent returns for the device's account: a
     * new access token, with the email only when the EMAIL scope was asked for.
     */
    public static synchronized Intent answerLogin(Intent loginIntent) {
        Intent data = new Intent();
        if (deviceAccount != null) {
            data.putExtra("access_token", UUID.randomUUID().toString()).putExtra("user_id", (Integer) deviceAccount[0]);
            ArrayList<String> scopes = loginIntent.getStringArrayListExtra("scopes");
            if (scopes != null && scopes.contains(VKScope.EMAIL.name())) {
                data.putExtra("email", (String) deviceAccount[1]);
            }
        }
        return data;
    }

    /** The first and last name of userId on the device, or null. */
    static synchronized String[] names(int userId) {
        if (deviceAccount == null || !deviceAccount[0].equals(userId)) {
            return null;
        }
        return new String[]{(String) deviceAccount[2], (String) deviceAccount[3]};
    }

    static synchronized VKAccessToken token() {
        return token;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void logout() {
        token = null;
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        ArrayList<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name());
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("scopes", names), AUTH_REQUEST_CODE);
    }

    /** False for results of other requests; otherwise tells the callback how the login ended. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        String accessToken = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || accessToken == null) {
            callback.onLoginFailed(AUTH_CANCELED);
            return true;
        }
        VKAccessToken newToken = new VKAccessToken(data.getIntExtra("user_id", 0), accessToken, data.getStringExtra("email"));
        synchronized (VK.class) {
            // Kept only in memory, so a restart logs out; the VK SDK stores the token.
            token = newToken;
        }
        callback.onLogin(newToken);
        return true;
    }

    /** Runs the command against the in-process API and hands its result or failure to the callback. */
    public static <T> void execute(ApiCommand<T> command, VKApiCallback<T> callback) {
        T result;
        try {
            if (appContext == null) {
                throw new IllegalStateException("VK is not initialized");
            }
            // Runs on the calling thread; the VK SDK runs calls in the background and answers on
            // the main thread.
            result = command.execute(new VKApiManager());
        } catch (VKApiExecutionException e) {
            callback.fail(e);
            return;
        } catch (Exception e) {
            callback.fail(new VKApiExecutionException(-1, "", e.toString()));
            return;
        }
        callback.success(result);
    }
}
