package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for Firebase's native message writer (not available here): appends each message as one
 * JSON line (from, message_id, data, notification_opened, link) to the file FILE_NAME in the app's
 * files dir, where the game's native side would read it.
 */
public class MessageWriter {

    public static final String FILE_NAME = "firebase_messages.txt";
    private static final MessageWriter INSTANCE = new MessageWriter();

    public static MessageWriter defaultInstance() {
        return INSTANCE;
    }

    public synchronized void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri linkUri) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("from", message.getFrom());
        json.put("message_id", message.getMessageId());
        json.put("data", new JSONObject(message.getData()));
        json.put("notification_opened", notificationOpened);
        json.put("link", linkUri == null ? "" : linkUri.toString());
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(json.toString());
            writer.write('\n');
        }
    }
}
