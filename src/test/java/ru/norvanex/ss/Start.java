package ru.norvanex.ss;

import static org.robolectric.Shadows.shadowOf;
import static ru.norvanex.ss.Steps.click;
import static ru.norvanex.ss.Steps.next;
import static ru.norvanex.ss.Steps.rows;
import static ru.norvanex.ss.Steps.settle;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as Android does (the manifest's launcher, MainActivity) under Robolectric,
 * with the lesson server stand-in stubs/LessonServer.java serving -Dlessons.data (default stubs/data),
 * and prints each screen a person walks through: main menu, library, book manager, a download, the
 * lesson list, an intro and the reader; then the manager again with the stand-in stopped.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// a new connection for each request, so that the stopped stand-in is seen as a new start sees it
		System.setProperty("http.keepAlive", "false");
		Steps.startServer(System.getProperty("lessons.data", "stubs/data"));
		MainActivity main = show(Steps.launch());
		click(main, 2);
		sbs library = show(next(main));
		click(library, 0);
		mod manager = show(settle(next(library)));
		int row = 1;
		while (row < rows(manager).size() && !rows(manager).get(row).startsWith("- ")) row++;
		if (row < rows(manager).size()) {
			System.out.println("(download: " + rows(manager).get(row) + ")");
			click(manager, row);
			show(settle(manager));
		}
		click(main, 2);
		library = show(next(main));
		if (rows(library).size() > 1) {
			click(library, 1);
			ss lessons = show(next(library));
			if (lessons.aboutCount > 0) {
				click(lessons, 0);
				page(next(lessons), R.id.webView90);
			}
			click(lessons, lessons.aboutCount);
			page(next(lessons), R.id.webView);
		}
		Steps.stopServer();
		click(library, 0);
		show(settle(next(library)));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	static <T extends Activity> T show(T screen) {
		System.out.println("== " + screen.getTitle());
		for (String row : rows(screen)) System.out.println("   " + row);
		return screen;
	}

	static void page(Activity screen, int view) {
		String html = shadowOf((WebView) screen.findViewById(view)).getLastLoadDataWithBaseURL().data;
		System.out.println("== " + screen.getTitle());
		System.out.println("   " + html.replaceAll("(?s)<STYLE.*?</STYLE>", "").replaceAll("<[^>]*>", " ").replaceAll(" +", " ").trim());
	}
}
