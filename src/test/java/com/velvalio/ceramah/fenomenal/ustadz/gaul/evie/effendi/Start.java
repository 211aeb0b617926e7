/*
 * Launches MainActivity through a full create, start and resume, draws its whole window into a
 * bitmap, and writes that to target/start.png. NATIVE graphics mode makes the drawing produce real
 * pixels. Nothing is asserted, so the test fails only if the launch, the drawing or the file write
 * throws.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric stands for the Android host. Launches MainActivity and saves a picture
 * of its screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws if the window has zero width or height, so this also checks that
		// layout ran.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", "start.png");
		// The target folder is created first, so the write works from a clean tree.
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
