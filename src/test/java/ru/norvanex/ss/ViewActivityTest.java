/*
 * Exercises the reader on the sample lesson file, copied into the files dir as s1.xml, the name a
 * download of book 1 gets. A reader holds seven WebViews in a ViewFlipper, one per day index 0 to
 * 6. The tests read the HTML loaded into them and which child is shown. Settings are written
 * before a reader is built, since each new reader picks them up. The controller is kept where the
 * activity must be recreated.
 */
package ru.norvanex.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reader on the sample lesson file stubs/data/xml/rus20264.xml, stored as a download stores it. */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
	/**
	 * Indexed by day: PAGES[0] holds the Saturday page and PAGES[6] the Friday one.
	 */
	static final int[] PAGES = {R.id.webView, R.id.webView1, R.id.webView2, R.id.webView3, R.id.webView4, R.id.webView5, R.id.webView6};

	static ActivityController<ViewActivity> reader(int lesson, int day, String lang) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// REPLACE_EXISTING lets each call copy the file again when one test builds several
		// readers.
		Files.copy(Path.of("stubs/data/xml/rus20264.xml"), new File(app.getFilesDir(), "s1.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent intent = new Intent(app, ViewActivity.class).putExtra("lesson", lesson).putExtra("day", day).putExtra("id", 1).putExtra("lang", lang);
		return Robolectric.buildActivity(ViewActivity.class, intent).setup();
	}

	static String page(Activity reader, int day) {
		return shadowOf((WebView) reader.findViewById(PAGES[day])).getLastLoadDataWithBaseURL().data;
	}

	static int shown(Activity reader) {
		return ((ViewFlipper) reader.findViewById(R.id.flipper)).getDisplayedChild();
	}

	static void settings(String key, Object value) {
		android.content.SharedPreferences.Editor e = Steps.settings().edit();
		// Handles only Boolean and Integer values; anything else fails the cast.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putInt(key, (Integer) value);
		e.commit();
	}

	@Test
	public void buildsSevenPagesOfTheLesson() throws Exception {
		ViewActivity reader = reader(40, 0, "RUS").get();
		String day0 = page(reader, 0);
		// Day 0 joins the lesson number, title, week span and memory verse, and holds none of the
		// next lesson's text.
		assertTrue(day0, day0.contains("<h1>Урок 1</h1><h1>Слово, которое светит</h1><h3>Суббота 26 сентября – 2 октября</h3><p id='memory'>Памятный стих"));
		assertTrue(day0.contains("<img src='file:///android_res/drawable/i13431.png' width='"));
		assertTrue(day0.contains("font-size:14px") && day0.contains("text-align: justify") && day0.contains("background: #fff"));
		assertFalse(day0.contains("Путь доверия"));
		assertTrue(page(reader, 1).contains("<h3>Воскресенье 27 сентября</h3><h1>Свет в начале</h1><p id='bt'>Свет в начале</p>"));
		assertTrue(page(reader, 1).contains("<a href='javascript:btext.show(\"Быт. 1:3\","));
		assertTrue(page(reader, 2).contains("<p id='i'>Светильник") && page(reader, 2).contains("<table><tr><td>Стих</td><td>Мысль</td></tr><tr>"));
		assertTrue(page(reader, 6).contains("<h3>Пятница 2 октября</h3><h1>Для размышления</h1><p id='for'>"));
		assertEquals(0, shown(reader));
	}

	@Test
	public void ukrainianAndRomanianBooksGetTheirHeadings() throws Exception {
		String ua = page(reader(40, 0, "UAS").get(), 1);
		assertTrue(ua, ua.contains("<h3>Неділя 27 сентября</h3>"));
		String ro = page(reader(40, 0, "ROS").get(), 0);
		assertTrue(ro, ro.contains("<h1>Lecția 1</h1>") && ro.contains("<h3>Sâmbătă 26"));
	}

	@Test
	public void saturdayOpensTheNextLessonsFirstPage() throws Exception {
		// Day 7 lies past the week, so the reader opens page 0 of the following lesson, here
		// lesson 2.
		ViewActivity reader = reader(40, 7, "RUS").get();
		assertEquals(0, shown(reader));
		assertTrue(page(reader, 0).contains("<h1>Урок 2</h1><h1>Путь доверия</h1>"));
	}

	@Test
	public void imageWidthFollowsFliperAndStoredWidth() throws Exception {
		ViewActivity reader = reader(40, 0, "RUS").get();
		// Without a stored width, the image takes the reader's width field. imgw 300 overrides it,
		// and imgw 0 with fliper off leaves no width attribute.
		assertTrue(page(reader, 0).contains("i13431.png' width='" + reader.width + "px'"));
		settings("imgw", 300);
		assertTrue(page(reader(40, 0, "RUS").get(), 0).contains("i13431.png' width='300px'"));
		settings("imgw", 0);
		settings("fliper", false);
		assertTrue(page(reader(40, 0, "RUS").get(), 0).contains("i13431.png' alt="));
	}

	@Test
	public void settingsStyleThePages() throws Exception {
		settings("bgPic", 2);
		assertTrue(page(reader(40, 0, "RUS").get(), 3).contains("background: url(file:///android_res/drawable/i2.jpg) #fff;"));
		settings("night", true);
		settings("align", 2);
		// font_size 10 gives 18px, the same plus 8 seen in the settings preview, and align 2
		// centres paragraphs.
		settings("font_size", 10);
		String day3 = page(reader(40, 0, "RUS").get(), 3);
		assertTrue(day3, day3.contains("font-size:18px") && day3.contains("p {font-size:100%; text-align: center;}") && day3.contains("color:#ccc;background:#000;"));
	}

	/**
	 * Sends a down and an up event at the same height on the shown page. Moving from x 400 to 100
	 * goes forward a day; from 100 to 400 goes back.
	 */
	static void swipe(Activity reader, float fromX, float toX) {
		WebView page = reader.findViewById(PAGES[shown(reader)]);
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void buttonsAndSwipesMoveOneDayWithinTheWeek() throws Exception {
		ActivityController<ViewActivity> controller = reader(40, 2, "RUS");
		ViewActivity reader = controller.get();
		assertEquals(2, shown(reader));
		reader.findViewById(R.id.next).performClick();
		assertEquals(3, shown(reader));
		// Five presses back from day 3 stop at 0, and eight forward from day 1 stop at 6, rather
		// than leaving the week.
		for (int i = 0; i < 5; i++) reader.findViewById(R.id.prev).performClick();
		assertEquals(0, shown(reader));
		swipe(reader, 400, 100);
		assertEquals(1, shown(reader));
		for (int i = 0; i < 8; i++) reader.findViewById(R.id.next).performClick();
		assertEquals(6, shown(reader));
		swipe(reader, 400, 100);
		assertEquals(6, shown(reader));
		swipe(reader, 100, 400);
		assertEquals(5, shown(reader));
		// With fliper off, a swipe no longer changes the day.
		settings("fliper", false);
		swipe(reader, 100, 400);
		assertEquals(5, shown(reader));
		// Recreating the activity keeps day 5 shown, and bc then finishes the reader.
		reader = controller.recreate().get();
		assertEquals(5, shown(reader));
		reader.findViewById(R.id.bc).performClick();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void verseLinkOpensAPopup() throws Exception {
		ViewActivity reader = reader(40, 1, "RUS").get();
		Object btext = shadowOf((WebView) reader.findViewById(R.id.webView1)).getJavascriptInterface("btext");
		// The bridge method is looked up by reflection; setAccessible lets the call go through
		// even if its class is not public.
		Method show = btext.getClass().getMethod("show", String.class, String.class);
		show.setAccessible(true);
		// The call runs on another thread, as WebView calls a JavaScript interface off the main
		// thread. Idling the main looper afterwards lets the dialog appear before it is checked.
		Thread bridge = new Thread(() -> {
			try {
				show.invoke(btext, "Быт. 1:3", "И сказал Бог: да будет свет.");
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Быт. 1:3", shadowOf(popup).getTitle().toString());
		assertEquals("И сказал Бог: да будет свет.", shadowOf(popup).getMessage().toString());
		ImageView icon = popup.findViewById(android.R.id.icon);
		assertEquals(R.drawable.bible, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Закрыть", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
	}
}
