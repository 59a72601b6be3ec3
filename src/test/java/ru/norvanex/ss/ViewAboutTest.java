/*
 * Checks the page in webView90. Opened from the main menu's row 4, it shows a version header and
 * the intr row for book 0, or a fallback sentence. Opened with id and pos extras, it shows that
 * book's intro without the header. Styles follow font_size, night and bgPic.
 */
package ru.norvanex.ss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewAboutTest {

	static String page(Activity about) {
		return shadowOf((WebView) about.findViewById(R.id.webView90)).getLastLoadDataWithBaseURL().data;
	}

	static String about() throws Exception {
		MainActivity main = Steps.launch();
		Steps.click(main, 4);
		return page(Steps.next(main));
	}

	@Test
	public void aboutShowsTheHeaderAndTheAppIntro() throws Exception {
		String before = about();
		assertTrue(before, before.contains("<p>Версия 3.1</p>") && before.contains("Описание программы ещё не загружено."));
		// Once an intr row for book 0 exists, reopening the page shows it in place of the
		// fallback.
		Steps.sql("INSERT INTO intr VALUES (1, 0, '<p>Текст о программе</p>', 0)");
		String after = about();
		assertTrue(after.contains("<p>Версия 3.1</p>") && after.contains("<p>Текст о программе</p></body>"));
		assertTrue(after.contains("font-size:14px;") && after.contains("background: #fff;"));
	}

	@Test
	public void bookIntroHasNoHeaderAndFallsBackWhenMissing() throws Exception {
		Steps.launch();
		Steps.sql("INSERT INTO intr VALUES (11, 3, '<p>Вступление книги</p>', 1)");
		// font_size 2 gives 10px, and night gives a black background.
		Steps.settings().edit().putBoolean("night", true).putInt("font_size", 2).commit();
		Intent intent = new Intent().putExtra("id", 3).putExtra("pos", 1);
		String intro = page(Steps.open(ViewAbout.class, intent));
		assertTrue(intro.contains("<body><p>Вступление книги</p></body>") && !intro.contains("Версия"));
		assertTrue(intro.contains("font-size:10px;") && intro.contains("background-color:#000;"));
		// No intr row for book 3 has position 2, so the intro fallback sentence is shown.
		String missing = page(Steps.open(ViewAbout.class, intent.putExtra("pos", 2)));
		assertTrue(missing, missing.contains("<body>Вступление к этой книге не загружено.</body>"));
		Steps.settings().edit().putBoolean("night", false).putInt("bgPic", 4).commit();
		String day = page(Steps.open(ViewAbout.class, intent));
		assertTrue(day.contains("background: url(file:///android_res/drawable/i4.jpg) #fff;") && !day.contains("background-color:#000"));
	}
}
