/*
 * Collects a user name and password, asks the forum cache to sign in, and on success stores the
 * returned token and user agent under this module's session before finishing with RESULT_OK.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;

import com.wellaren.R;
import com.wellaren.api.forum.ForumSession;
import com.wellaren.helper.ForumCache.ForumStatusResult;

/**
 * Signs in with a user name and password; the token and user agent are stored, and the result
 * is RESULT_OK.
 */
public class ForumSignInActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sign_in);
	}

	@Override
	protected int[] getFieldHints() {
		return new int[] { R.string.user_name, R.string.password };
	}

	@Override
	protected ForumStatusResult submit(String[] values) {
		// Email is passed as null here; ForumSignUpActivity reuses this same call with its email
		// field.
		return appContext.forumCache.signIn(moduleId, values[0], null, values[1]);
	}

	@Override
	protected final void onSuccess(ForumStatusResult result) {
		ForumSession session = appContext.forumCache.getSession(moduleId);
		appContext.forumPreferences.setAuthToken(session, result.token);
		appContext.forumPreferences.setUserAgent(session, result.userAgent);
		setResult(Activity.RESULT_OK);
		finish();
	}
}
