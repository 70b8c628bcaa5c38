package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric: Fresco's native loader has no library folder there.
 */
public class TestApplicationContext extends ApplicationContext {
	@Override
	public void onCreate() {
		// Must precede super.onCreate(), in case that starts Fresco's native library loading.
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
