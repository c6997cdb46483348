/*
 * Runs the app to look at rather than to check. It launches MainActivity at a fixed phone size and
 * waits for the first row's image. It then prints every visible text and saves the drawn window as
 * a PNG.
 */
package com.norbevia.engsaying;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, not a test: `mvn -B -q test -Dtest=Start` launches it under Robolectric against
 * the server's stand-in, prints the texts on the first screen and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		// Picasso fetches the images from the stand-in.
		waitFor(() -> ((ImageView) main.premium_layout.list_View.getChildAt(0).findViewById(R.id.item_img_01)).getDrawable() != null);
		// One more second of looper time lets the other images and the layout settle before
		// drawing.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View screen = main.getWindow().getDecorView();
		print(screen);
		// Drawing the decor view into a real bitmap needs the NATIVE graphics mode set on the
		// class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Saved target/start.png");
	}

	static void print(View view) {
		// A hidden view is skipped with all its children, so closed overlays print nothing.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
