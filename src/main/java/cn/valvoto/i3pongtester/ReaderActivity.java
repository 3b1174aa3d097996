/*
 * Listens for the tag-read broadcast only between onResume and onPause. It appends one line per
 * read to a text view, taking the tag from the JSON ENTITY extra when present and from the DATA
 * extra otherwise.
 */
package cn.valvoto.i3pongtester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists each tag read that ActivityService broadcasts while this screen is shown.
 */
public class ReaderActivity extends AppCompatActivity {
    private static final String ACTION_SET_DATA = "com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData";
    private TextView tag_list;

    private final BroadcastReceiver tagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A Passive read carries the tag in ENTITY; an Active one only its DATA, e.g. NFC-01.
            String read = intent.getStringExtra("DATA");
            String entity = intent.getStringExtra("ENTITY");
            if (entity != null) {
                try {
                    // Takes nfc_tag_id from the ENTITY JSON; text that is not JSON, or that lacks
                    // that key, falls through to the raw ENTITY string.
                    read = new JSONObject(entity).getString("nfc_tag_id");
                } catch (JSONException e) {
                    read = entity;
                }
            }
            // One read per line; a broadcast with neither extra appends the text null.
            tag_list.append(read + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_layout);
        tag_list = findViewById(R.id.tag_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(tagReceiver, new IntentFilter(ACTION_SET_DATA));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause to pair with the registration in onResume, so reads
        // broadcast while paused are not listed.
        unregisterReceiver(tagReceiver);
        super.onPause();
    }
}
