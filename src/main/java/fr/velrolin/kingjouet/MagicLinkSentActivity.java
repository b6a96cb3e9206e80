/*
 * Confirmation screen shown after a sign-in link was requested. Its close button returns to the
 * main screen, and the up arrow simply finishes it.
 */
package fr.velrolin.kingjouet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 *
 * MagicLinkSentActivity
 *
 * This class implements the "Magic link sent" screen.
 *
 */
public class MagicLinkSentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_link_sent);

        setupInterface();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    // Setup the interface
    private void setupInterface() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mon compte");

        Button closeButton = findViewById(R.id.activity_magic_link_sent_close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MagicLinkSentActivity.this, MainActivity.class);
                    // If MainActivity is already in the task, CLEAR_TOP removes the screens above
                    // it, such as the login screen, so they are not reopened on back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    MagicLinkSentActivity.this.finish();
                }
            });
        }
    }
}
