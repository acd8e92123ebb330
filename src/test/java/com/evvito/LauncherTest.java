/*
 * Looks up the launcher activity through the package manager, starts it in Robolectric and prints
 * the visible text of its view tree. It then checks that the activity is LoginActivity, that the
 * login button shows 登录, and that the account and password fields are EditTexts.
 */
package com.evvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, from the manifest's launcher intent, and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsLoginFormOnFirstStart() throws Exception {
        // Returns null when no activity is declared for the launcher category, and the next line
        // would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvito");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so the layout is in place
        // before the views are read.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder shown = new StringBuilder();
        print(screen.getWindow().getDecorView(), shown);
        // Printing comes before the assertions, so the screen's contents appear even when a check
        // fails.
        System.out.println("First screen (" + launcher.getSimpleName() + "):" + shown);

        assertEquals(LoginActivity.class, launcher);
        assertEquals("登录", ((TextView) screen.findViewById(R.id.al_login)).getText().toString());
        assertTrue(screen.findViewById(R.id.al_account) instanceof EditText);
        assertTrue(screen.findViewById(R.id.al_pass) instanceof EditText);
    }

    /**
     * Appends one line for each visible TextView, including subclasses such as Button and
     * EditText, and recurses into ViewGroups. A view that is not VISIBLE is skipped along with all
     * its children.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in parentheses; an empty field with no hint prints
            // "(null)".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            out.append("\n  [").append(view.getClass().getSimpleName()).append("] ").append(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
