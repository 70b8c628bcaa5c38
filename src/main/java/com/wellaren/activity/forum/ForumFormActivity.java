/*
 * Builds a vertical form in code, with one EditText per hint from getFieldHints followed by a send
 * button. Subclasses supply the hints, submit and onSuccess, and values[i] always corresponds to
 * hints[i]. On send, the trimmed values are checked in order. Otherwise submit runs on an
 * AsyncLoader background thread, and its result returns to onPostExecute, which either calls
 * onSuccess or shows a toast.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ForumCache.ForumStatusResult;
import com.wellaren.task.AsyncLoader;

/**
 * A form of text fields sent to the forum's server (ARG_MODULE_ID); an empty field is refused,
 * and the server's refusal is shown.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	protected ApplicationContext appContext;
	protected long moduleId;
	private EditText[] fields;

	/** The hints of the fields, as string ids. */
	protected abstract int[] getFieldHints();

	/** Runs in the background. */
	protected abstract ForumStatusResult submit(String[] values);

	protected abstract void onSuccess(ForumStatusResult result);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		// Falls back to module 0 when the intent carries no ARG_MODULE_ID.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px of padding on each
		// side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		int[] hints = getFieldHints();
		fields = new EditText[hints.length];
		for (int i = 0; i < hints.length; i++) {
			fields[i] = new EditText(this);
			fields[i].setHint(hints[i]);
			// Only a field whose hint is exactly R.string.password gets masked input.
			if (hints[i] == R.string.password) {
				fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			layout.addView(fields[i]);
		}
		Button send = new Button(this);
		send.setText(R.string.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		layout.addView(send);
		setContentView(layout);
	}

	private void send() {
		final String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// Trimming makes a whitespace-only field count as empty. The loop returns at the first
			// empty field, so only that field shows an error, later fields are not checked, and
			// nothing is sent.
			values[i] = fields[i].getText().toString().trim();
			if (TextUtils.isEmpty(values[i])) {
				fields[i].setError(getString(R.string.empty_field_error));
				return;
			}
		}
		new AsyncLoader() {
			@Override
			protected Object doInBackground() {
				return submit(values);
			}

			@Override
			protected void onPostExecute(Object data) {
				ForumStatusResult result = (ForumStatusResult) data;
				if (result.success) {
					onSuccess(result);
				} else {
					// A refusal with a null or empty message shows the generic ServiceDownMessage
					// instead.
					Toast.makeText(ForumFormActivity.this, TextUtils.isEmpty(result.message)
							? getString(R.string.ServiceDownMessage) : result.message, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
