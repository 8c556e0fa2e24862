/*
 * Checks that Font measures text and paints it into a bitmap of exactly the measured size, with
 * multi-line text stacked one line height per line and empty lines kept as wide as a space.
 */
package com.lorrelio.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorrelio.android.types.Size;
import com.meldatra.rotksea.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {
	@Test
	public void measureAndPaint() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Font font = Font.create("", 24);
		Size size = font.measure_text("Hello");
		assertTrue(size.w > 0 && size.h > 0);

		Bitmap bitmap = font.paint_string("Hello", Color.RED);
		assertEquals((int) size.w, bitmap.getWidth());
		assertEquals((int) size.h, bitmap.getHeight());
		assertTrue(red(bitmap, 0));
		assertNull(font.paint_string(null, Color.RED));

		// each line of a text is laid out under the one before
		Size lines = font.measure_text("Hello\nHi");
		// "Hello" is wider than "Hi", so the block takes the widest line's width and two line
		// heights.
		assertEquals(size.w, lines.w, 0);
		assertEquals(2 * size.h, lines.h, 0);
		bitmap = font.paint_string("Hello\nHi", Color.RED);
		assertEquals((int) lines.h, bitmap.getHeight());
		// Scanning from row size.h shows the second line was painted below the first.
		assertTrue(red(bitmap, (int) size.h));
	}

	private static boolean red(Bitmap bitmap, int top) {
		boolean red = false;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = top; y < bitmap.getHeight(); y++) {
				// Compares every pixel from row top down; one exact match is enough.
				red |= bitmap.getPixel(x, y) == Color.RED;
			}
		}
		return red;
	}

	@Test
	public void emptyLinesKeepWidth() {
		Font font = Font.create(null, 24);
		// An empty string measures like a single space, so its width is above zero.
		assertEquals(font.measure_text(" ").w, font.measure_text("").w, 0);
		assertTrue(font.measure_text("").w > 0);
		assertEquals(font.measure_text("a\n \nb").w, font.measure_text("a\n\nb").w, 0);
		assertEquals(font.measure_text(" \nab").w, font.measure_text("\nab").w, 0);
	}
}
