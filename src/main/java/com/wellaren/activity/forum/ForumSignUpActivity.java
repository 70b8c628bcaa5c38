package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;
import com.wellaren.helper.ForumCache.ForumStatusResult;

/**
 * Signs up with a user name, email and password, and is then signed in.
 */
public final class ForumSignUpActivity extends ForumSignInActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sign_up);
	}

	@Override
	protected int[] getFieldHints() {
		return new int[] { R.string.user_name, R.string.email, R.string.password };
	}

	@Override
	protected ForumStatusResult submit(String[] values) {
		// Uses the same signIn call as sign-in, but passes the email instead of null. Success goes
		// through the inherited onSuccess.
		return appContext.forumCache.signIn(moduleId, values[0], values[1], values[2]);
	}
}
