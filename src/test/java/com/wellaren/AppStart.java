/*
 * Drives one whole app start under Robolectric with native graphics, so a real bitmap of the
 * screen can be drawn. The order matters: the podcast endpoint and the forum module are stored
 * before MainActivity is built, so the activity sees them on its first load. The test then waits
 * until the list view is shown, prints the texts it collects, draws the decor view into an ARGB
 * bitmap, and stops both servers at the end.
 */
package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.util.HashHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ForumServer;
import stubs.ItunesServer;

/**
 * The start: runs the stand-in servers on loopback, points the app at them, starts MainActivity,
 * prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		ItunesServer itunes = new ItunesServer();
		ForumServer forum = new ForumServer();
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.settings.setItunesEndpoint(itunes.getAddress());
		Module module = new Module();
		module.setType("Forum");
		module.setName(forum.forum.config.get("title"));
		module.setAddress(forum.getAddress());
		// The guid is the hash of the forum address bytes. ExploreTest expects the same derivation
		// for a feed that is added by address.
		module.setGuid(HashHelper.hashBytes(forum.getAddress().getBytes()));
		module.setIsAdded(true);
		app.dataManager.insertModule(module);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> activity.findViewById(R.id.list_view).isShown());
		View root = activity.getWindow().getDecorView();
		System.out.println("iTunes stand-in: " + itunes.getAddress() + ", forum stand-in: " + forum.getAddress());
		System.out.println("The screen shows: " + Screen.texts(root));

		// The decor view is measured and laid out again at its own size with EXACTLY specs, so
		// that draw() paints a settled layout. A zero width or height would make
		// Bitmap.createBitmap throw.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run, so the target folder must
		// already exist there.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png.getAbsolutePath());
		itunes.stop();
		forum.stop();
	}
}
