package com.melroto.phonecloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: runs the app from its launcher as Android does (storage granted, a validated network),
 * against the server replacement, following each activity it starts and printing each screen, up to the first screen
 * that waits for the user.
 */
public class Start extends AppTest {

    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(CheckPermission.class).setup().get();
        int toasts = 0;
        while (true) {
            waitFor(() -> true);
            StringBuilder texts = new StringBuilder();
            collect(screen.getWindow().getDecorView(), texts);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : "") + texts);
            if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent == null || intent.getComponent() == null) break;
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        System.out.println("Waiting for the user on " + screen.getClass().getSimpleName());
    }

    static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
