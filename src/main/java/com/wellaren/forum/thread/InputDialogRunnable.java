/*
 * Opens a dark reply dialog for a forum item, but only while the fragment still finds that item
 * id. On OK, the trimmed text, if not empty, starts the fragment's ReplyTask; otherwise the field
 * shows the empty-field error.
 */
package com.wellaren.forum.thread;

import android.text.TextUtils;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.R;
import com.wellaren.util.ErrorLogger;

final class InputDialogRunnable implements Runnable  {
final ForumPageFragment fragment;
final String itemId;

InputDialogRunnable (ForumPageFragment fragment, String itemId) {
this.fragment = fragment;
this.itemId = itemId;
}

@Override
public void run() {
	// If the item can no longer be found, nothing is shown and no reply can be sent.
	if (fragment.findItem(itemId) != null) {
		new MaterialDialog.Builder(fragment.getActivity())
				.title(R.string.reply)
				.customView(R.layout.frag_dialog_body, true)
				.positiveText(R.string.ok)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(final MaterialDialog dialog) {
						super.onPositive(dialog);
						try{
							fragment.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									EditText editText = (EditText) dialog.findViewById(R.id.editText);
									String body = editText.getText().toString().trim();
									// Whitespace-only input trims to empty, so it is rejected the
									// same way as a blank field.
									if(TextUtils.isEmpty(body)){
										editText.setError(fragment.getString(R.string.empty_field_error));
									}else {
										editText.setError(null);
										// ReplyTask is created as an inner instance of this
										// fragment, carrying the item id and the trimmed body.
										fragment.new ReplyTask(itemId, body).execute();
									}
								}
							});
						}catch (Exception ex){
							ErrorLogger.log(ex);
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}
				})
				.negativeText(R.string.cancel)
				.theme(com.afollestad.materialdialogs.Theme.DARK)
				.show();
	}
}
}
