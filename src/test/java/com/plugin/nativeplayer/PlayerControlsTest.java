/*
 * Exercises the player's on-screen controls against a real playback of the ten-minute served WAV:
 * overlay hiding, lock, aspect, seeking, menus, volume and brightness, rotation,
 * picture-in-picture and subtitle styling. Controls are found the way a user sees them, by shown
 * text or content description through control, which the episode tests also use. Native graphics
 * mode makes drawables render real pixels, so icon colours can be read back from a bitmap. open
 * waits for the started event before any control is touched.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The controls, the menus, subtitles and audio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControlsTest {

    private final Harness h = new Harness();

    @After
    public void close() {
        h.close();
    }

    private PlayerActivity open(String extra) throws Exception {
        PlayerActivity p = h.play(extra);
        h.event("started", 20);
        return p;
    }

    /**
     * Collects every view under the decor whose text or content description contains name,
     * ignoring case, and returns the first one actually shown, so a hidden overlay or a locked
     * screen yields null.
     */
    static View control(PlayerActivity p, String name) {
        ArrayList<View> out = new ArrayList<>();
        p.getWindow().getDecorView().findViewsWithText(out, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        return out.stream().filter(v -> v.isShown()).findFirst().orElse(null);
    }

    @Test
    public void controlsHideAfterAFewSecondsAndTheFirstInputOnlyShowsThem() throws Exception {
        PlayerActivity p = open("");
        assertEquals(View.VISIBLE, p.overlay.getVisibility());
        // Five seconds of looper time with no input is enough for the overlay to hide.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, p.overlay.getVisibility());
        boolean playing = p.getEngine().isPlaying();
        // The first key press after hiding only brings the overlay back; the playing state is
        // compared to show it was not toggled.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, p.overlay.getVisibility());
        assertEquals(playing, p.getEngine().isPlaying());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // A tap, down then up, likewise shows the overlay without closing the activity.
        p.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        p.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, p.overlay.getVisibility());
        assertFalse(p.isFinishing());
    }

    @Test
    public void iconsAreDrawnAndAmberWhenFocused() throws Exception {
        PlayerActivity p = open("");
        ImageButton back = (ImageButton) control(p, "back");
        // Draws the back icon in its focused state into a 40 × 40 bitmap and scans all 1600 pixels
        // for the exact ARGB value checked, so any one pixel of that colour passes.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        back.getDrawable().setBounds(0, 0, 40, 40);
        back.getDrawable().setState(new int[] {android.R.attr.state_focused});
        back.getDrawable().draw(new Canvas(b));
        boolean amber = false;
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) amber |= b.getPixel(x, y) == 0xFFF59E0B;
        assertTrue(amber);
        // While playing, the play control reads Pausa; once paused it reads Play.
        assertEquals("Pausa", ((Button) control(p, "play")).getText().toString());
    }

    @Test
    public void lockedOnlyUnlockAnswers() throws Exception {
        PlayerActivity p = open("");
        // Locking hides the other controls, so control finds no shown play button.
        control(p, "lock").performClick();
        assertTrue(p.getLocked());
        assertNull(control(p, "play"));
        p.onBackPressed();
        assertFalse(p.isFinishing());
        // The play-pause key is consumed, returning true, yet playback keeps going: while locked
        // only the unlock control acts.
        assertTrue(p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(p.getEngine().isPlaying());
        control(p, "unlock").performClick();
        assertFalse(p.getLocked());
        control(p, "play").performClick();
        assertFalse(p.getEngine().isPlaying());
        assertEquals("Play", ((Button) control(p, "play")).getText().toString());
    }

    @Test
    public void aspectCyclesFitFillZoom() throws Exception {
        PlayerActivity p = open("");
        // Feeds a 16:9 video size so the aspect modes have something to lay out.
        p.onVideoSize(1600, 900);
        // The video container is the content view's first child and the surface sits two levels
        // below it.
        View video = ((ViewGroup) p.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        View surface = ((ViewGroup) ((ViewGroup) video).getChildAt(0)).getChildAt(0);
        assertEquals("fit", p.getAspect());
        control(p, "aspect").performClick();
        assertEquals("fill", p.getAspect());
        // In fill the surface spans its parent's full width.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        control(p, "aspect").performClick();
        assertEquals("zoom", p.getAspect());
        control(p, "aspect").performClick();
        assertEquals("fit", p.getAspect());
    }

    @Test
    public void rewindStopsAtTheStart() throws Exception {
        PlayerActivity p = open("");
        control(p, "play").performClick();
        p.seekTo(3000);
        // From 3 s a ten-second rewind would land at -7 s; it is held at 0 instead.
        control(p, "rew10").performClick();
        assertTrue(Harness.until(() -> p.getEngine().getPosition() == 0, 5));
    }

    @Test
    public void menusOpenChooseAndCloseOnBack() throws Exception {
        PlayerActivity p = open("");
        control(p, "speed").performClick();
        assertNotNull(p.menu);
        // Back closes an open menu instead of finishing the activity.
        p.onBackPressed();
        assertNull(p.menu);
        assertFalse(p.isFinishing());
        control(p, "subs").performClick();
        assertNotNull(control(p, "Sottotitoli: off"));
        // Choosing an item closes the menu.
        control(p, "Sottotitoli: off").performClick();
        assertNull(p.menu);
        control(p, "speed").performClick();
        control(p, "2.0x").performClick();
        assertNull(p.menu);
    }

    @Test
    public void volumeAndBrightnessSliders() throws Exception {
        PlayerActivity p = open("");
        AudioManager am = p.getSystemService(AudioManager.class);
        control(p, "volume").performClick();
        // Each slider menu's first child is its SeekBar.
        SeekBar s = (SeekBar) ((ViewGroup) p.menu).getChildAt(0);
        // setProgress from code reports the change as not made by the user, and the volume must
        // not follow it; only the listener call with fromUser true sets the stream volume to 3.
        s.setProgress(3);
        assertFalse(am.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        shadowOf(s).getOnSeekBarChangeListener().onProgressChanged(s, 3, true);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        control(p, "brightness").performClick();
        SeekBar b = (SeekBar) ((ViewGroup) p.menu).getChildAt(0);
        shadowOf(b).getOnSeekBarChangeListener().onProgressChanged(b, 40, true);
        // Progress 40 becomes a window brightness of 0.4.
        assertEquals(0.4f, p.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void rotateAndPictureInPicture() throws Exception {
        PlayerActivity p = open("");
        // The first rotate press asks for sensor portrait, the next for sensor landscape.
        control(p, "rotate").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, p.getRequestedOrientation());
        control(p, "rotate").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
        control(p, "pip").performClick();
        assertTrue(p.isInPictureInPictureMode());
    }

    @Test
    public void subtitlesAreStyledFromTheArguments() throws Exception {
        PlayerActivity p = open(",\"subSize\":\"l\",\"subColor\":\"yellow\",\"subBg\":\"none\",\"subBold\":true,\"subPos\":\"top\"");
        TextView subs = p.subsView;
        // Size l is 26 sp, turned into pixels with the scaled density.
        assertEquals(26f * p.getResources().getDisplayMetrics().scaledDensity, subs.getTextSize(), 0.01f);
        assertEquals(Color.YELLOW, subs.getCurrentTextColor());
        assertEquals(Typeface.BOLD, subs.getTypeface().getStyle() & Typeface.BOLD);
        // Only the vertical part of the gravity is compared.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) subs.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // Setting cue text makes the subtitle view visible.
        p.showCues("Ciao");
        assertEquals(View.VISIBLE, subs.getVisibility());
    }
}
