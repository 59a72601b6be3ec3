/*
 * Lists the books flagged local=1 in the SQLite database "ssDB.db", with a fixed settings row
 * above them, and opens the ss screen for the book that is tapped. The lv_arr labels and id_arr
 * ids are filled in step so that a list position maps straight to a book _id. The "bgPic"
 * preference written by set picks the background. When set or mod returns RESULT_OK,
 * onActivityResult runs onCreate again, which reloads preferences and database rows and rebuilds
 * the list.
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

import java.net.HttpURLConnection;

public class sbs extends Activity {
	
	private ListView listView;
	/**
	 * Parallel to id_arr: index 0 is the settings row, and index i from 1 holds the label of the
	 * i-th book in query order.
	 */
	private String[] lv_arr;
	private int [] id_arr;
	private RelativeLayout background;
	SQLiteDatabase database;
	ContentValues pendingValues;
	Cursor cursor;
	SharedPreferences mSet;
	/**
	 * Used for both the set and the mod launches, so a RESULT_OK from either one triggers the
	 * rebuild.
	 */
	private static final int REQUEST_SETTINGS = 0;
	HttpURLConnection conn;
	Bundle savedState;
	Thread worker;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
		    case R.id.action_settings:
		            Intent intenti = new Intent(this, set.class);
		            startActivityForResult(intenti, REQUEST_SETTINGS);
		            result = true;
		            break;
		    default:
		        result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
		  // Re-runs the whole setup with the bundle kept from the last onCreate, reapplying
		  // layout, background and book list.
		  onCreate(savedState);
	  }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Kept so that onActivityResult can pass the same bundle back into onCreate.
    	savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        mSet=getSharedPreferences("mySettings", MODE_PRIVATE);
        background = findViewById(R.id.sv2);  
        // Values 1 to 9 select drawables i1 to i9; 0 or any other value leaves the background from
        // the layout.
        switch (mSet.getInt("bgPic", 0)){
        	case 1: background.setBackgroundResource(R.drawable.i1);break;
        	case 2: background.setBackgroundResource(R.drawable.i2);break;
        	case 3: background.setBackgroundResource(R.drawable.i3);break;
        	case 4: background.setBackgroundResource(R.drawable.i4);break;
        	case 5: background.setBackgroundResource(R.drawable.i5);break;
        	case 6: background.setBackgroundResource(R.drawable.i6);break;
        	case 7: background.setBackgroundResource(R.drawable.i7);break;
        	case 8: background.setBackgroundResource(R.drawable.i8);break;
        	case 9: background.setBackgroundResource(R.drawable.i9);break;
        	default:
        }

        database = this.openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
        int nr = 0;
        
        // If the query throws, for example when the books table does not exist yet, nr stays 0 and
        // only the settings row is shown.
        try{
        // Newest year first, then higher q within a year, then lang alphabetically.
        cursor =database.rawQuery("SELECT _id, year, q, name, lang FROM books WHERE local=1" + " ORDER BY year DESC, q DESC, lang ASC", null);
        nr = cursor.getCount();       
        }catch(Exception e){};

        if (nr>0) {
        	// Строки для ListView        
        	lv_arr = new String[nr+1];
        	id_arr = new int[nr+1]; 
        	
            int i=0;            
            lv_arr[i] = getResources().getString(R.string.mod_sett);
            id_arr[i]=0;
            
        	cursor.moveToFirst();            
            // i is incremented before use, so rows fill indices 1 to nr; with nr=2 the loop writes
            // index 1 and then index 2, moving the cursor once per row.
            while (i<nr){
            	i++;
            	id_arr[i]= cursor.getInt(cursor.getColumnIndex("_id"));
                // A row with lang "en", year 2020, q 3 and name "X" gives the label "en 2020-3.
                // X".
                lv_arr[i]= cursor.getString(cursor.getColumnIndex("lang")) + " " + cursor.getInt(cursor.getColumnIndex("year")) + "-" + cursor.getInt(cursor.getColumnIndex("q")) + ". " + cursor.getString(cursor.getColumnIndex("name"));
                cursor.moveToNext();
            }       
        } else {
        	// id_arr is not allocated on this path, and a click on position 0 does not read it.
        	lv_arr = new String[1];
        	lv_arr[0] =getResources().getString(R.string.mod_sett);
        }
        
        listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter <String>(this, android.R.layout.simple_list_item_1, lv_arr));
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // Position 0 is the settings row; any other position indexes id_arr directly
                // because it is parallel to lv_arr.
                switch (position) {
                    case 0:                    	
                    	Intent intent1 = new Intent(sbs.this, mod.class);
                    	startActivityForResult(intent1, REQUEST_SETTINGS);
                        break;
                    default:
                    	Intent intent0 = new Intent(sbs.this, ss.class);
                    	intent0.putExtra("book_id", id_arr[position]);	// передача параметра - id книги в активити ss
                    	startActivity(intent0);               	
                    	break;
                }
            }
        });
        
        // The adapter holds only the copied strings, so the cursor and database can be closed once
        // the arrays are filled.
        if (cursor != null) cursor.close();
		database.close();
        } 
}
