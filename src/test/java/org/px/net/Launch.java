package org.px.net;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The app's host: starts MainActivity under Robolectric with the token system property, against
// px.endpoint, and prints its dialogs and the files that it holds.
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// A missing token property puts null into the intent.
		Intent intent = new Intent().putExtra("token", System.getProperty("token"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (Dialog dialog : settle()) {
			System.out.println((dialog.isShowing() ? "showing:" : "hidden:") + texts(dialog.getWindow().getDecorView()));
		}
		// Lists only regular files, at any depth under the files folder.
		Files.walk(activity.getFilesDir().toPath()).filter(Files::isRegularFile).forEach(System.out::println);
	}

	// idles the main looper until the dialogs have opened and are all hidden, a minute at most
	static Set<Dialog> settle() throws InterruptedException {
		Set<Dialog> dialogs = new LinkedHashSet<>();
		for (int i = 0; i < 600; i++) {
			shadowOf(getMainLooper()).idle();
			// Kept in a set, so a dialog stays counted after it hides.
			dialogs.addAll(ShadowDialog.getShownDialogs());
			// Needs at least one dialog, or it would stop before the background thread opens any.
			if (!dialogs.isEmpty() && dialogs.stream().noneMatch(Dialog::isShowing)) {
				break;
			}
			Thread.sleep(100);
		}
		return dialogs;
	}

	// the texts that a view and its children show: title, subtitle, status and buttons
	static String texts(View view) {
		// A TextView's children, if any, are not visited.
		if (view instanceof TextView) {
			return " [" + ((TextView) view).getText() + "]";
		}
		String res = "";
		// The instanceof test also guards the cast for views that are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			res += texts(((ViewGroup) view).getChildAt(i));
		}
		return res;
	}
}
