/*
 * Tests CloudSky's grid of cloud images and videos against the stub server. It covers listing
 * order and popup attributes, restore of picked files and of one file, share, remove, the info
 * dialog, selection by long press, tap and multi-selection, back handling, and the full-screen
 * pager. sky() writes each file with a blue .thumb, a day older per index, opens the activity and
 * waits until the tiles and the static attribute arrays match the listing. The helpers idle the
 * main looper after each gesture, and the restored and shared files are found through paths the
 * app stores in preferences.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/** CloudSky's grid, its tile actions and buttons (info among them), and the full-screen pager. */
public class CloudSkyTest extends AppTest {
    /**
     * Listed newest first, so tile 0 is a.jpg, tile 1 b.png and tile 2 c.jpeg.
     */
    static final String[] NAMES = {"a.jpg", "b.png", "c.jpeg"};

    /** Puts each image (red) with its <name>.thumb PNG (blue) in the account's folder, a day older each, and opens CloudSky. */
    CloudSky sky(String user, String kind, String... names) throws Exception {
        // account() returns the user name, so its folders are in place before files are added.
        File dir = new File(accountDir(account(user)), "CloudSky/" + kind);
        for (int i = 0; i < names.length; i++) {
            // image() only makes pictures, so .mp4 names get 3000 zero bytes instead.
            File full = names[i].endsWith(".mp4") ? Files.write(new File(dir, names[i]).toPath(), new byte[3000]).toFile() : image(dir, names[i], Color.RED);
            File thumb = new File(dir, base(names[i]) + ".thumb");
            // image() writes JPEG unless the name ends in .png, so the thumbnail is written as
            // <base>.thumb.png to get PNG and then renamed to <base>.thumb.
            image(dir, thumb.getName() + ".png", Color.BLUE).renameTo(thumb);
            // (i + 1) days back, so names[0] is newest; the file and its thumbnail share a time.
            for (File f : new File[]{full, thumb}) f.setLastModified(System.currentTimeMillis() - (i + 1) * 86400000L);
        }
        CloudSky a = Robolectric.buildActivity(CloudSky.class).setup().get();
        if (kind.equals("Videos")) a.findViewById(R.id.ll_Videos).performClick();
        // Comparing with the static stringArr_FileExt waits until this listing's attributes are
        // loaded, not ones left by an earlier test.
        waitFor(() -> a.arrListStr_FileExt.size() == names.length && Arrays.asList(CloudSky.stringArr_FileExt).equals(a.arrListStr_FileExt) && a.gv.getChildCount() == names.length);
        return a;
    }

    /**
     * Cuts at the last dot: "c.jpeg" gives "c"; a name with no dot would throw.
     */
    static String base(String name) { return name.substring(0, name.lastIndexOf('.')); }

    File server(String user, String name) { return new File(accountDir(user), "CloudSky/Images/" + name); }

    static View tile(CloudSky a, int i) { return a.gv.getChildAt(i); }

    static String popup(CloudSky a, int i) {
        tile(a, i).findViewById(R.id.ibDots).performClick();
        View p = a.myPopupWindow_GLOBAL.getContentView();
        return text(p, R.id.tvFileName) + " " + text(p, R.id.tvFileAttribute);
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static void longPress(CloudSky a, int i) { a.gv.getOnItemLongClickListener().onItemLongClick(a.gv, tile(a, i), i, i); idle(); }

    static void click(CloudSky a, int i) { a.gv.performItemClick(tile(a, i), i, i); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void confirm() { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    static String url(String user, String name) { return Variables.myDomain_https + Variables.myAccounts + "/" + user + "/CloudSky/Images/" + name; }

    @Test
    public void listsImagesNewestFirstWithTheirAttributesVideosAndNoFiles() throws Exception {
        // Written in this order, c.jpeg is newest, so tile i shows names[i].
        String[] names = {"c.jpeg", "a.jpg", "b.png"};
        CloudSky a = sky("browse", "Images", names);
        for (int i = 0; i < 3; i++) {
            File f = server("browse", names[i]);
            // The expected date is the file's time as a GMT date, as the popup shows it.
            String date = Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.of("GMT")).toLocalDate().toString();
            // For example b.png gives "b PNG • <date> • <length>B".
            assertEquals(base(names[i]) + " " + names[i].replaceAll(".*\\.", "").toUpperCase() + " \u2022 " + date + " \u2022 " + f.length() + "B", popup(a, i));
        }
        assertTrue(popup(sky("browsevideos", "Videos", "clip.mp4"), 0).startsWith("clip MP4"));
        account("browseempty");
        CloudSky empty = Robolectric.buildActivity(CloudSky.class).setup().get();
        // An account with empty folders shows "No Files".
        waitFor(() -> text(empty.getWindow().getDecorView(), R.id.tvNoFiles).equals("No Files"));
    }

    static boolean same(File a, File b) {
        // A failed read counts as not the same, so waitFor keeps polling instead of throwing while
        // a copy is being written.
        try { return b.exists() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath())); } catch (Exception e) { return false; }
    }

    /**
     * The restore folder comes from the path the app stored in preferences.
     */
    File restored(String name) { return new File(prefs.getString("SharedPref_str_extRestore_CloudImageRestore", ""), name); }

    /** The main thread's handler on a device where each post of a download runs before the download goes on. */
    static class PostsRunAtOnce extends Handler {
        /**
         * Counts dispatched messages; each post waits on one permit.
         */
        final Semaphore ran = new Semaphore(0);

        PostsRunAtOnce() { super(Looper.getMainLooper()); }

        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            boolean queued = super.sendMessageAtTime(message, uptimeMillis);
            // Blocks the posting thread until dispatchMessage has run that message and released a
            // permit, so each post finishes before the download goes on.
            ran.acquireUninterruptibly();
            return queued;
        }

        @Override
        public void dispatchMessage(Message message) { super.dispatchMessage(message); ran.release(); }
    }

    @Test
    public void restoresPickedFilesAndOneFromItsMenuAndToastsWithNothingPicked() throws Exception {
        CloudSky a = sky("restore", "Images", NAMES);
        a.ibDownload.performClick();
        assertEquals("Long press a image to start selecting files", ShadowToast.getTextOfLatestToast());
        longPress(a, 0);
        // Long press ticks a.jpg and the tap unticks it, leaving nothing picked, hence the toast.
        click(a, 0);
        a.ibDownload.performClick();
        assertEquals("Please select at least one image to restore", ShadowToast.getTextOfLatestToast());
        click(a, 0);
        // Now a.jpg and c.jpeg are picked, and b.png is not.
        click(a, 2);
        a.handler = new PostsRunAtOnce();
        a.ibDownload.performClick();
        waitFor(() -> same(server("restore", "a.jpg"), restored("a.jpg")) && same(server("restore", "c.jpeg"), restored("c.jpeg")));
        // Once both copies are complete, the progress dialog must be closed.
        assertFalse(a.dialogPercentage.isShowing());
        assertFalse(restored("b.png").exists());
        // Tile 1 is b.png; its popup's restore item restores that one file.
        popup(a, 1);
        a.myPopupWindow_GLOBAL.getContentView().findViewById(R.id.ll_restore).performClick();
        waitFor(() -> ShadowToast.showedToast("File Restored: b.png"));
        assertTrue(same(server("restore", "b.png"), restored("b.png")));
    }

    @Test
    public void aTileMenuBeforeTheAttributesHaveLoadedAsksToWait() throws Exception {
        File dir = new File(accountDir(account("earlymenu")), "CloudSky/Images");
        image(dir, "a.jpg", Color.RED);
        image(dir, "a.thumb.png", Color.BLUE).renameTo(new File(dir, "a.thumb"));
        // Earlier tests leave these static arrays filled, so they are nulled to get the state
        // before any attributes have loaded.
        CloudSky.stringArr_FileNoExt = CloudSky.stringArr_FileExt = CloudSky.stringArr_Date = CloudSky.stringArr_Size = null; // as at the app's start
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        CloudSky a = Robolectric.buildActivity(CloudSky.class).setup().get();
        // Tasks run in submission order; only the listing runs, and the attributes' task never
        // does.
        tasks.poll().run(); // the listing; the attributes' task stays queued
        waitFor(() -> a.gv.getChildCount() == 1);
        tile(a, 0).findViewById(R.id.ibDots).performClick();
        assertEquals("Please Wait, Getting File Attribute", ShadowToast.getTextOfLatestToast());
    }

    /** MediaScannerConnection as Android runs it: the scan ends by calling the listener back. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            // Reports the scan of the first path as complete at once, with its file Uri.
            listener.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Test
    @Config(shadows = Scanner.class)
    public void shareFetchesTheFileIntoTheShareFolderAndOpensAChooser() throws Exception {
        CloudSky a = sky("share", "Images", "a.jpg");
        popup(a, 0);
        a.myPopupWindow_GLOBAL.getContentView().findViewById(R.id.ll_share).performClick();
        // Share fetches the tile's thumbnail, a.thumb, into the share folder stored in
        // preferences.
        waitFor(() -> ShadowToast.showedToast("a.thumb prepared for sharing PhoneCloud"));
        File shared = new File(prefs.getString("SharedPref_str_intShare", ""), "a.thumb");
        assertTrue(same(server("share", "a.thumb"), shared));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is the shared file's Uri.
        assertEquals(Uri.fromFile(shared), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void removeFromTheMenuDeletesTheFileItsThumbnailAndTile() throws Exception {
        CloudSky a = sky("remove", "Images", NAMES);
        // Remove outside selection mode only toasts.
        a.ibDelete.performClick();
        assertEquals("Long press an image to start selecting files", ShadowToast.getTextOfLatestToast());
        popup(a, 1);
        a.myPopupWindow_GLOBAL.getContentView().findViewById(R.id.ll_remove).performClick();
        confirm();
        assertFalse(server("remove", "b.png").exists() || server("remove", "b.thumb").exists());
        assertTrue(server("remove", "a.jpg").exists() && server("remove", "c.thumb").exists());
        waitFor(() -> a.gv.getChildCount() == 2);
        // After b.png is removed, tile 1 is c.jpeg.
        assertTrue(popup(a, 1).startsWith("c JPEG"));
    }

    static String info(CloudSky a) {
        a.ibInfo.performClick();
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tvInfoDetails);
    }

    @Test
    public void infoShowsCountAndSizeOfAllFilesOrOfThePickedOnes() throws Exception {
        CloudSky a = sky("info", "Images", NAMES);
        long all = 0;
        for (String n : NAMES) all += server("info", n).length();
        // Sizes are shown as bytes / 1024 with no decimals, for example 3000 bytes gives "3 KB"
        // (2.93 rounded).
        assertEquals("0  selected out of a total of 3.\n\nA total size of " + String.format("%.0f KB", all / 1024.0) + " has been used by images in your Cloud Space.", info(a));
        longPress(a, 0);
        // a.jpg and c.jpeg are picked; the second sentence writes "KB" with no space before it.
        click(a, 2);
        long picked = server("info", "a.jpg").length() + server("info", "c.jpeg").length();
        assertTrue(info(a).startsWith("2 image(s) selected out of a total of 3.\n\nThe selected file(s) have a total size of " + String.format("%.0f KB", picked / 1024.0) + ".\n\nA total size of " + String.format("%.0fKB", all / 1024.0) + " has been used by Images"));
    }

    @Test
    public void untickingByATapLeavesItOutOfTheRestore() throws Exception {
        CloudSky a = sky("tapuntick", "Images", NAMES);
        longPress(a, 0);
        click(a, 2);
        // Tapping a picked tile unticks it, leaving only c.jpeg.
        click(a, 0);
        a.ibDownload.performClick();
        waitFor(() -> same(server("tapuntick", "c.jpeg"), restored("c.jpeg")));
        assertFalse(restored("a.jpg").exists());
    }

    @Test
    public void untickingAnImageByALongPressLeavesItOutOfTheRestoreAndTheDelete() throws Exception {
        CloudSky a = sky("longuntick", "Images", NAMES);
        longPress(a, 0);
        // Each long press toggles its tile: 0 on, 2 on, 0 off, so both the restore and the delete
        // touch only c.jpeg.
        longPress(a, 2);
        longPress(a, 0);
        a.ibDownload.performClick();
        waitFor(() -> same(server("longuntick", "c.jpeg"), restored("c.jpeg")));
        assertFalse(restored("a.jpg").exists());
        a.ibDelete.performClick();
        confirm();
        assertFalse(server("longuntick", "c.jpeg").exists());
        assertTrue(server("longuntick", "a.jpg").exists());
    }

    @Test
    public void pickedVideosAreRestoredAndDeletedFromTheServer() throws Exception {
        CloudSky a = sky("videopick", "Videos", "clip_a.mp4", "clip_b.mp4");
        File dir = new File(accountDir("videopick"), "CloudSky/Videos"), restore = new File(prefs.getString("SharedPref_str_extRestore_CloudVideoRestore", ""));
        // ibMultiSelection picks both videos for the restore; the second click clears them, and
        // long press plus tap pick both again for the delete.
        a.ibMultiSelection.performClick();
        a.ibDownload.performClick();
        waitFor(() -> same(new File(dir, "clip_a.mp4"), new File(restore, "clip_a.mp4")) && same(new File(dir, "clip_b.mp4"), new File(restore, "clip_b.mp4")));
        a.ibMultiSelection.performClick();
        longPress(a, 0);
        click(a, 1);
        a.ibDelete.performClick();
        confirm();
        assertFalse(new File(dir, "clip_a.mp4").exists() || new File(dir, "clip_b.mp4").exists());
    }

    @Test
    public void deletingThePickedFirstOfThreeLeavesEachTileItsOwnMenu() throws Exception {
        CloudSky a = sky("pickdelete", "Images", NAMES);
        longPress(a, 0);
        a.ibDelete.performClick();
        confirm();
        // The picked image goes together with its thumbnail.
        assertFalse(server("pickdelete", "a.jpg").exists() || server("pickdelete", "a.thumb").exists());
        waitFor(() -> a.gv.getChildCount() == 2);
        // After a.jpg is gone, tiles 0 and 1 must show b and c.
        assertTrue(popup(a, 0).startsWith("b PNG"));
        assertTrue(popup(a, 1).startsWith("c JPEG"));
    }

    static int checkbox(CloudSky a, int i) { return tile(a, i).findViewById(R.id.ivCheckbox).getVisibility(); }

    @Test
    public void multiSelectTogglesAllAndBackLeavesSelectionThenGoesHomeOnTheSecondPress() throws Exception {
        CloudSky a = sky("select", "Images", NAMES);
        // Multi-selection fills arrListStr_Files_Checked with every file's URL in tile order and
        // shows every checkbox; a second click empties it.
        a.ibMultiSelection.performClick();
        assertEquals(Arrays.asList(url("select", "a.jpg"), url("select", "b.png"), url("select", "c.jpeg")), a.arrListStr_Files_Checked);
        assertEquals(View.VISIBLE, checkbox(a, 2));
        a.ibMultiSelection.performClick();
        assertTrue(a.arrListStr_Files_Checked.isEmpty());
        assertEquals(View.INVISIBLE, checkbox(a, 2));
        a.ibMultiSelection.performClick();
        // With a selection, back only clears it; the next back toasts, and only the third starts
        // the home screen.
        a.onBackPressed();
        assertTrue(a.arrListStr_Files_Checked.isEmpty());
        assertEquals(View.INVISIBLE, checkbox(a, 0));
        a.onBackPressed();
        assertEquals("Press the back button once again to close the application.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onBackPressed();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** Whether every page of the pager shows a picture of that colour; time runs on for Picasso's batching. */
    static boolean shown(ActivityFullScreenImage f, int color) {
        // Advancing the clock 250 ms lets Picasso's batched results reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        for (int i = 0; i < f.vp.getChildCount(); i++) {
            ImageView iv = f.vp.getChildAt(i).findViewById(R.id.ivVP);
            if (!(iv.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            // Only the centre pixel is checked, within 40 per red and blue channel, since JPEG
            // changes exact values.
            int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            if (Math.abs(Color.red(p) - Color.red(color)) > 40 || Math.abs(Color.blue(p) - Color.blue(color)) > 40) return false;
        }
        // No laid-out page counts as not shown.
        return f.vp.getChildCount() > 0;
    }

    @Test
    public void tileOpensThePagerWhoseQcShowsTheFullSizeFilesAndTheArrowTogglesThePanel() throws Exception {
        CloudSky a = sky("fullscreen", "Images", "a.jpg", "b.png");
        // Tile 1 opens the pager at item 1 of 2.
        click(a, 1);
        ActivityFullScreenImage f = next(a, ActivityFullScreenImage.class);
        assertEquals(2, f.vp.getAdapter().getCount());
        assertEquals(1, f.vp.getCurrentItem());
        // The pages show the blue thumbnails first; QC switches them to the red full-size files
        // and keeps the current page.
        waitFor(() -> shown(f, Color.BLUE));
        f.ibQC.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> shown(f, Color.RED));
        assertEquals(1, f.vp.getCurrentItem());
        assertEquals(R.drawable.qc_on, shadowOf(f.ibQC.getDrawable()).getCreatedFromResId());
        // The arrow toggles ll_main between visible and invisible.
        f.ibArrow.performClick();
        assertEquals(View.VISIBLE, f.ll_main.getVisibility());
        f.ibArrow.performClick();
        assertEquals(View.INVISIBLE, f.ll_main.getVisibility());
    }
}
