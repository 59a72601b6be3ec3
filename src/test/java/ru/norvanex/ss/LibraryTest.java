/*
 * Drives the library screen and a book's lesson list, with rows put straight into the books and
 * lessons tables. Each click is checked by the intent it starts. library() seeds books and opens
 * the library from the main menu, so MainActivity must be launched first to make the tables.
 */
package ru.norvanex.ss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvanex.ss.Steps.click;
import static ru.norvanex.ss.Steps.next;
import static ru.norvanex.ss.Steps.rows;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library (sbs) and a book's lesson list (ss). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	static sbs library(String books) throws Exception {
		MainActivity main = Steps.launch();
		// The insert comes after launch, which creates the tables, and before the click, so the
		// library reads these rows when it opens.
		Steps.sql("INSERT INTO books VALUES " + books);
		click(main, 2);
		return next(main);
	}

	@Test
	public void listsDownloadedBooksNewestFirst() throws Exception {
		assertEquals(Arrays.asList("Управление книгами"), rows(Steps.open(sbs.class, new Intent())));
		// The third book, whose last value is 0, is not listed, and the 2026 book comes before the
		// 2025 one.
		sbs library = library("(1, 'Старая', 'RUS', 2025, 4, 1, 0, 1, 1), (2, 'Новая', 'UAS', 2026, 1, 1, 0, 1, 1), (3, 'Не загружена', 'RUS', 2026, 2, 1, 0, 1, 0)");
		assertEquals(Arrays.asList("Управление книгами", "UAS 2026-1. Новая", "RUS 2025-4. Старая"), rows(library));
		click(library, 0);
		assertEquals(mod.class.getName(), shadowOf(library).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(library, 2);
		assertEquals(1, shadowOf(library).getNextStartedActivity().getIntExtra("book_id", -1));
	}

	@Test
	public void lessonListOpensIntrosThenLessons() throws Exception {
		sbs library = library("(5, 'Книга', 'RUS', 2026, 4, 40, 2, 1, 1)");
		Steps.sql("INSERT INTO lessons (name, book_id, n) VALUES ('Урок 1', 5, 2), ('Вступление', 5, 0), ('Урок 2', 5, 3), ('Об авторах', 5, 1)");
		click(library, 1);
		ss lessons = next(library);
		assertEquals(Arrays.asList("Вступление", "Об авторах", "Урок 1", "Урок 2"), rows(lessons));
		click(lessons, 1);
		Intent about = shadowOf(lessons).getNextStartedActivity();
		assertEquals(ViewAbout.class.getName(), about.getComponent().getClassName());
		assertEquals(5, about.getIntExtra("id", -1));
		assertEquals(1, about.getIntExtra("pos", -1));
		click(lessons, 3);
		Intent reader = shadowOf(lessons).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), reader.getComponent().getClassName());
		// 41 fits the book's sixth value 40, plus the row's n of 3, minus the two intro rows.
		assertEquals(41, reader.getIntExtra("lesson", -1));
		assertEquals(0, reader.getIntExtra("day", -1));
		assertEquals(5, reader.getIntExtra("id", -1));
		assertEquals("RUS", reader.getStringExtra("lang"));
	}
}
