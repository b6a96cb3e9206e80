/*
 * Tracks, for each message identifier, whether the message is new and whether it was deleted, and
 * persists the list as a JSON array in filtered_messages.data in the app files directory. The
 * shared instance loads that file once, when it is built. The mark methods find or create the
 * record for an identifier, set one flag and rewrite the whole file.
 * getFilteredMessageByIdentifier returns null for an identifier that has never been marked.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KJFilteredMessages {
    private static KJFilteredMessages sKJFilteredMessages;
    private Context mApplicationContext;
    private ArrayList<KJFilteredMessage> mFilteredMessageArrayList;
    /**
     * Also used with openFileInput, which resolves this name inside getFilesDir, so reads and
     * writes use the same file.
     */
    private static String FILTERED_FILE_NAME = "filtered_messages.data";
    private static String UTF8 = "UTF8";

    public static KJFilteredMessages getInstance(Context context) {
        if (sKJFilteredMessages == null) {
            sKJFilteredMessages = new KJFilteredMessages(context);
        }

        return sKJFilteredMessages;
    }

    /**
     * The constructor is public, so an instance created directly keeps its own list, separate from
     * the shared one, while writing to the same file.
     */
    public KJFilteredMessages(Context context) {
        mApplicationContext = context.getApplicationContext();
        mFilteredMessageArrayList = new ArrayList<>();
        loadFilteredMessages();
    }

    /**
     * Linear search that returns the first record with a matching identifier, or null when there
     * is none.
     */
    public KJFilteredMessage getFilteredMessageByIdentifier(int identifier) {
        for (KJFilteredMessage message : mFilteredMessageArrayList) {
            if (message.identifier == identifier) {
                return message;
            }
        }

        return null;
    }

    /**
     * A newly created record starts as not deleted. Either way newMessage ends up false, and the
     * full list is then written to disk.
     */
    public void markMessageAsRead(int identifier) {
        KJFilteredMessage message = getFilteredMessageByIdentifier(identifier);
        if (message == null) {
            message = new KJFilteredMessage();
            message.identifier = identifier;
            message.deleted = false;
            mFilteredMessageArrayList.add(message);
        }
        message.newMessage = false;

        saveFilteredMessages();
    }

    /**
     * A newly created record starts with newMessage false. The record is then flagged deleted and
     * the whole list is saved.
     */
    public void markMessageAsDeleted(int identifier) {
        KJFilteredMessage message = getFilteredMessageByIdentifier(identifier);
        if (message == null) {
            message = new KJFilteredMessage();
            message.identifier = identifier;
            message.newMessage = false;
            mFilteredMessageArrayList.add(message);
        }
        message.deleted = true;

        saveFilteredMessages();
    }

    /**
     * Once the filtered message array is ready, serialize it in the app files directory
     */
    public void saveFilteredMessages() {
        // An empty list writes nothing, so an existing file keeps its previous contents rather
        // than being emptied.
        if (mFilteredMessageArrayList.size() <= 0) {
            return;
        }

        try {
            JSONArray filteredMessageJSONArray = new JSONArray();
            for (int i = 0; i < mFilteredMessageArrayList.size(); i++) {
                KJFilteredMessage message = mFilteredMessageArrayList.get(i);
                JSONObject jsonObject = new JSONObject();
                // Each record becomes an object such as
                // {"identifier":3,"newMessage":false,"deleted":true}, the shape
                // loadFilteredMessages reads back.
                jsonObject.put("identifier", message.identifier);
                jsonObject.put("newMessage", message.newMessage);
                jsonObject.put("deleted", message.deleted);
                filteredMessageJSONArray.put(jsonObject);
            }
            if (filteredMessageJSONArray.length() > 0) {
                File file = new File(mApplicationContext.getFilesDir(), FILTERED_FILE_NAME);
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(filteredMessageJSONArray.toString());
                fileWriter.flush();
                fileWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadFilteredMessages() {
        // Clearing first means a reload replaces the in-memory records instead of appending
        // duplicates.
        mFilteredMessageArrayList.clear();
        File file = new File(mApplicationContext.getFilesDir(), FILTERED_FILE_NAME);
        if (file.exists()) {
            try {
                InputStream inputStream = mApplicationContext.openFileInput(FILTERED_FILE_NAME);
                // The buffer is sized from available() and filled by a single read.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();

                JSONTokener tokener = new JSONTokener(new String(buffer, UTF8));
                JSONArray jsonArray = new JSONArray(tokener);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    KJFilteredMessage message = new KJFilteredMessage();
                    // getInt and getBoolean throw when a key is missing. The catch below then
                    // stops the loop, keeping only the records added before the bad entry.
                    message.identifier = jsonObject.getInt("identifier");
                    message.newMessage = jsonObject.getBoolean("newMessage");
                    message.deleted = jsonObject.getBoolean("deleted");
                    mFilteredMessageArrayList.add(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
