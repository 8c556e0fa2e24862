/*
 * Drives the Editer field of a launched MainActivity through its static entry points and checks
 * the field's state and the calls Engine records; each test ends by checking that closing the
 * board returns focus to the GL view.
 */
package com.lorrelio.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lorrelio.android.AppContext;
import com.meldatra.rotksea.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class EditerTest {
	private Editer editer;

	@Before
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Assumes the Editer is the first child of the first child of the content view.
		editer = (Editer) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		Engine.clear();
	}

	@Test
	public void typing() {
		Editer.startInputBoard("123", 300, 1);
		assertEquals(InputType.TYPE_CLASS_NUMBER, editer.getInputType());
		assertEquals("123", editer.getText().toString());
		// Appending "4" to "123" is expected as onInputChangeText(4, 3, 0); deleting 1 to 3 then
		// removes "23", leaving "14", reported as onInputDeleteText(1, 2).
		editer.getText().append("4");
		editer.getText().delete(1, 3);
		assertEquals(Arrays.asList("onInputPanelStart()", "onInputChangeText(4, 3, 0)", "onInputDeleteText(1, 2)"),
				Engine.calls());

		Editer.setMaxLength(3);
		// With a limit of 3 only "5" fits after "14", so the text becomes "145".
		editer.getText().append("567");
		assertEquals("145", editer.getText().toString());
		Editer.cursorMoveto(1);
		assertEquals(1, editer.getSelectionEnd());
		Editer.cursorSeelct(0, 2);
		assertEquals(0, editer.getSelectionStart());
		assertEquals(2, editer.getSelectionEnd());

		Editer.closeInputBoard();
		assertEquals("onInputPanelClose()", Engine.calls().get(Engine.calls().size() - 1));
		assertTrue(AppContext.getGLView().hasFocus());
	}

	@Test
	public void textTypeAndBackKey() {
		Editer.startInputBoard("", 300, 0);
		assertEquals(InputType.TYPE_CLASS_TEXT, editer.getInputType());
		editer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("onInputPanelStart()", "onInputPanelClose()"), Engine.calls());
		assertTrue(AppContext.getGLView().hasFocus());
	}
}
