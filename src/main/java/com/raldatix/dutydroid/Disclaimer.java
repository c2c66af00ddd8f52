/*
 * Acts as an entry gate. If the bAgreement preference is already true, it starts Activity_Main and
 * finishes at once. Otherwise it shows the disclaimer text with an agree and a decline button.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Disclaimer extends Activity {
    private static final String LOG_TAG = "Discl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the check, so it is inflated even when the activity forwards
        // straight away.
        setContentView(R.layout.infodisclaimer);

        final SharedPreferences savedData = getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        boolean bAgreement = savedData.getBoolean("bAgreement", false);
        Log.d(LOG_TAG, "Agreement - onCreate");

        if (bAgreement) {
            Intent mainActivity = new Intent(this, Activity_Main.class);
            startActivity(mainActivity);
            // Finishing removes this activity, so Back from the main screen does not return here.
            finish();
        } else {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText("DutyDroid Disclaimer");
            ImageView ivTitle = (ImageView) findViewById(R.id.ivTitle);
            ivTitle.setImageResource(R.drawable.ic_verified_user_white_36dp);
            TextView tv = (TextView) findViewById(R.id.tvinfo1);
            tv.setText(R.string.text_agreement);
            tv.setTextAppearance(this,
                    android.R.style.TextAppearance_Material_Body1);
            Button b = (Button) findViewById(R.id.binfo1);
            b.setText("I agree");
            Button b2 = (Button) findViewById(R.id.binfo2);
            b2.setText("No thanks");

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SharedPreferences.Editor sp_editor = savedData.edit();
                    // The flag is committed before the main activity starts, so later launches
                    // skip the disclaimer.
                    sp_editor.putBoolean("bAgreement", true);
                    sp_editor.commit();

                    Intent mainActivity = new Intent(Disclaimer.this, Activity_Main.class);
                    startActivity(mainActivity);
                    finish();
                }
            });

            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining closes without storing anything, so the disclaimer appears again
                    // on the next launch.
                    finish();
                }
            });
        }
    }
}
