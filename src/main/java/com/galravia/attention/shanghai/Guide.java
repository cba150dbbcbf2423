/*
 * Shows the first-run guide; its start button clears the first-run flag in the first_pref
 * preferences and replaces the guide with Main.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The first-run guide. Its button stores isFirstIn=false, which Welcome reads, and opens Main.
 */
public class Guide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilsh_guide);

		findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences("first_pref",
						MODE_PRIVATE).edit();
				editor.putBoolean("isFirstIn", false);
				// commit writes before returning, so the flag is stored even if the process ends
				// right after Main opens.
				editor.commit();
				startActivity(new Intent(Guide.this, Main.class));
				finish();
			}
		});
	}
}
