/*
 * Checks the settings screen. It shows the stored preferences and redraws its font preview as the
 * bar moves. The save button writes every control back and finishes with RESULT_OK. The second
 * test checks that the main menu and a lesson list both read the background again when settings
 * return OK.
 */
package ru.norvanex.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SetTest {

	static String preview(Activity set) {
		return shadowOf((WebView) set.findViewById(R.id.wvs)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsStoredValuesPreviewsTheFontAndSavesAll() throws Exception {
		// Stored before launch so the settings screen opens with these values instead of defaults.
		Steps.settings().edit().putInt("font_size", 4).putBoolean("night", true).putBoolean("fliper", false).putInt("imgw", 250)
				.putInt("align", 3).putInt("bgPic", 5).putInt("lang", 2).commit();
		MainActivity main = Steps.launch();
		Steps.click(main, 3);
		set set = Steps.next(main);
		SeekBar font = set.findViewById(R.id.seekBar1);
		CheckBox night = set.findViewById(R.id.checkBox1), fliper = set.findViewById(R.id.checkBox2);
		EditText width = set.findViewById(R.id.editText100);
		Spinner align = set.findViewById(R.id.spinner1), bg = set.findViewById(R.id.spinner2), lang = set.findViewById(R.id.spinner3);
		assertEquals(4, font.getProgress());
		assertTrue(night.isChecked() && !fliper.isChecked());
		assertEquals("250", width.getText().toString());
		assertEquals(3, align.getSelectedItemPosition());
		assertEquals(5, bg.getSelectedItemPosition());
		assertEquals(2, lang.getSelectedItemPosition());
		// The preview's pixel size is the bar's progress plus 8: 4 gives 12px, and 12 gives 20px.
		assertTrue(preview(set).contains("font-size:12px;"));
		font.setProgress(12);
		assertTrue(preview(set).contains("font-size:20px;"));
		night.setChecked(false);
		fliper.setChecked(true);
		// An empty width field is saved as 0, as the check on imgw shows.
		width.setText("");
		align.setSelection(1);
		bg.setSelection(0);
		lang.setSelection(3);
		set.findViewById(R.id.bt1).performClick();
		assertEquals(12, Steps.settings().getInt("font_size", -1));
		assertFalse(Steps.settings().getBoolean("night", true));
		assertTrue(Steps.settings().getBoolean("fliper", false));
		assertEquals(0, Steps.settings().getInt("imgw", -1));
		assertEquals(1, Steps.settings().getInt("align", -1));
		assertEquals(0, Steps.settings().getInt("bgPic", -1));
		assertEquals(3, Steps.settings().getInt("lang", -1));
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertTrue(set.isFinishing());
	}

	@Test
	public void savedSettingsRedrawTheCaller() throws Exception {
		MainActivity main = Steps.launch();
		Steps.click(main, 3);
		Intent toSet = shadowOf(main).getNextStartedActivityForResult().intent;
		// The new background goes straight into preferences before the result arrives, so the
		// check proves the caller reads preferences again on RESULT_OK.
		Steps.settings().edit().putInt("bgPic", 6).commit();
		shadowOf(main).receiveResult(toSet, Activity.RESULT_OK, null);
		assertEquals(R.drawable.i6, shadowOf(main.findViewById(R.id.sv2).getBackground()).getCreatedFromResId());

		ss lessons = Steps.open(ss.class, new Intent().putExtra("book_id", 1));
		// The options menu is built by hand with RoboMenu so its settings item can be selected on
		// the lesson list.
		RoboMenu menu = new RoboMenu(lessons);
		lessons.onCreateOptionsMenu(menu);
		lessons.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		toSet = shadowOf(lessons).getNextStartedActivityForResult().intent;
		assertEquals(set.class.getName(), toSet.getComponent().getClassName());
		Steps.settings().edit().putInt("bgPic", 7).commit();
		shadowOf(lessons).receiveResult(toSet, Activity.RESULT_OK, null);
		assertEquals(R.drawable.i7, shadowOf(lessons.findViewById(R.id.sv2).getBackground()).getCreatedFromResId());
	}
}
