/*
 * Lists the stored push messages and lets the user open or delete them. onResume starts listening
 * for new-message broadcasts, reloads the list and asks for a refresh, and each broadcast reloads
 * the list again until onPause stops listening. Tapping a row marks its message read and opens its
 * action link through the application's handler. The options menu toggles an editing mode in which
 * each row shows a delete button. The message list, its adapter and the editing flag are shared
 * fields that the adapter's getView reads.
 */
package fr.velrolin.kingjouet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.KJFilteredMessages;
import fr.velrolin.kingjouet.models.KJPushMessage;

import java.util.ArrayList;

public class PushMessagesActivity extends AppCompatActivity {

    private ListView mPushMessageListView = null;
    /**
     * Read by getView to show or hide the delete buttons, and flipped by the modify menu item.
     */
    private boolean mEditing = false;
    /**
     * Backing list shared by the adapter and the click handlers. Each reloadData call replaces it
     * with a new list and a new adapter.
     */
    private ArrayList<KJPushMessage> mPushMessages;
    private KJCustomer customer;
    private KJPushMessageAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_messages);

        /**
         * Setup the interface.
         */
        setupInterface();



    }

    @Override
    protected void onResume() {
        // The receiver is registered before the refresh is requested, so a new-data broadcast sent
        // in response can reach it.
        super.onResume();

        /**
         * Enable the broadcast listener.
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadMessagesReceiver, new IntentFilter("fr.velrolin.kingjouet.models.KJPushMessage.new_data_available"));

        /**
         * Request a refresh of the data.
         */
        reloadData();

        /**
         * Request a push message refresh.
         */
        KJPushMessage.refreshInContext(this);
    }

    @Override
    protected void onPause() {
        /**
         * Stop listening.
         */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadMessagesReceiver);

        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes, returning to the previous screen.
        finish();
        return true;
    }

    private BroadcastReceiver mReloadMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.push_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.push_messages_menu_modify) {
            // Flips editing mode and relabels the item. notifyDataSetChanged then redraws the
            // rows, so getView shows or hides the delete buttons.
            mEditing = !mEditing;

            /**
             * Update the interface to reflect the change.
             */
            if (mEditing == true) {
                item.setTitle("OK");
            }
            else {
                item.setTitle("Modifier");
            }
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }



    private void setupInterface() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mes messages");


        /**
         * Our instance level data reference.
         */
        customer = KJCustomer.getInstance(this);

        /**
         * Edition mode.
         */
        mEditing = false;


        /**
         * The list view containing all messages.
         */
        mPushMessageListView = findViewById(R.id.activity_push_messages_list_view);

        /**
         * Our listener.
         */
        mPushMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The click position indexes mPushMessages directly, which matches the adapter
                // rows because the adapter wraps that same list.
                KJPushMessage item = mPushMessages.get(position);
                if (item != null) {
                    // Marks the message read both on the object and in the persistent filter. The
                    // redraw at the end then hides its unread image.
                    item.setNewMessage(false);
                    KJFilteredMessages.getInstance(PushMessagesActivity.this).markMessageAsRead(item.getIdentifier());
                }

                if (item.getActionLink() != null) {
                    Intent intent = ((KJApplication)getApplication()).handleApplicationActionLink(PushMessagesActivity.this, item.getActionLink());
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });




        /**
         * Update the interface.
         */
        updateInterface();
    }




    private class KJPushMessageAdapter extends ArrayAdapter<KJPushMessage> {

        public KJPushMessageAdapter(ArrayList<KJPushMessage> messages) {
            super(PushMessagesActivity.this, 0, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A reused row keeps its old tag and listener; both are overwritten below for the
                // current position.
                convertView = getLayoutInflater().inflate(R.layout.list_item_push_message, null);
            }

            // Lookup the message.
            KJPushMessage message = mPushMessages.get(position);

            /**
             * The text.
             */
            TextView messageTextView = convertView.findViewById(R.id.list_item_push_message_text_view);
            if (messageTextView != null) {
                messageTextView.setText(message.getParsedMessage(customer));
            }


            /**
             * The image : visible only if the message is new (not read).
             */
            ImageView imageView = convertView.findViewById(R.id.list_item_push_message_image_view);
            if (imageView != null) {
                if (message.isNewMessage()) {
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }


            /**
             * The button.
             */
            Button deleteButton = convertView.findViewById(R.id.list_item_push_message_button);
            deleteButton.setText("Supprimer");
            // The row position is stored on the button so a click removes the right entry. After a
            // removal, notifyDataSetChanged rebinds the visible rows and renumbers the tags;
            // deleting position 1 of 3, for example, moves the old row 2 to position 1.
            deleteButton.setTag(Integer.valueOf(position));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retrieve the message.
                    Integer tag = (Integer)view.getTag();
                    KJPushMessage message = mPushMessages.get(tag);

                    // Mark it as deleted.
                    KJFilteredMessages.getInstance(PushMessagesActivity.this).markMessageAsDeleted(message.getIdentifier());
                    // Calls remove with the primitive index; passing the Integer itself would
                    // choose remove(Object) instead.
                    mPushMessages.remove(tag.intValue());

                    // Refresh the list.
                    adapter.notifyDataSetChanged();
                }
            });


            /**
             * Show the button only in editing mode.
             */
            if (mEditing) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            else {
                deleteButton.setVisibility(View.GONE);
            }


            // Return the completed view to render on screen
            return convertView;
        }
    }



    /**
     * Reload the messages and rebuild the list.
     */
    private void reloadData() {
        // Builds a new adapter over a freshly filtered message list. Both onResume and each
        // broadcast call it, and mEditing is left as it was.
        mPushMessages = KJPushMessage.getValidFilteredMessages(this);
        adapter = new KJPushMessageAdapter(mPushMessages);
        mPushMessageListView.setAdapter(adapter);
    }

    private void updateInterface() {

    }
}
