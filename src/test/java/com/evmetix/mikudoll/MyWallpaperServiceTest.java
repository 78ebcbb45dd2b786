/*
 * Drives the live wallpaper under Robolectric in place of the wallpaper system and checks its
 * behaviour from the frames it draws. start creates the engine, gives it a 480x854 surface, keeps
 * that surface's canvas and makes the wallpaper visible. run then advances the main looper and
 * turns the canvas's recorded draw calls into Frame records. touch and drag feed motion events to
 * the same engine. The tests cover the picker metadata, the settings screen, walking, hiding,
 * flight, dragging, the touch setting and custom backgrounds.
 */
package com.evmetix.mikudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ListView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the wallpaper in Robolectric as its host: the tests do the wallpaper system's part and read
 * what each frame draws.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {

    static final String BACKGROUND = "drawable/background with options inSampleSize=2 scaled to 480 x 854";
    static final int RIGHT_X = 480 - 120 + 33, LEFT_X = -33, STEP = 9;
    /**
     * Group 1 is the drawable's name, and groups 2 and 3 are the signed x and y at the end of the
     * line.
     */
    private static final Pattern DOLL = Pattern.compile("drawable/(\\w+) .*at \\((-?\\d+),(-?\\d+)\\)$");

    /** One frame: the background's description, then the doll drawn over it. */
    record Frame(String background, String doll, boolean mirrored, int x, int y) {
        static Frame of(String background, String line) {
            Matcher m = DOLL.matcher(line);
            assertTrue(line, m.find());
            // A horizontal scale of -1 in the drawn line is what marks the doll as mirrored.
            return new Frame(background, m.group(1), line.contains("scale -1.0 1.0"),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These fields are set by start and used by run, touch and drag, so every test calls start
     * before the others.
     */
    WallpaperService.Engine engine;
    SurfaceHolder holder;
    Canvas canvas;

    /** Does what the wallpaper system does: creates the service and its engine, gives it a 480x854 surface and shows it. */
    void start() {
        // The engine comes straight from onCreateEngine and is never attached by a wallpaper
        // manager, so the next line sets its drawing flag directly.
        engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        holder = engine.getSurfaceHolder();
        engine.onSurfaceChanged(holder, 0, 480, 854);
        // Locking and posting once gets the Canvas whose shadow records every draw; run reads only
        // this object, so the tests rely on later frames drawing to this same canvas.
        canvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(canvas);
        engine.onVisibilityChanged(true);
    }

    /** Lets ms pass on the main looper and gives the frames drawn meanwhile. */
    List<Frame> run(long ms) {
        // Clearing the history first means only frames drawn in this window are returned.
        shadowOf(canvas).resetCanvasHistory();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        String[] lines = shadowOf(canvas).getDescription().split("\n");
        List<Frame> frames = new ArrayList<>();
        // Lines are taken in pairs, background then doll, and any odd trailing line is dropped. An
        // empty history splits to a single empty string, so the loop never runs and the list is
        // empty.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            frames.add(Frame.of(lines[i], lines[i + 1]));
        }
        return frames;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Puts a finger on the doll of the last frame and drags it by (dx, dy) in 10 px steps. */
    void drag(Frame from, int dx, int dy) {
        // The touch lands 60 px right of and 100 px below the doll's drawn position.
        float x = from.x() + 60, y = from.y() + 100;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            // Step i moves to i tenths of the offset. With dx = -100 the moves are -10, -20 ...
            // -100, so the last one ends exactly at x + dx.
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f);
        }
    }

    /**
     * Throws on an empty list, so callers use it only after windows that drew at least one frame.
     */
    static Frame last(List<Frame> frames) {
        return frames.get(frames.size() - 1);
    }

    /** What the wallpaper picker reads: the only service that answers the wallpaper intent, with its meta-data. */
    static WallpaperInfo info() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service must answer the wallpaper intent, or the picker's choice would be
        // ambiguous.
        assertEquals(1, found.size());
        return new WallpaperInfo(context, found.get(0));
    }

    @Test
    public void wallpaperSystemFindsTheServiceAndItsDescription() throws Exception {
        WallpaperInfo info = info();
        assertEquals(MyWallpaperService.class.getName(), info.getServiceName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wallpaper_description),
                info.loadDescription(RuntimeEnvironment.getApplication().getPackageManager()).toString());
    }

    @Test
    public void pickerSettingsShowBothSettingsAndWriteWhatTheEngineReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(context, info().getSettingsActivity());
        assertEquals(MyPreferenceActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ListView list = Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get().getListView();
        // The settings screen must list exactly these two keys, in this order.
        assertEquals(2, list.getCount());
        assertEquals("touch", ((Preference) list.getItemAtPosition(0)).getKey());
        assertEquals("image_custom", ((Preference) list.getItemAtPosition(1)).getKey());
        list.performItemClick(null, 0, 0);
        // The read defaults to true, so it passes only if clicking the first item wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("touch", true));
    }

    @Test
    public void walksUpAndDownTheRightEdgeOverTheBackground() {
        start();
        run(400);
        // After the first 400 ms, nothing is drawn in the next 399 ms and one frame is drawn in
        // the next 1 ms, which pins the frame period at 400 ms.
        assertEquals(0, run(399).size());
        assertEquals(1, run(1).size());
        List<Frame> frames = new ArrayList<>();
        boolean top = false, bottom = false;
        // The loop stops once the doll has been seen past both turning points, or after 3000
        // frames.
        for (int i = 0; i < 3000 && !(top && bottom); i++) {
            Frame frame = run(400).get(0);
            assertTrue(frame.background(), frame.background().contains(BACKGROUND));
            assertEquals(RIGHT_X, frame.x());
            assertTrue(frame.mirrored());
            // The doll may overshoot each limit by at most one step: y stays within 11 to 663.
            assertTrue(frame.y() >= 20 - STEP && frame.y() <= 854 - 200 + STEP);
            top |= frame.y() < 20;
            bottom |= frame.y() > 854 - 200;
            frames.add(frame);
        }
        assertTrue("turned back at the top and at the bottom", top && bottom);
        for (int i = 1; i < frames.size(); i++) {
            int dy = frames.get(i).y() - frames.get(i - 1).y();
            // charAt(5) is the digit after "troll", so troll1 gives 0.
            int from = frames.get(i - 1).doll().charAt(5) - '1', to = frames.get(i).doll().charAt(5) - '1';
            assertEquals(STEP, Math.abs(dy));
            // Down steps forward through troll1..troll3, up steps backward.
            assertEquals((from + (dy > 0 ? 1 : 2)) % 3, to);
        }
    }

    @Test
    public void drawsNothingWhileHiddenAndStopsWithItsSurface() {
        start();
        run(400);
        engine.onVisibilityChanged(false);
        assertEquals(0, run(4000).size());
        engine.onVisibilityChanged(true);
        // Eleven frames in 4000 ms at one per 400 ms means frames fall at both ends of the window,
        // from 0 to 4000.
        assertEquals(11, run(4000).size());
        engine.onSurfaceDestroyed(holder);
        assertEquals(0, run(4000).size());
    }

    @Test
    public void jumpsAcrossToTheOtherEdgeAfterTenSeconds() throws InterruptedException {
        start();
        run(400);
        // This sleeps in real time rather than idling the looper.
        Thread.sleep(10_000);
        List<Frame> frames = run(3000);
        // Only the flight frames are checked here; the walking frames before and after them are
        // ignored.
        List<Frame> flight = frames.stream().filter(f -> f.doll().equals("troll_vuela")).toList();
        assertTrue(flight.size() > 20);
        for (int i = 1; i < flight.size(); i++) {
            Frame before = flight.get(i - 1), now = flight.get(i);
            // An arc: 15 px left and up by 4 until the middle of the screen, then down by 4; the
            // frame that lands past the edge is drawn twice.
            boolean landing = before.x() < 0;
            assertEquals(landing ? before.x() : before.x() - 15, now.x());
            // For example, when x goes from 300 to 285, 285 is at least 180, so y changes by -4.
            // Going from 180 to 165 gives +4.
            assertEquals(landing ? 0 : now.x() >= 480 / 2 - 60 ? -4 : 4, now.y() - before.y());
        }
        Frame landed = last(frames);
        // The flight ends at -33, the left edge, with an unmirrored walking frame.
        assertEquals(LEFT_X, landed.x());
        assertTrue(landed.doll().matches("troll[123]") && !landed.mirrored());
    }

    @Test
    public void dragsTheDollWithAFingerAndThrowsItToTheOtherEdge() {
        start();
        Frame walking = last(run(400));
        // A finger away from the doll moves nothing.
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        touch(MotionEvent.ACTION_MOVE, 70, 70);
        touch(MotionEvent.ACTION_UP, 70, 70);
        walking = last(run(400));
        assertEquals(RIGHT_X, walking.x());

        drag(walking, -100, 50);
        Frame dragged = last(run(400));
        // While held, the doll is drawn with troll4, and it follows the finger exactly.
        assertEquals("troll4", dragged.doll());
        assertEquals(walking.x() - 100, dragged.x());
        assertEquals(walking.y() + 50, dragged.y());

        // The finger is released at the same offset from the doll that drag used.
        touch(MotionEvent.ACTION_UP, dragged.x() + 60, dragged.y() + 100);
        List<Frame> frames = run(3000);
        assertEquals("troll_vuela", frames.get(0).doll());
        // The first frame after release is already a flight step, 15 px left of where the doll was
        // dropped.
        assertEquals(dragged.x() - 15, frames.get(0).x());
        assertEquals(LEFT_X, last(frames).x());
    }

    @Test
    public void dragReleasedAwayFromTheDollStillEndsInAFlight() {
        start();
        // Here the doll is dragged 100 px left and the finger is then moved off it before release.
        drag(last(run(400)), -100, 0);
        touch(MotionEvent.ACTION_MOVE, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        List<Frame> frames = run(3000);
        assertEquals("troll_vuela", frames.get(0).doll());
        // The flight still starts, but it ends back at the right edge.
        assertEquals(RIGHT_X, last(frames).x());
    }

    @Test
    public void touchSettingTurnsDraggingOffAndOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the engine sees the value when start creates it.
        prefs.edit().putBoolean("touch", false).commit();
        start();
        Frame walking = last(run(400));
        drag(walking, -100, 0);
        assertEquals(RIGHT_X, last(run(400)).x());

        // This is switched on after start with no restart, so the engine must read the setting
        // while it is running.
        prefs.edit().putBoolean("touch", true).commit();
        walking = last(run(400));
        drag(walking, -100, 0);
        assertEquals("troll4", last(run(400)).doll());
    }

    @Test
    public void customBackgroundIsScaledToTheSurfaceAndMissingOrUndecodableFileGivesTheBundledOne() throws IOException {
        File first = image(1000), second = image(2000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("image_custom", first.getPath()).commit();
        start();
        // The 1000x1500 file is decoded at inSampleSize 2 (500 wide) and then scaled to the
        // surface.
        assertTrue(last(run(400)).background().contains("file:" + first.getPath() + " with options inSampleSize=2 scaled to 480 x 854"));

        prefs.edit().putString("image_custom", second.getPath()).commit();
        // A changed path is picked up at the next frame. The 2000x3000 file uses inSampleSize 4,
        // which again gives 500 wide.
        assertTrue(last(run(400)).background().contains("file:" + second.getPath() + " with options inSampleSize=4 scaled to 480 x 854"));

        prefs.edit().putString("image_custom", new File(tmp.getRoot(), "none.png").getPath()).commit();
        // A path with no file behind it falls back to the bundled background.
        assertTrue(last(run(400)).background().contains(BACKGROUND));

        // As on a device, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // An empty text file exercises the case where decoding yields null, which also falls back
        // to the bundled background.
        prefs.edit().putString("image_custom", tmp.newFile("notes.txt").getPath()).commit();
        assertTrue(last(run(400)).background().contains(BACKGROUND));
    }

    File image(int width) throws IOException {
        File file = tmp.newFile(width + ".png");
        // The image is blank, with a height of 1.5 times its width, so only its size matters to
        // the test.
        ImageIO.write(new BufferedImage(width, width * 3 / 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
