/*
 * Shows the app's main menu screen and opens lessons for the current week. onCreate reads the
 * language and background choices from the "mySettings" preferences, fills the list from a string
 * array and makes sure the three SQLite tables exist. Tapping the first two list items works out a
 * week number and year from the calendar, asks searchbookid for a matching local book and starts
 * ViewActivity with it, or shows a toast when none matches. The settings screen opened from list
 * position 3 returns through onActivityResult, which runs onCreate again so new settings take
 * effect.
 */
package ru.norvanex.ss;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;

public class MainActivity extends Activity {
	private ListView listView;
	private String[] menuItems;
	private RelativeLayout background;
	SharedPreferences settings;
	SQLiteDatabase database;
	ContentValues newLesson;
	private String language;
	/**
	 * Request code checked in onActivityResult; only list position 3 starts the settings screen
	 * with it.
	 */
	private static final int REQUEST_SETTINGS = 0;
	/**
	 * Kept so onActivityResult can run onCreate again with the same bundle.
	 */
	Bundle savedState;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean consumed = false;
		Intent intenti;
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Started without a request code, so no result comes back and this screen is not
			// rebuilt from this path.
			intenti = new Intent(this, set.class);
			startActivity(intenti);
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(requestCode == REQUEST_SETTINGS) {
	        if (resultCode == Activity.RESULT_OK) {
		    	// Running onCreate again re-reads language and background preferences and rebuilds
		    	// the list, so changed settings show at once.
		    	onCreate(savedState);
	        }
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		savedState = savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settings = getSharedPreferences("mySettings", MODE_PRIVATE);
		String[] langs = getResources().getStringArray(R.array.languages);
		// The stored index selects from the languages array, default 1; a stored value outside the
		// array throws ArrayIndexOutOfBoundsException.
		language = langs[settings.getInt("lang", 1)];
		// определяем фон страницы
		background = findViewById(R.id.sv2);
		// 0, the default, and any value outside 1 to 9 keep the layout's own background.
		switch (settings.getInt("bgPic", 0)) {
		case 1:
			background.setBackgroundResource(R.drawable.i1);
			break;
		case 2:
			background.setBackgroundResource(R.drawable.i2);
			break;
		case 3:
			background.setBackgroundResource(R.drawable.i3);
			break;
		case 4:
			background.setBackgroundResource(R.drawable.i4);
			break;
		case 5:
			background.setBackgroundResource(R.drawable.i5);
			break;
		case 6:
			background.setBackgroundResource(R.drawable.i6);
			break;
		case 7:
			background.setBackgroundResource(R.drawable.i7);
			break;
		case 8:
			background.setBackgroundResource(R.drawable.i8);
			break;
		case 9:
			background.setBackgroundResource(R.drawable.i9);
			break;

		default:
			break;
		}
		// определяем обработчики кнопок текущего фрагмента
		menuItems = getResources().getStringArray(R.array.main_menu);
		listView = findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, menuItems));
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int day = 0;
				Bundle b;
				Intent intent1;
				Toast toast;    
				switch (position) {
				case 0:
					Calendar rightNow = Calendar.getInstance();
					// Sunday-first weeks with no minimum length make week 1 the week holding 1
					// January; setting DATE to its own value makes the calendar recompute its
					// fields.
					rightNow.setFirstDayOfWeek(Calendar.SUNDAY);
					rightNow.setMinimalDaysInFirstWeek(0);
					rightNow.set(Calendar.DATE, rightNow.get(Calendar.DATE));
				    int year = rightNow.get(Calendar.YEAR);
				    // в первой неделе декабря может быть уже новый год
				    if (rightNow.get(Calendar.MONTH)==Calendar.DECEMBER && rightNow.get(Calendar.WEEK_OF_YEAR)==1) {
				    	year++;
				    }
					int lesson = rightNow.get(Calendar.WEEK_OF_YEAR);
					// когда нынешний год завершён уроком в субботу последней недели,
					// сразу выводить субботу следующего года
					if (rightNow.get(Calendar.MONTH)==Calendar.DECEMBER && lesson>1 && rightNow.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY && rightNow.get(Calendar.DAY_OF_MONTH)>24) {
						lesson=1;
						day=0;
						year++;
					} else {
						lesson = rightNow.get(Calendar.WEEK_OF_YEAR);
						// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
						day = rightNow.get(Calendar.DAY_OF_WEEK);
					}
					// A result of 0 means no book matched or the matching book is not stored
					// locally.
					int bookId = searchbookid(lesson, year);
					if (bookId>0) {
						intent1 = new Intent(MainActivity.this, ViewActivity.class);
						intent1.putExtra("lesson", lesson); // номер урока
						intent1.putExtra("day", day); // день недели урока
						intent1.putExtra("id", bookId); // идентификатор книги
						// The first three characters of the language name serve as its code; a
						// name shorter than three characters throws here.
						intent1.putExtra("lang",String.copyValueOf(language.toCharArray(), 0, 3));
						startActivity(intent1);						
					} else {
						toast = Toast.makeText(getApplicationContext(),
								"Необходимый урок не загружен!", Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				case 1:
					rightNow = Calendar.getInstance();
					rightNow.setFirstDayOfWeek(Calendar.SUNDAY);
					rightNow.setMinimalDaysInFirstWeek(0);
					rightNow.set(Calendar.DATE, rightNow.get(Calendar.DATE));
					lesson = rightNow.get(Calendar.WEEK_OF_YEAR);
					// в первой неделе декабря может быть уже новый год
					year = rightNow.get(Calendar.YEAR);
					if (rightNow.get(Calendar.MONTH)==Calendar.DECEMBER && rightNow.get(Calendar.WEEK_OF_YEAR)==1) {
						year++;
					}
					bookId = searchbookid(lesson, year);
					if (bookId>0) {
						intent1 = new Intent(MainActivity.this, ViewActivity.class);
						intent1.putExtra("lesson", lesson); // номер урока
						// Unlike position 0, this path also passes the year.
						intent1.putExtra("year", year);
						intent1.putExtra("day", 0); // день недели урока
						intent1.putExtra("id", bookId); // идентификатор книги
						intent1.putExtra("lang",String.copyValueOf(language.toCharArray(), 0, 3));
						startActivity(intent1);						
					} else {
						toast = Toast.makeText(getApplicationContext(),
								"Необходимый урок не загружен!", Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				case 2:
					Intent intent = new Intent(MainActivity.this,
							sbs.class);
					b = new Bundle();
					b.putString("name", "ss");
					intent.putExtras(b);
					startActivity(intent);
					break;
				case 3:
					Intent intenti = new Intent(MainActivity.this, set.class);
					startActivityForResult(intenti, REQUEST_SETTINGS);
					break;
				case 4:
					intent1 = new Intent(MainActivity.this, ViewAbout.class);
					intent1.putExtra("id", 0);
					intent1.putExtra("pos", 0);
					startActivity(intent1);
					break;
				case 5:
					System.exit(0);
					break;
				default:
					break;
				}
			}
		});
		// Проверяем БД, если отсутствует, создаём.
		database = this.openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);	
		// Creation is skipped for tables that already exist, so running onCreate again keeps
		// stored books and lessons.
		database.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY, name TEXT, lang TEXT, year INTEGER, q INTEGER, k INTEGER, m INTEGER, v INTEGER, local BIT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS lessons (_id INTEGER PRIMARY KEY, name TEXT, book_id INTEGER, n INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS intr (_id INTEGER PRIMARY KEY, book_id INTEGER, txt TEXT, n INTEGER)");
		database.close();
	}

	/**
	 * Returns the id of the first local book for the given year and language whose lesson range
	 * holds the lesson, or 0; opens and closes the database on each call.
	 */
	public int searchbookid(int lesson, int year) {
		database = this.openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);	
		int bookId = 0;
		int k,m,x;
		String l;
		String lang = String.copyValueOf(language.toCharArray(), 0, 3);
		Cursor cursor;
		try {
		// The join yields one row per lesson, so DISTINCT folds them into one row per book, and x
		// counts that book's lessons.
		cursor = database.rawQuery("SELECT DISTINCT `books`.`_id`, `k`, `m`, `local`, `lang`, (select count(*) from `lessons` where `books`.`_id`=`lessons`.`book_id`) AS x FROM `books`, `lessons` WHERE `year`=" + year + " AND `lang` LIKE '" + lang + "' AND `books`.`_id`=`lessons`.`book_id`;" ,
				null);
		} catch (Exception e) {
			// A failed query is treated the same as no book found.
			return 0;
		}
		int rows = cursor.getCount();
		int i = 0;
		cursor.moveToFirst();
		while (i < rows) {
			k = cursor.getInt(cursor.getColumnIndex("k"));
			x = cursor.getInt(cursor.getColumnIndex("x"));
			m = cursor.getInt(cursor.getColumnIndex("m"));
			l = cursor.getString(cursor.getColumnIndex("lang"));
			// The equals check keeps only exact matches because SQLite LIKE ignores ASCII case.
			// The book covers lessons k up to k+x-m-1; with k=1, x=14, m=1 that is lessons 1 to
			// 13.
			if (l.equals(lang) && lesson>=k && lesson<k+x-m) {
				bookId=cursor.getInt(cursor.getColumnIndex("_id"));
				// Проверяем - является ли книга локальной! Если нет, то ничего не найдено!
				if (cursor.getInt(cursor.getColumnIndex("local"))!=1) bookId=0;
				cursor.close();
				database.close();
				return bookId;
			}
			cursor.moveToNext();
			i++;
		}
		cursor.close();
		database.close();
		return 0;	
	}
}
