/*
 * Tests the CloudPrivate vault against the stub server's CloudPrivate folders. It covers the
 * thumbnail listing, tile popups, upload after the notice, restore to external storage, removal,
 * back and settings navigation, and the info dialog. vault() seeds the images, opens the activity
 * and waits until the listing and the "No Files" label have both settled. The helpers yes, dots,
 * tap and press drive dialogs and the grid, idling the main looper so that posted work finishes
 * before the next assertion. CloudPrivate's static attribute arrays outlive a single test, which
 * is why one test resets them.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The private vault on the account's CloudPrivate folders, with its info dialog. */
public class CloudPrivateTest extends AppTest {

    /** An account whose CloudPrivate/Images holds the named images with thumbnails, newest first, open in CloudPrivate. */
    CloudPrivate vault(String user, String... names) throws Exception {
        // account() makes the four area folders empty, so only the files written below appear in
        // the listing.
        File dir = images(account(user));
        for (int i = 0; i < names.length; i++) {
            // i * 86400000 ms is i days, so names[0] is newest; with three names the times are
            // now, now − 1 day and now − 2 days.
            long time = System.currentTimeMillis() - i * 86400000L;
            // Color.rgb(40 * i, 0, 0) gives each image its own red level (i = 2 gives 80), so no
            // two files have the same bytes.
            image(dir, names[i], Color.rgb(40 * i, 0, 0)).setLastModified(time);
            // The regex drops everything from the first dot, so "new.png" becomes "new.thumb"; the
            // thumbnail gets the image's time as well.
            image(dir, names[i].replaceAll("\\..*", ".thumb"), Color.GRAY).setLastModified(time);
        }
        CloudPrivate vault = Robolectric.buildActivity(CloudPrivate.class).setup().get();
        TextView noFiles = vault.findViewById(R.id.tvNoFiles);
        // Waiting on the list size alone could return before the label changes; the label must
        // read "No Files" for zero names and be empty otherwise.
        waitFor(() -> vault.arrListStr_FileExt.size() == names.length && noFiles.getText().toString().equals(names.length == 0 ? "No Files" : ""));
        return vault;
    }

    static File images(String user) {
        return new File(accountDir(user), "CloudPrivate/Images");
    }

    static void yes() {
        // button1 is the dialog's positive button; the idle afterwards runs whatever its click
        // posts.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ⋮ popup of a tile and gives its view. */
    static View dots(CloudPrivate vault, int tile) {
        // Clicking a tile's ibDots opens its popup, which is read back through
        // myPopupWindow_GLOBAL.
        vault.gv.getChildAt(tile).findViewById(R.id.ibDots).performClick();
        return vault.myPopupWindow_GLOBAL.getContentView();
    }

    static String name(View popup) {
        return ((TextView) popup.findViewById(R.id.tvFileName)).getText().toString();
    }

    /** The media store as Android answers a delete by path; Robolectric's fake refuses one on the collection URI. */
    public static class Media extends ContentProvider {
        /**
         * Static and never cleared here, so it collects the first selection argument of each
         * delete the app sends, in order.
         */
        static final List<String> deleted = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        /**
         * a[0] is the path the app passes as the selection argument; returning 0 reports no rows.
         */
        public int delete(Uri u, String s, String[] a) { deleted.add(a[0]); return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void listsTheThumbnailsNewestFirstWithEachTilesAttributes() throws Exception {
        CloudPrivate vault = vault("pvlist", "new.png", "old.png");
        // The listing holds thumbnail URLs built from myDomain_https and myAccounts, not the full
        // files.
        String url = Variables.myDomain_https + Variables.myAccounts + "/pvlist/CloudPrivate/Images/";
        assertEquals(Arrays.asList(url + "new.thumb", url + "old.thumb"), vault.arrListStr_File);
        View popup = dots(vault, 0);
        assertEquals("new", name(popup));
        // The attribute line is the upper-case extension, a yyyy-MM-dd date and the byte length
        // with "B", joined by bullets.
        assertTrue(((TextView) popup.findViewById(R.id.tvFileAttribute)).getText().toString().matches("PNG \u2022 \\d{4}-\\d\\d-\\d\\d \u2022 " + new File(images("pvlist"), "new.png").length() + "B"));
    }

    @Test
    public void aTileMenuBeforeTheAttributesHaveLoadedAsksToWait() throws Exception {
        File dir = images(account("pvearly"));
        image(dir, "a.png", Color.RED);
        image(dir, "a.thumb", Color.GRAY);
        // Earlier tests leave these static arrays filled, so they are nulled to get the state
        // before any attributes have loaded.
        CloudPrivate.stringArr_FileNoExt = CloudPrivate.stringArr_FileExt = CloudPrivate.stringArr_Date = CloudPrivate.stringArr_Size = null; // as at the app's start
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        // Every AsyncTask is queued instead of being run, so the test decides which ones run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        CloudPrivate vault = Robolectric.buildActivity(CloudPrivate.class).setup().get();
        // Tasks come out in submission order, so polling once runs only the first task queued.
        tasks.poll().run(); // the listing; the attributes' task stays queued
        waitFor(() -> vault.gv.getChildCount() == 1);
        vault.gv.getChildAt(0).findViewById(R.id.ibDots).performClick();
        assertEquals("Please Wait, Getting File Attribute", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadAfterTheVaultNoticeSendsThePickedImagesWithThumbnailsAndRemovesTheOriginals() throws Exception {
        // Registers Media under the "media" authority so that the app's deletes by path reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        CloudPrivate vault = vault("pvupload");
        File one = image(camera(), "pv1.jpg", Color.RED), two = image(camera(), "pv2.png", Color.BLUE);
        // The bytes are read first because the upload removes the originals.
        byte[] oneBytes = Files.readAllBytes(one.toPath()), twoBytes = Files.readAllBytes(two.toPath());
        vault.fab.performClick();
        yes();
        Intent pick = shadowOf(vault).getNextStartedActivityForResult().intent;
        assertEquals(Gallery.class.getName(), pick.getComponent().getClassName());
        // The fab, once the notice is confirmed, starts the Gallery picker for a result with mode
        // 2.
        assertEquals(2, pick.getIntExtra("mode", 0));
        // The picker's answer is a list of file paths under "result", in the order picked.
        shadowOf(vault).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", new ArrayList<>(List.of(one.getPath(), two.getPath()))));
        // Two entries in the listing show that the upload and the refresh after it are both done.
        waitFor(() -> vault.arrListStr_File.size() == 2);
        File dir = images("pvupload");
        assertArrayEquals(oneBytes, Files.readAllBytes(new File(dir, "pv1.jpg").toPath()));
        assertArrayEquals(twoBytes, Files.readAllBytes(new File(dir, "pv2.png").toPath()));
        assertTrue(new File(dir, "pv1.thumb").length() > 0 && new File(dir, "pv2.thumb").length() > 0);
        assertFalse(one.exists() || two.exists());
        // Each original path reaches the media store's delete once, in pick order.
        assertEquals(List.of(one.getPath(), two.getPath()), Media.deleted);
    }

    @Test
    public void pickedImagesAreRestoredIntoRestorePrivateImage() throws Exception {
        CloudPrivate vault = vault("pvrestore", "r1.jpg", "r2.jpg");
        vault.ibDownload.performClick();
        // Download outside selection mode only toasts; ibMultiSelection then ticks every tile.
        assertTrue(ShadowToast.showedToast("Long press a image to start selecting files"));
        vault.ibMultiSelection.performClick();
        vault.ibDownload.performClick();
        File restore = new File(Environment.getExternalStorageDirectory(), "PhoneCloud/Restore/Private/Image");
        for (String name : new String[]{"r1.jpg", "r2.jpg"}) {
            byte[] original = Files.readAllBytes(new File(images("pvrestore"), name).toPath());
            File restored = new File(restore, name);
            // The restore writes its copy over time, so the bytes are compared only once the
            // length matches.
            waitFor(() -> restored.length() == original.length);
            assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
        }
    }

    @Test
    public void restoringAPickedEmptyImageClosesTheProgressDialog() throws Exception {
        CloudPrivate vault = vault("pvempty", "e1.png");
        // The image is emptied after the listing, so the restore copies a zero-byte file and must
        // still close its progress dialog.
        Files.write(new File(images("pvempty"), "e1.png").toPath(), new byte[0]);
        vault.ibMultiSelection.performClick();
        vault.ibDownload.performClick();
        File restored = new File(vault.str_extRestore_PrivateImageRestore, "e1.png");
        waitFor(() -> restored.exists() && !vault.dialogPercentage.isShowing());
        assertTrue(ShadowToast.showedToast("Selected Files Restored"));
    }

    @Test
    public void removeInTheDotsMenuDeletesTheImageAndItsThumbnailOnTheServer() throws Exception {
        CloudPrivate vault = vault("pvremove", "keep.png", "gone.png");
        vault.ibDelete.performClick();
        assertTrue(ShadowToast.showedToast("Long press an image to start selecting files"));
        // Tile 1 is gone.png, the older image.
        dots(vault, 1).findViewById(R.id.ll_remove).performClick();
        yes();
        waitFor(() -> vault.gv.getAdapter().getCount() == 1);
        File dir = images("pvremove");
        assertFalse(new File(dir, "gone.png").exists() || new File(dir, "gone.thumb").exists());
        assertTrue(new File(dir, "keep.png").exists());
        assertEquals(1, vault.gv.getAdapter().getCount());
    }

    @Test
    public void backReturnsToCloudSkyOrItsPasswordGate() throws Exception {
        CloudPrivate vault = vault("pvback");
        // With the cloud password flag unset, back goes straight to CloudSky; with it "ON", back
        // goes to the CloudSkyLogin gate.
        vault.onBackPressed();
        next(vault, CloudSky.class);
        prefs.edit().putString("SharedPref_isCloudPasswordAccess", "ON").apply();
        vault = Robolectric.buildActivity(CloudPrivate.class).setup().get();
        vault.onBackPressed();
        next(vault, CloudSkyLogin.class);
    }

    @Test
    public void drawerSettingsNeedsThePasswordAndSettingsReturnsToTheVault() throws Exception {
        CloudPrivate vault = vault("pvsettings");
        // The wrong password comes first and only toasts; the second pass, with the right one,
        // starts Settings.
        for (String typed : new String[]{"secret2", "secret1"}) {
            vault.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nv).getMenu().performIdentifierAction(R.id.settings, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edConfirmPassword)).setText(typed);
            dialog.findViewById(R.id.ibOK).performClick();
        }
        assertTrue(ShadowToast.showedToast("Incorrect Password"));
        Settings settings = next(vault, Settings.class);
        settings.onBackPressed();
        // Back from Settings, when it was opened from the vault, starts CloudPrivate again.
        next(settings, CloudPrivate.class);
    }

    static String info(CloudPrivate vault) {
        // The previous dialog is kept so the wait can tell when a new info dialog has appeared,
        // since it is shown after background work.
        Dialog before = ShadowDialog.getLatestDialog();
        vault.ibInfo.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.tvInfoDetails) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvInfoDetails)).getText().toString();
    }

    @Test
    public void infoShowsTheSizeOfAllFilesOrOfTwoPickedOnes() throws Exception {
        CloudPrivate vault = vault("pvinfo", "i1.png", "i2.png", "i3.png");
        long all = 0;
        for (String n : new String[]{"i1.png", "i2.png", "i3.png"}) all += new File(images("pvinfo"), n).length();
        // Sizes are in bytes here, and the "0  selected" text has two spaces.
        assertEquals("0  selected out of a total of 3.\n\nA total size of " + all + " B has been used by images in your Private Space.", info(vault));
        vault.ibMultiSelection.performClick();
        // ibMultiSelection ticks all three tiles; tapping tile 0 unticks i1, so i2 and i3 remain
        // picked.
        tap(vault, 0);
        String text = info(vault);
        long size = new File(images("pvinfo"), "i2.png").length() + new File(images("pvinfo"), "i3.png").length();
        assertTrue(text, text.startsWith("2 image(s) selected out of a total of 3.\n\nThe selected file(s) have a total size of " + size + " B."));
    }

    /**
     * Tile indexes are kept as strings in arrListStr_Checkbox; the wait ends when the index's
     * membership flips.
     */
    static void tap(CloudPrivate vault, int i) { boolean ticked = vault.arrListStr_Checkbox.contains(String.valueOf(i)); vault.gv.performItemClick(vault.gv.getChildAt(i), i, i); waitFor(() -> vault.arrListStr_Checkbox.contains(String.valueOf(i)) != ticked); }

    /**
     * Calls the long-click listener directly, since the grid has no method that performs a long
     * click on an item.
     */
    static void press(CloudPrivate vault, int i) { vault.gv.getOnItemLongClickListener().onItemLongClick(vault.gv, vault.gv.getChildAt(i), i, i); shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void imagesUntickedByALongPressOrATapAreLeftOutOfTheRestore() throws Exception {
        CloudPrivate vault = vault("pvuntick", "u1.png", "u2.png", "u3.png");
        // Long press ticks u3 and a second one unticks it; taps on 0, 1 and 0 leave only u2
        // ticked, so only u2.png is restored.
        press(vault, 2);
        press(vault, 2);
        tap(vault, 0);
        tap(vault, 1);
        tap(vault, 0);
        vault.ibDownload.performClick();
        File restore = new File(vault.str_extRestore_PrivateImageRestore);
        waitFor(() -> new File(restore, "u2.png").length() == new File(images("pvuntick"), "u2.png").length());
        assertFalse(new File(restore, "u1.png").exists() || new File(restore, "u3.png").exists());
    }

    @Test
    public void pickedVideosAreRestoredIntoRestorePrivateVideosAndDeleted() throws Exception {
        CloudPrivate vault = vault("pvvideo");
        File dir = new File(accountDir("pvvideo"), "CloudPrivate/Videos"), restore = new File(vault.str_extRestore_PrivateVideoRestore);
        // The videos are 2000 zero bytes each; only the thumbnails have to be real images.
        for (String n : new String[]{"v1", "v2"}) { Files.write(new File(dir, n + ".mov").toPath(), new byte[2000]); image(dir, n + ".thumb", Color.GRAY); }
        vault.findViewById(R.id.ll_Videos).performClick();
        waitFor(() -> vault.arrListStr_FileExt.size() == 2 && vault.gv.getChildCount() == 2);
        vault.ibMultiSelection.performClick();
        vault.ibDownload.performClick();
        waitFor(() -> new File(restore, "v1.mov").length() == 2000 && new File(restore, "v2.mov").length() == 2000);
        // The second ibMultiSelection click clears the selection; press and tap then pick both
        // videos for the delete.
        vault.ibMultiSelection.performClick();
        press(vault, 0);
        tap(vault, 1);
        vault.ibDelete.performClick();
        yes();
        waitFor(() -> vault.gv.getAdapter().getCount() == 0);
        assertFalse(new File(dir, "v1.mov").exists() || new File(dir, "v2.mov").exists());
    }

    /**
     * After n1 is deleted, each remaining tile's popup must name its own file, so the attribute
     * data has to shift along with the list.
     */
    @Test
    public void afterDeletingThePickedFirstOfThreeEachTilesPopupNamesItsOwnFile() throws Exception {
        CloudPrivate vault = vault("pvnames", "n1.png", "n2.png", "n3.png");
        press(vault, 0);
        vault.ibDelete.performClick();
        yes();
        waitFor(() -> vault.gv.getAdapter().getCount() == 2 && vault.gv.getChildCount() == 2);
        assertFalse(new File(images("pvnames"), "n1.png").exists() || new File(images("pvnames"), "n1.thumb").exists());
        assertEquals("n2", name(dots(vault, 0)));
        assertEquals("n3", name(dots(vault, 1)));
    }
}
