/*
 * Both tests open the picker from the toolbar, touch its saturation/brightness square through
 * Screen.pick, then press Cancel or OK, and check that only OK changes the drawing.
 */
package com.dalvorix.scribble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pen and canvas colour through the served colour picker. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Test
	public void penColourOkSetsChosenColourAndKeepsEffect() {
		Screen screen = new Screen();
		screen.click(R.id.b_effect);
		// A blur effect is chosen first, so the test can check that changing the colour keeps the
		// effect.
		shadowOf(Screen.dialog()).clickOnItem(2);

		screen.click(R.id.sketch_color);
		Screen.pick(1, 0);
		Screen.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Color.BLACK, screen.drawing.getColor());

		screen.click(R.id.sketch_color);
		int red = Screen.pick(1, 0);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// Full saturation at zero darkness gives red. Only the alpha and red channels are checked.
		assertEquals(0xFFFF0000, red & 0xFFFF0000);
		assertEquals(red, screen.drawing.drawPaint.getColor());
		assertTrue(screen.drawing.drawPaint.getMaskFilter() instanceof BlurMaskFilter);
	}

	@Test
	public void canvasColourOkTurnsBackgroundOrClearsOnWhite() {
		Screen screen = new Screen();
		screen.stroke();

		screen.click(R.id.canvas_color);
		Screen.pick(1, 0);
		Screen.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Color.WHITE, Screen.background(screen.drawing));

		screen.click(R.id.canvas_color);
		int red = Screen.pick(1, 0);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(red, Screen.background(screen.drawing));
		assertEquals(0, screen.canvas.clears);

		screen.click(R.id.canvas_color);
		// Zero saturation at zero darkness is white, and choosing white clears the canvas once
		// instead of only changing its background.
		Screen.pick(0, 0);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.WHITE, Screen.background(screen.drawing));
		assertEquals(1, screen.canvas.clears);
	}
}
