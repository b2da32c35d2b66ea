/*
 * Brings up the launcher against the harness's stub server and runs the looper for half a second
 * so its first requests can answer. It then draws the activity's decor view into a bitmap and
 * writes it out as a PNG. The NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package com.telvalor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telvalor.activities.BBLauncher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: the server replacement and BBLauncher under Robolectric, the
 * host. It leaves a picture of the launcher screen in target/ and prints its path. Run it with
 * mvn test -Dtest=AppHost (its name keeps it out of the test run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppHarness {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + server.address());
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		settle();
		View screen = launcher.getWindow().getDecorView();
		// The size is taken after settle. A view that has not been laid out has width zero, and
		// createBitmap throws for a zero size.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/launcher.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Launcher screen: " + file);
	}
}
