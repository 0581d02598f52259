/*
 * Edits the sync settings that arrive as string extras, lets the user pick phone picture buckets
 * and type a remote folder in dialogs, then validates the fields and returns everything as extras
 * under other keys. The gallery choice is kept as name:bucketId entries joined by ";", read back
 * by the bucket dialog to pre-check its boxes. Nothing is returned on back or on a failed check.
 */
package com.fenrotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenrotia.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The settings screen: server, account, the phone galleries to sync, the remote folder they go to
 * and wifi-only. Started for result by CloudActivity, which saves what it returns.
 */
public class LoginActivity extends Activity {

	private final Logger log = Logger.getLogger(LoginActivity.class);
	private EditText urlView;
	private EditText emailView;
	private EditText passwordView;
	private CheckBox wifiOnlyView;
	/**
	 * Galleries to sync, as name:bucketId;name:bucketId.
	 */
	private String gallery;
	private String remoteFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Intent intent = getIntent();
		urlView = (EditText) findViewById(R.id.url);
		emailView = (EditText) findViewById(R.id.email);
		passwordView = (EditText) findViewById(R.id.password);
		wifiOnlyView = (CheckBox) findViewById(R.id.chBoxWifiOnly);
		urlView.setText(intent.getStringExtra("com.fenrotia.URL"));
		emailView.setText(intent.getStringExtra("com.fenrotia.USERNAME"));
		passwordView.setText(intent.getStringExtra("com.fenrotia.PASSWORD"));
		// Only the exact text "true" checks the box; a missing extra or any other text leaves it
		// unchecked.
		wifiOnlyView.setChecked("true".equals(intent.getStringExtra("com.fenrotia.WIFIONLY")));
		gallery = intent.getStringExtra("com.fenrotia.GALLERIE");
		remoteFolder = intent.getStringExtra("com.fenrotia.REMOTEFOLDER");

		findViewById(R.id.btChoiceGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayGalleries();
			}
		});
		findViewById(R.id.btRemoteFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayRemoteFolder();
			}
		});
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	/**
	 * Offers the phone's picture buckets; the checked ones become the galleries to sync.
	 */
	private void displayGalleries() {
		// Parallel lists: the name and the id of one bucket share an index.
		final List<String> names = new ArrayList<String>();
		final List<String> ids = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID },
				null, null, null);
		// With no cursor both lists stay empty and the dialog opens with no entries.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Index 1 is BUCKET_ID, index 0 the display name, following the projection's
				// order.
				String id = cursor.getString(1);
				if (!ids.contains(id)) {
					ids.add(id);
					names.add(cursor.getString(0));
				}
			}
			cursor.close();
		}
		final boolean[] checked = new boolean[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			// Wrapping in ";" and matching ":id;" matches whole ids only: for
			// "Camera:123;Shots:45" the text ";Camera:123;Shots:45;" holds ":45;", but id 5 looks
			// for ":5;", which it doesn't hold.
			checked[i] = gallery != null && (";" + gallery + ";").contains(":" + ids.get(i) + ";");
		}
		new AlertDialog.Builder(this).setTitle(R.string.select_galleries)
				.setMultiChoiceItems(Tools.listToStringArray(names), checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The array is local to this dialog, so ticks dismissed with Cancel are
						// dropped and gallery stays as it was.
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<String> chosen = new ArrayList<String>();
						for (int i = 0; i < ids.size(); i++) {
							if (checked[i]) {
								chosen.add(names.get(i) + ":" + ids.get(i));
							}
						}
						// Unticking everything gives "", not null.
						gallery = TextUtils.join(";", chosen);
						log.debug("galleries to sync: " + gallery);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Asks for the remote folder the galleries are synced to, such as Phone\Backup.
	 */
	private void displayRemoteFolder() {
		View inflated = getLayoutInflater().inflate(R.layout.dialog_remote_folder, null);
		final EditText folderView = (EditText) inflated.findViewById(R.id.remote_folder_name);
		folderView.setText(remoteFolder);
		new AlertDialog.Builder(this).setTitle(R.string.select_remote_folder).setView(inflated)
				.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Overwrites even with empty text; Cancel keeps the earlier value.
						remoteFolder = folderView.getText().toString();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Checks the fields; when they hold, returns the settings to CloudActivity.
	 */
	private void attemptLogin() {
		String url = urlView.getText().toString();
		String email = emailView.getText().toString();
		String password = passwordView.getText().toString();
		// Errors of a previous attempt are cleared before checking again.
		urlView.setError(null);
		emailView.setError(null);
		passwordView.setError(null);

		// Checks run from the bottom field up, so the last one to fail, the topmost wrong field,
		// gets focus: with the URL and the password empty, the URL is focused.
		EditText wrong = null;
		if (password.isEmpty()) {
			passwordView.setError(getString(R.string.error_field_required));
			wrong = passwordView;
		}
		if (email.isEmpty()) {
			emailView.setError(getString(R.string.error_field_required));
			wrong = emailView;
		} else if (!Tools.isValidEmail(email)) {
			emailView.setError(getString(R.string.error_invalid_email));
			wrong = emailView;
		}
		if (url.isEmpty()) {
			urlView.setError(getString(R.string.error_field_required));
			wrong = urlView;
		}
		if (wrong != null) {
			wrong.requestFocus();
			return;
		}

		Intent result = new Intent();
		// Keys differ from the ones read in onCreate, so the receiver must read these names.
		result.putExtra("url", url);
		result.putExtra("username", email);
		result.putExtra("password", password);
		// Null becomes "" so the receiver always gets a string.
		result.putExtra("gallery", gallery == null ? "" : gallery);
		result.putExtra("remotefolder", remoteFolder == null ? "" : remoteFolder);
		result.putExtra("wifionly", wifiOnlyView.isChecked() ? "true" : "false");
		setResult(RESULT_OK, result);
		finish();
	}
}
