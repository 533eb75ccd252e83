/*
 * Starts the app as the phone, lets 3 s of scheduled work run, then prints every visible non-empty
 * text and renders the whole window to a PNG. printTexts walks the view tree depth first and stops
 * at hidden views, so text under a hidden parent is never printed.
 */
package com.tornebex.techble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): runs the app as the phone it targets, prints the texts on screen and
 * writes target/screenshots/main.png. It runs alone: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PhoneTest {
	@Test
	public void start() throws Exception {
		startPhone();
		idle(3000);
		View decor = main.getWindow().getDecorView();
		printTexts(decor);
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw()
		// produce real pixels instead of an empty image.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + new File(dir, "main.png").getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[screen] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
