/*
 * Drives the CloudSky activity under Robolectric, with no real picker or player involved. Each
 * test names an account and writes files into that account's folder or a camera folder. It then
 * starts CloudSky through cloudSky, which waits until the grid shows the expected tiles or the
 * empty-list text. Picks go through pick, which answers the picker's start request directly, so
 * Gallery never runs. The tests then check the account folder on disk or the Uri handed to the
 * player.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Uploading picked images with their thumbnails, and playing a video tile. */
public class UploadTest extends AppTest {

    static CloudSky cloudSky(int tiles) {
        CloudSky sky = Robolectric.buildActivity(CloudSky.class).setup().get();
        // A count of 0 waits for tvNoFiles to read "No Files" instead of waiting for an empty
        // grid.
        if (tiles > 0) waitForTiles(sky, tiles);
        else waitFor(() -> "No Files".equals(((TextView) sky.findViewById(R.id.tvNoFiles)).getText().toString()));
        return sky;
    }

    static void pick(CloudSky sky, File... files) {
        sky.findViewById(R.id.fab).performClick();
        // The click must start the picker for a result; taking that started intent lets the test
        // answer it.
        ShadowActivity.IntentForResult picker = shadowOf(sky).getNextStartedActivityForResult();
        assertEquals(Gallery.class.getName(), picker.intent.getComponent().getClassName());
        // Gallery lists videos only when mode is 3, so 2 means images.
        assertEquals(2, picker.intent.getIntExtra("mode", 0));
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getPath());
        // Sends the same "result" extra of paths that Gallery's Done button returns, so CloudSky
        // handles it as a real pick.
        shadowOf(sky).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
    }

    static void waitForTiles(CloudSky sky, int count) {
        GridView gv = sky.findViewById(R.id.gvFiles);
        // The adapter can be unset until files are listed, so it is null-checked first; the count
        // must match exactly.
        waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == count);
    }

    @Test
    public void pickedImagesArriveWithTheirThumbnailsAndShowAsTiles() throws Exception {
        String user = account("uploader");
        CloudSky sky = cloudSky(0);
        File red = image(camera(), "red.jpg", Color.RED), blue = image(camera(), "blue.png", Color.BLUE);
        pick(sky, red, blue);
        waitForTiles(sky, 2);
        File images = new File(accountDir(user), "CloudSky/Images");
        for (File picked : new File[]{red, blue}) {
            // An equal byte length on the account side and the camera side shows that the whole
            // file arrived.
            assertEquals(Files.size(picked.toPath()), new File(images, picked.getName()).length());
            // The thumbnail sits beside the image with its extension swapped (red.jpg gives
            // red.thumb, blue.png gives blue.thumb); decoding it shows it is a readable bitmap.
            assertNotNull(BitmapFactory.decodeFile(new File(images, picked.getName().replaceAll("\\.\\w+$", ".thumb")).getPath()));
        }
    }

    @Test
    public void filesAlreadyOnTheServerAreNotUploadedAgain() throws Exception {
        String user = account("keeper");
        File images = new File(accountDir(user), "CloudSky/Images");
        // The stored bytes differ from the picked red kept.jpg, so a second upload would replace
        // this text.
        Files.write(new File(images, "kept.jpg").toPath(), "server copy".getBytes());
        image(images, "kept.thumb", Color.GRAY);
        CloudSky sky = cloudSky(1);
        pick(sky, image(camera(), "kept.jpg", Color.RED), image(camera(), "fresh.jpg", Color.BLUE));
        // Two tiles for one kept and one fresh file show that the repeated name did not add a
        // third tile.
        waitForTiles(sky, 2);
        assertEquals("server copy", new String(Files.readAllBytes(new File(images, "kept.jpg").toPath())));
        assertNotNull(BitmapFactory.decodeFile(new File(images, "fresh.thumb").getPath()));
    }

    @Test
    public void videoTileHandsTheVideoFilesUrlToThePlayer() throws Exception {
        String user = account("viewer");
        File videos = new File(accountDir(user), "CloudSky/Videos");
        // Only the start of an MP4 header is written; nothing plays here, and the test checks just
        // the Uri.
        Files.write(new File(videos, "clip.mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        image(videos, "clip.thumb", Color.GREEN);
        CloudSky sky = cloudSky(0);
        sky.findViewById(R.id.ll_Videos).performClick();
        waitForTiles(sky, 1);
        GridView gv = sky.findViewById(R.id.gvFiles);
        // Clicks the first tile with the adapter's own view, as a tap would.
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        ActivityFullScreenVideo video = next(sky, ActivityFullScreenVideo.class);
        waitFor(() -> video.exoPlayer != null);
        // The expected Uri is the domain, then the accounts folder, "/", the user and
        // "/CloudSky/Videos/clip.mp4": the file's web address.
        assertEquals(Variables.myDomain_https + Variables.myAccounts + "/" + user + "/CloudSky/Videos/clip.mp4",
                ((ExtractorMediaSource) video.exoPlayer.getMediaSource()).getUri().toString());
    }
}
