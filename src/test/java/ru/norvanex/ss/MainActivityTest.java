/*
 * Checks the main menu: its six rows, its stored background and the tables made at launch. It also
 * checks the reader intents for today's page and this week's lesson, searchbookid's choice of
 * book, and the exit row. Tests launch first, because launching makes the tables, then write rows
 * through Steps and click menu rows by position.
 */
package ru.norvanex.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvanex.ss.Steps.click;
import static ru.norvanex.ss.Steps.count;
import static ru.norvanex.ss.Steps.launch;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Local RUS books of this year and the next, with lessons for every week. */
	static void booksForEveryWeek() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		SQLiteDatabase db = Steps.db();
		for (int id = 1; id <= 2; id++) {
			// Book 1 is this year's and book 2 next year's, each with lessons n 0 to 53, so
			// today's week always has a matching lesson.
			db.execSQL("INSERT INTO books VALUES (?, 'Книга', 'RUS', ?, 1, 1, 0, 1, 1)", new Object[] {id, year + id - 1});
			for (int n = 0; n < 54; n++) db.execSQL("INSERT INTO lessons (name, book_id, n) VALUES ('Урок', ?, ?)", new Object[] {id, n});
		}
		db.close();
	}

	/** The lesson week as the app counts it: weeks start on Sunday. */
	static Calendar today() {
		Calendar now = Calendar.getInstance();
		now.setFirstDayOfWeek(Calendar.SUNDAY);
		// With Sunday-start weeks and one minimal day, the week holding January 1 is week 1, the
		// numbering the expected lesson uses.
		now.setMinimalDaysInFirstWeek(1);
		return now;
	}

	@Test
	public void menuHasSixRowsTheChosenBackgroundAndTheTables() {
		Steps.settings().edit().putInt("bgPic", 3).commit();
		MainActivity main = launch();
		assertEquals(Arrays.asList("Чтение на сегодня", "Урок этой недели", "Библиотека субботней школы", "Настройки", "О программе", "Выход"), Steps.rows(main));
		assertEquals(R.drawable.i3, shadowOf(main.findViewById(R.id.sv2).getBackground()).getCreatedFromResId());
		assertEquals(3, count("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('books', 'lessons', 'intr')"));
	}

	@Test
	public void todayOpensTodaysPageOfThisWeeksLesson() {
		MainActivity main = launch();
		booksForEveryWeek();
		click(main, 0);
		Intent reader = shadowOf(main).getNextStartedActivity();
		Calendar now = today();
		int week = now.get(Calendar.WEEK_OF_YEAR), day = now.get(Calendar.DAY_OF_WEEK);
		// On a December Saturday after the 24th, outside week 1, the expectation moves to lesson
		// 1, day 0. For example, Saturday 27 December in week 52 expects lesson 1, day 0.
		if (now.get(Calendar.MONTH) == 11 && week > 1 && day == 7 && now.get(Calendar.DAY_OF_MONTH) > 24) {
			week = 1;
			day = 0;
		}
		assertEquals(ViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(week, reader.getIntExtra("lesson", -1));
		assertEquals(day, reader.getIntExtra("day", -1));
		assertEquals("RUS", reader.getStringExtra("lang"));
	}

	@Test
	public void thisWeekOpensDayZeroOrSaysTheLessonIsMissing() {
		MainActivity main = launch();
		click(main, 1);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Необходимый урок не загружен!", ShadowToast.getTextOfLatestToast());
		booksForEveryWeek();
		click(main, 1);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(today().get(Calendar.WEEK_OF_YEAR), reader.getIntExtra("lesson", -1));
		assertEquals(0, reader.getIntExtra("day", -1));
	}

	@Test
	public void searchbookidTakesALocalBookOfThisYearAndLanguageWhoseLessonsHoldTheWeek() {
		MainActivity main = launch();
		SQLiteDatabase db = Steps.db();
		db.execSQL("INSERT INTO books VALUES (1, 'a', 'RUS', 2026, 4, 10, 1, 1, 1), (2, 'b', 'UAS', 2026, 4, 20, 0, 1, 1),"
				+ " (3, 'c', 'RUS', 2025, 4, 30, 0, 1, 1), (4, 'd', 'RUS', 2026, 1, 40, 0, 1, 0)");
		for (int id = 1; id <= 4; id++) {
			for (int n = 0; n < 4; n++) db.execSQL("INSERT INTO lessons (name, book_id, n) VALUES ('x', ?, ?)", new Object[] {id, n});
		}
		db.close();
		// Book 1 has sixth value 10, seventh value 1 and lessons n 0 to 3, so weeks 10 and 12 find
		// it and weeks 9 and 13 do not. Week 20 matches only the UAS book and week 40 only the
		// book whose last value is 0, so both give 0. Week 30 finds book 3 in 2025 but nothing in
		// 2026.
		assertEquals(1, main.searchbookid(10, 2026));
		assertEquals(1, main.searchbookid(12, 2026));
		assertEquals(0, main.searchbookid(13, 2026));
		assertEquals(0, main.searchbookid(9, 2026));
		assertEquals(0, main.searchbookid(20, 2026));
		assertEquals(3, main.searchbookid(30, 2025));
		assertEquals(0, main.searchbookid(30, 2026));
		assertEquals(0, main.searchbookid(40, 2026));
	}

	@Test
	public void exitEndsTheProcess() {
		MainActivity main = launch();
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything so that setting and restoring the manager work.
		// checkExit turns System.exit into an exception carrying its status, which keeps the test
		// JVM alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click(main, 5);
			fail("the process goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so later tests run without the throwing manager even when the
			// assertion fails.
			System.setSecurityManager(before);
		}
	}
}
