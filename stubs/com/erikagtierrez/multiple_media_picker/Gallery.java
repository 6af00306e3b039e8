// Stand-in for the multiple media picker's Gallery activity, written from this app's callers (CloudSky, CloudPrivate).
// Extras: "title", "mode" (2 images, 3 videos), "maxSelection". Lists the files of external storage's DCIM/Camera,
// DCIM, Pictures and Movies with the app's image or video extensions; "Done" returns RESULT_OK with the String
// ArrayList extra "result" of the ticked absolute paths; back returns RESULT_CANCELED.
package com.erikagtierrez.multiple_media_picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Gallery extends Activity {
    private static final String[] IMAGES = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".tiff"};
    private static final String[] VIDEOS = {".mp4", ".mpg", ".mpeg", ".avi", ".wmv", ".mov"};

    private final ArrayList<File> files = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        final int maxSelection = getIntent().getIntExtra("maxSelection", Integer.MAX_VALUE);
        String[] extensions = getIntent().getIntExtra("mode", 2) == 3 ? VIDEOS : IMAGES;

        File root = Environment.getExternalStorageDirectory();
        for (String dir : new String[]{"DCIM/Camera", "DCIM", "Pictures", "Movies"}) {
            File[] found = new File(root, dir).listFiles();
            if (found == null) continue;
            for (File file : found) {
                String name = file.getName().toLowerCase();
                for (String ext : extensions) {
                    if (file.isFile() && name.endsWith(ext)) {
                        files.add(file);
                        break;
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.getCheckedItemCount() > maxSelection) list.setItemChecked(position, false);
            }
        });

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    if (list.isItemChecked(i)) result.add(files.get(i).getAbsolutePath());
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", result));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
