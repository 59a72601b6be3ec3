/*
 * Edits the "mySettings" preferences that the list screens read: font_size, night, fliper, imgw,
 * align, bgPic and lang. Each control starts from the stored value or a default. A WebView
 * previews sample text at the seek bar value plus 8 px and is redrawn as the bar moves. Only the
 * save button writes the values; it then commits them and finishes with RESULT_OK, which makes the
 * calling screen rebuild itself.
 */
package ru.norvanex.ss;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;

public class set extends Activity {

	private EditText imageWidthEdit;
	private SeekBar fontSeekBar;
	private CheckBox nightCheck, fliperCheck;
	private Spinner alignSpinner;
	private Spinner backgroundSpinner, languageSpinner;
	Button saveButton;
	WebView myWebView;
	private ScrollView scrollView;
	
	SharedPreferences mSet;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {   	
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.set);
        
        mSet=getSharedPreferences("mySettings", MODE_PRIVATE);
                      
        fontSeekBar = findViewById(R.id.seekBar1);
        // The default of 6 corresponds to a 14 px preview below.
        fontSeekBar.setProgress(mSet.getInt("font_size", 6));
        
        nightCheck = findViewById(R.id.checkBox1);
        nightCheck.setChecked(mSet.getBoolean("night", false));
        
        fliperCheck = findViewById(R.id.checkBox2);
        fliperCheck.setChecked(mSet.getBoolean("fliper", true));
                       
        imageWidthEdit = findViewById(R.id.editText100);
        // Shown as text and parsed back to an int on save; the default is 0.
        imageWidthEdit.setText(""+mSet.getInt("imgw", 0));
             
        alignSpinner = findViewById(R.id.spinner1);
        // Spinner positions are stored as plain item indexes, so every stored value here is a
        // position in the spinner's entries.
        alignSpinner.setSelection(mSet.getInt("align", 0));
        
        backgroundSpinner = findViewById(R.id.spinner2);
        backgroundSpinner.setSelection(mSet.getInt("bgPic", 0));
        
        languageSpinner = findViewById(R.id.spinner3);
        // The default here is 1, while align and bgPic default to 0.
        languageSpinner.setSelection(mSet.getInt("lang", 1));
        
        scrollView = findViewById(R.id.sv1);  
        // Same index-to-drawable mapping as the list screens (1 gives i1, and so on), so this
        // screen previews the chosen background as last saved.
        switch (mSet.getInt("bgPic", 0)){
        	case 1: scrollView.setBackgroundResource(R.drawable.i1);break;
        	case 2: scrollView.setBackgroundResource(R.drawable.i2);break;
        	case 3: scrollView.setBackgroundResource(R.drawable.i3);break;
        	case 4: scrollView.setBackgroundResource(R.drawable.i4);break;
        	case 5: scrollView.setBackgroundResource(R.drawable.i5);break;
        	case 6: scrollView.setBackgroundResource(R.drawable.i6);break;
        	case 7: scrollView.setBackgroundResource(R.drawable.i7);break;
        	case 8: scrollView.setBackgroundResource(R.drawable.i8);break;
        	case 9: scrollView.setBackgroundResource(R.drawable.i9);break;
        	default:
        }
        
        myWebView = findViewById(R.id.wvs);            
        // A stored font_size of 6 gives a body font size of 14px.
        int fs = mSet.getInt("font_size", 6) + 8;
        
		String html = "<!Doctype html><html><head><STYLE type='text/css'>body {font-family:Calibry,Arial; font-size:" + fs + "px;}" +
				"p {font-size:100%; text-align: center; padding:0;margin:0;} </STYLE><meta charset=utf-8></head><body><p>" 
				+ getString(R.string.test) + "</p></body></html>";
		
		// The utf-8 encoding matches the meta charset in the markup; loadDataWithBaseURL is given
		// a null base URL.
		myWebView.getSettings().setDefaultTextEncodingName("utf-8");            
		myWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); 

		fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	// Rebuilds the same document with the live progress value, so progress 0 previews
		    	// at 8px; nothing is stored until the save button is pressed.
		    	String html = "<!Doctype html><html><head><STYLE type='text/css'>body {font-family:Calibry,Arial; font-size:" + (progress + 8) + "px;}" +
								"p {font-size:100%; text-align: center; padding:0;margin:0;} </STYLE><meta charset=utf-8></head><body><p>" 
								+ getString(R.string.test) + "</p></body></html>";
				
				myWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); 
		    }

		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }});
        
        saveButton = findViewById(R.id.bt1);
		saveButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
			        
					// Stays 0 when the text is empty, not a number, or outside the int range,
					// since each of these throws NumberFormatException, so imgw is then saved as
					// 0.
					int num = 0;
					try {
			        	num = Integer.parseInt(imageWidthEdit.getText().toString());
					} catch (NumberFormatException nfe) {
						System.out.println("Could not parse " + nfe);
					}
					
					mSet = getSharedPreferences("mySettings", MODE_PRIVATE);
					SharedPreferences.Editor editor = mSet.edit();
					
					editor.putInt("font_size", fontSeekBar.getProgress());
					editor.putBoolean("night", nightCheck.isChecked());
					editor.putBoolean("fliper", fliperCheck.isChecked());
					editor.putInt("imgw", num);
					editor.putInt("align", alignSpinner.getSelectedItemPosition());
					editor.putInt("bgPic", backgroundSpinner.getSelectedItemPosition());
					editor.putInt("lang", languageSpinner.getSelectedItemPosition());
					// commit writes synchronously, so the values are on disk before finish hands
					// control back to the caller, which then reads them during its rebuild.
					editor.commit();
					
					// RESULT_OK is set only on this path; leaving with Back gives RESULT_CANCELED,
					// and the callers then skip their rebuild.
					setResult(RESULT_OK);
					finish();
					}					
		});
    }
}
