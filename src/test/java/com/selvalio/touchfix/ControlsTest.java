/*
 * Tests for the on-screen controls, driven through the harness. Each test launches the activity at
 * a UI state, often past the credits, then dispatches touch or key events and moves the clock. It
 * checks the overlay views and the ordered calls that ShadowTouchFixNative.received() lists.
 * Changes made to fields such as uiState, sitState, loading and the name fields only show after
 * the clock moves, so each change is followed by advance before the next assertion. Events that
 * reach the player view are collected in unityEvents.
 */
package com.selvalio.touchfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.ShadowTouchFixNative;

/** Jobs 3 to 8 and 11: credits, arrows, sit, touch forwarding, back and mouse, naming, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends TouchFixHarness {
    /**
     * Draws the credits onto a Canvas that records each drawText string instead of painting, so
     * the list holds the credits lines in draw order; other draw calls fall through to the plain
     * Canvas.
     */
    private List<String> creditsText() {
        final List<String> texts = new ArrayList<>();
        credits().draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void creditsCoverTheGameUntilATapAndTheGameGoesOn() {
        // At launch the credits cover the game, and its text shows they will start by themselves
        // or on a tap.
        ready(1);
        assertTrue(credits().isShown());
        assertTrue(creditsText().contains("Starting automatically · Tap to continue"));
        ShadowTouchFixNative.loading = true;
        // While loading is true the tap is consumed (dispatch returns true), yet nothing reaches
        // the player view and no touch record is made.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, GAME));
        assertTrue(touch(MotionEvent.ACTION_UP, 0, GAME));
        assertTrue(unityEvents.isEmpty());
        assertFalse(ShadowTouchFixNative.received().toString().contains("touch"));
        // A second later the credits remain, now with the starting text, because loading is still
        // true.
        advance(1_000);
        assertTrue(credits().isShown());
        assertTrue(creditsText().contains("Starting game..."));
        ShadowTouchFixNative.loading = false;
        // Once loading turns false, 300 ms more is enough for the credits to close.
        advance(300);
        assertFalse(credits().isShown());
    }

    @Test
    public void creditsEnd15SecondsAfterTheAdvanceWhileTheGameStillLoads() {
        ready(1);
        ShadowTouchFixNative.loading = true;
        touch(MotionEvent.ACTION_DOWN, 0, GAME);
        touch(MotionEvent.ACTION_UP, 0, GAME);
        // Counted from the tap: at 14.5 s the credits still show, and by 15.5 s they are gone
        // although loading never became false.
        advance(14_500);
        assertTrue(credits().isShown());
        advance(1_000);
        assertFalse(credits().isShown());
    }

    @Test
    public void arrowsFollowTheUiStateAndPressTheirCodes() {
        // At UI state 0 the arrow panel stays hidden, and at state 1 it appears after one 100 ms
        // step.
        readyPastCredits(0);
        assertFalse(panel().isShown());
        ShadowTouchFixNative.uiState = 1;
        advance(100);
        assertTrue(panel().isShown());
        final float[] left = center(arrow(0));
        touch(MotionEvent.ACTION_DOWN, 0, left);
        assertTrue(arrow(0).isPressed());
        touch(MotionEvent.ACTION_UP, 0, left);
        ShadowTouchFixNative.uiState = 2;
        advance(100);
        touch(MotionEvent.ACTION_DOWN, 0, left);
        touch(MotionEvent.ACTION_UP, 0, left);
        // The same left-arrow tap presses code 5 at state 1 and code 12 at state 2; each press and
        // release is recorded once, in order.
        assertEquals(List.of("press 5", "release 5", "press 12", "release 12"),
            ShadowTouchFixNative.received());
        assertTrue(arrow(2).isEnabled());

        // At state 3 the down arrow is disabled while up stays enabled; at state 5 up is hidden
        // and disabled, down shows the multiplication sign, and the panel sits at the bottom
        // centre.
        ShadowTouchFixNative.uiState = 3;
        advance(100);
        assertFalse(arrow(2).isEnabled());
        assertTrue(arrow(1).isEnabled());
        ShadowTouchFixNative.uiState = 5;
        advance(100);
        assertFalse(arrow(1).isShown());
        assertFalse(arrow(1).isEnabled());
        assertEquals("\u00d7", arrow(2).getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
            ((FrameLayout.LayoutParams) panel().getLayoutParams()).gravity);
    }

    @Test
    public void slidingOffCancelsAndTwoFingersOnOneArrowPressOnce() {
        readyPastCredits(1);
        final float[] right = center(arrow(3));
        touch(MotionEvent.ACTION_DOWN, 0, right);
        // Sliding 150 px up and left leaves the right arrow, which unpresses it, so the final UP
        // reports cancel 6 instead of release 6.
        touch(MotionEvent.ACTION_MOVE, 0, right[0] - 150f, right[1] - 150f);
        assertFalse(arrow(3).isPressed());
        touch(MotionEvent.ACTION_UP, 0, right[0] - 150f, right[1] - 150f);
        assertEquals(List.of("press 6", "cancel 6"), ShadowTouchFixNative.received());

        ShadowTouchFixNative.reset();
        touch(MotionEvent.ACTION_DOWN, 0, right);
        // A second finger landing 2 px beside the first on the same arrow adds no press, and
        // lifting it leaves the arrow held until finger 0 lifts; neither finger reaches the player
        // view.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, right[0], right[1], right[0] + 2f, right[1]);
        touch(MotionEvent.ACTION_POINTER_UP, 1, right[0], right[1], right[0] + 2f, right[1]);
        assertTrue(arrow(3).isPressed());
        touch(MotionEvent.ACTION_UP, 0, right);
        assertEquals(List.of("press 6", "release 6"), ShadowTouchFixNative.received());
        assertTrue(unityEvents.isEmpty());
    }

    @Test
    public void sitButtonFollowsTheSitStateAndSitsOnAReleaseInside() {
        readyPastCredits(1);
        // At sitState 0 the button is GONE; at 1 it shows disabled at 0.30 alpha, so the tap that
        // follows sends nothing.
        assertEquals(View.GONE, sit().getVisibility());
        ShadowTouchFixNative.sitState = 1;
        advance(100);
        assertTrue(sit().isShown());
        assertFalse(sit().isEnabled());
        assertEquals(0.30f, sit().getAlpha(), 0.001f);
        final float[] center = center(sit());
        touch(MotionEvent.ACTION_DOWN, 0, center);
        touch(MotionEvent.ACTION_UP, 0, center);
        ShadowTouchFixNative.sitState = 2;
        advance(100);
        assertTrue(sit().isEnabled());
        touch(MotionEvent.ACTION_DOWN, 0, center);
        // Releasing 100 px to the left, outside the button, sends nothing, so the empty list
        // covers both the disabled tap and this one.
        touch(MotionEvent.ACTION_UP, 0, center[0] - 100f, center[1]);
        assertTrue(ShadowTouchFixNative.received().isEmpty());
        touch(MotionEvent.ACTION_DOWN, 0, center);
        touch(MotionEvent.ACTION_UP, 0, center);
        // Only a press and release both inside the enabled button send sit.
        assertEquals(List.of("sit"), ShadowTouchFixNative.received());
    }

    @Test
    public void gameFingersReachTheGameNormalisedAndControlFingersStayOff() {
        readyPastCredits(1);
        final View surface = unity().getChildAt(0);
        final int[] origin = new int[2];
        surface.getLocationOnScreen(origin);
        // The expected position is relative to the surface's screen origin, divided by its size,
        // with three decimals and Locale.ROOT so the separator is a dot; for a 320 by 200 surface
        // at 0,0, GAME gives 0.500 0.500.
        final String at = String.format(Locale.ROOT, "%.3f %.3f",
            (GAME[0] - origin[0]) / surface.getWidth(), (GAME[1] - origin[1]) / surface.getHeight());
        touch(MotionEvent.ACTION_DOWN, 0, GAME);
        touch(MotionEvent.ACTION_MOVE, 0, GAME);
        touch(MotionEvent.ACTION_UP, 0, GAME);
        // Each record reads touch, pointer id, action, x, y; down, move and up give actions 0, 1
        // and 2.
        assertEquals(List.of("touch 0 0 " + at, "touch 0 1 " + at, "touch 0 2 " + at),
            ShadowTouchFixNative.received());

        ShadowTouchFixNative.reset();
        unityEvents.clear();
        final float[] up = center(arrow(1));
        // Finger 0 holds the up arrow and finger 1 lands on the game, so the player view gets a
        // plain ACTION_DOWN holding only pointer id 1.
        touch(MotionEvent.ACTION_DOWN, 0, up);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, up[0], up[1], GAME[0], GAME[1]);
        assertEquals(1, unityEvents.size());
        assertEquals(MotionEvent.ACTION_DOWN, unityEvents.get(0).getAction());
        assertEquals(1, unityEvents.get(0).getPointerCount());
        assertEquals(1, unityEvents.get(0).getPointerId(0));
        // Moving finger 1 to y 10000, far past the surface, yields a record starting touch 1 3
        // after press 3 and the first touch.
        touch(MotionEvent.ACTION_MOVE, 0, up[0], up[1], GAME[0], 10_000f);
        assertEquals(List.of("press 3", "touch 1 0 " + at),
            ShadowTouchFixNative.received().subList(0, 2));
        assertTrue(ShadowTouchFixNative.received().get(2).startsWith("touch 1 3 "));
    }

    @Test
    public void backKeyHoldsAction14AndMousePassesThroughInMouseMode() {
        readyPastCredits(1);
        // Back key down and up give press 14 and release 14; onBackPressed gives a press whose
        // release only comes once the clock moves on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertEquals(List.of("press 14", "release 14", "press 14"), ShadowTouchFixNative.received());
        advance(100);
        assertEquals("release 14", ShadowTouchFixNative.received().get(3));

        ShadowTouchFixNative.reset();
        // A mouse-tool event is recorded as mouse and reaches the player view with its position
        // and tool type unchanged.
        final MotionEvent mouse = event(MotionEvent.TOOL_TYPE_MOUSE, MotionEvent.ACTION_DOWN, GAME);
        activity.dispatchTouchEvent(mouse);
        assertEquals(List.of("mouse"), ShadowTouchFixNative.received());
        assertEquals(1, unityEvents.size());
        assertEquals(mouse.getX(), unityEvents.get(0).getX(), 0f);
        assertEquals(MotionEvent.TOOL_TYPE_MOUSE, unityEvents.get(0).getToolType(0));
    }

    private AlertDialog nameDialog() {
        // The naming dialog is whatever dialog opened last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText nameInput() {
        // The name field is the first EditText found depth first under the dialog's decor view.
        return find(nameDialog().getWindow().getDecorView(), EditText.class).get(0);
    }

    private Button confirm() {
        // Finds Confirm by its label and fails the test if no such button exists.
        for (Button button : find(nameDialog().getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals("Confirm")) return button;
        }
        throw new AssertionError("no Confirm button");
    }

    /** The game asks for a name under this token, with text "Ada" and a limit of 12. */
    private AlertDialog askForName(int token) {
        // The request is picked up on the next clock step, so the returned dialog is the one
        // opened for this token.
        readyPastCredits(1);
        ShadowTouchFixNative.nameText = "Ada";
        ShadowTouchFixNative.nameLimit = 12;
        ShadowTouchFixNative.nameToken = token;
        advance(100);
        return nameDialog();
    }

    @Test
    public void namingDialogTakesTheGameTextRefusesBlankAndSubmitsOnce() {
        assertTrue(askForName(7).isShowing());
        final List<String> texts = new ArrayList<>();
        for (TextView view : find(nameDialog().getWindow().getDecorView(), TextView.class)) {
            texts.add(view.getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("Name your deathcard"));
        assertEquals("Ada", nameInput().getText().toString());
        // The field's first filter is a LengthFilter carrying the game's limit of 12.
        assertEquals(12, ((InputFilter.LengthFilter) nameInput().getFilters()[0]).getMax());

        // Whitespace-only text disables Confirm, and the done action shows an error instead of
        // submitting.
        nameInput().setText("   ");
        assertFalse(confirm().isEnabled());
        nameInput().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Enter a name", nameInput().getError().toString());
        assertTrue(ShadowTouchFixNative.received().isEmpty());

        nameInput().setText("Bartholomew");
        // The limit is read at click time: with a limit of 4 the 11-letter name is refused and the
        // dialog stays open; with 12 it is accepted and the dialog closes.
        ShadowTouchFixNative.nameLimit = 4;
        confirm().performClick();
        assertTrue(nameDialog().isShowing());
        ShadowTouchFixNative.nameLimit = 12;
        confirm().performClick();
        assertFalse(nameDialog().isShowing());
        assertEquals("Bartholomew", ShadowTouchFixNative.acceptedName);
        // 500 ms later the same closed dialog is still the latest, so the accepted request opened
        // no new one.
        final AlertDialog closed = nameDialog();
        advance(500);
        assertFalse(nameDialog().isShowing());
        assertSame(closed, nameDialog());
        // Each attempt is recorded with the token, the name and the game's answer.
        assertEquals(List.of("name 7 Bartholomew refused", "name 7 Bartholomew accepted"),
            ShadowTouchFixNative.received());
    }

    @Test
    public void pausingClosesTheNamingDialogAndResumingRestoresTheDraft() {
        final AlertDialog first = askForName(3);
        nameInput().setText("Draft");
        // Pausing closes the dialog at once, and it does not reopen while paused.
        controller.pause();
        assertFalse(first.isShowing());
        advance(200);
        assertFalse(nameDialog().isShowing());
        // Resuming opens a new dialog instance that holds the unsent draft.
        controller.resume();
        advance(100);
        assertNotSame(first, nameDialog());
        assertTrue(nameDialog().isShowing());
        assertEquals("Draft", nameInput().getText().toString());
    }

    @Test
    public void focusLossAndPauseReleaseHeldControls() {
        readyPastCredits(1);
        final float[] left = center(arrow(0));
        touch(MotionEvent.ACTION_DOWN, 0, left);
        // Losing focus while the left arrow is held cancels it, then releases everything, and
        // unpresses the arrow.
        controller.windowFocusChanged(false);
        assertEquals(List.of("press 5", "cancel 5", "release-all"), ShadowTouchFixNative.received());
        assertFalse(arrow(0).isPressed());

        ShadowTouchFixNative.reset();
        // reset also clears uiState, so it is set again before focus returns and the arrows come
        // back.
        ShadowTouchFixNative.uiState = 1;
        controller.windowFocusChanged(true);
        advance(100);
        touch(MotionEvent.ACTION_DOWN, 0, left);
        controller.pause();
        assertEquals(List.of("press 5", "cancel 5", "release-all"), ShadowTouchFixNative.received());
    }
}
