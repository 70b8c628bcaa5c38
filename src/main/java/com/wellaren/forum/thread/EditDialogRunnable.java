/*
 * Shows a dark edit dialog whose text field starts out holding the post's current body. On OK, the
 * trimmed text is checked: empty text makes the field show an error, and any other text goes to
 * the fragment's EditTask for the given item id.
 */
package com.wellaren.forum.thread;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.R;
import com.wellaren.api.forum.ForumPost;
import com.wellaren.util.ErrorLogger;

final class EditDialogRunnable implements Runnable  {
final ForumPost post;
final ForumPageFragment fragment;
final String itemId;

EditDialogRunnable (ForumPageFragment fragment, String itemId, ForumPost post) {
this.fragment = fragment;
this.itemId = itemId;
this.post = post;
}

@Override
public void run() {
	MaterialDialog dialog = new MaterialDialog.Builder(fragment.getActivity())
			.title(R.string.edit)
			.customView(R.layout.frag_dialog_edit_body, true)
			.positiveText(R.string.ok)
			.showListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {

				}
			})
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(final MaterialDialog dialog) {
					super.onPositive(dialog);
					try{
						fragment.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the UI thread because it reads and flags the EditText.
								// Text that is only whitespace trims to empty, so it gets the
								// error and no request is sent.
								EditText editText = (EditText) dialog.findViewById(R.id.editText);
								String body = editText.getText().toString().trim();
								if(TextUtils.isEmpty(body)){
									editText.setError(fragment.getString(R.string.empty_field_error));
								}else {
									editText.setError(null);
									// EditTask is an inner class of the fragment, so the task is
									// created against this fragment instance, with the item id and
									// the new body.
									fragment.new EditTask(itemId, body).execute();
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
			.build();

	// The field is filled after build() and before show(), so the dialog opens with the post's
	// text already in place.
	EditText editText = (EditText)dialog.getCustomView().findViewById(R.id.editText);
	editText.setText(post.body);
	dialog.show();
}
}
