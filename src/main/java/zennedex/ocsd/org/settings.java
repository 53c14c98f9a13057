/*
 * Shows and edits the device settings held on the application object, and offers deleting all
 * stored posts. onCreate loads the layout, titles the screen with the current user name and fills
 * the preview checkbox and device id label from that object. The preview toggle is written both to
 * the application object and to the database. Clearing data asks for confirmation first, then
 * closes the screen with RESULT_OK.
 */
package zennedex.ocsd.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class settings extends Activity {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);    	
        // The cast requires the application object to be a global; any other type throws
        // ClassCastException here and in every other handler.
        setTitle(((global)getApplicationContext()).getUserName());
        loadSettings();
    }
    
    
    private void loadSettings(){
    	
    	global appState = ((global)getApplicationContext());
    	
    	((CheckBox)findViewById(R.id.chkShowImagePreview)).setChecked(appState.getShowImagePreview());

    	((TextView)findViewById(R.id.lblIMEI)).setText("ZENNEDEX Id: " + appState.getIMEI());
    	
    }
    
    
    public void onClearDataClick(View target) {
    	
    	AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setMessage("Delete All Files! Are you sure?");

		d.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearData();
				// RESULT_OK is set only on this path, after clearData has run, so the caller can
				// tell that posts were deleted rather than the screen simply closed.
				setResult(RESULT_OK);
				finish();
			}
		});

		d.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog ad = d.create();
		ad.show();
    	
    }
    
    
    public void clearData(){
    	
    	// Each handler opens its own DBAdapter and closes it before returning.
    	DBAdapter db = new DBAdapter(this);	
		db.open();
		db.DeleteAllPosts();
		db.close();

		Toast.makeText(this, "Data Cleared", Toast.LENGTH_LONG).show();
		
    }
    
    
    public void onOkClick(View target) {
        finish();
    }
    
    public void onShowPreviewClick(View target) {
    	
    	DBAdapter db = new DBAdapter(this);	
		db.open();
		
		CheckBox chkSetting = ((CheckBox)findViewById(R.id.chkShowImagePreview));
		
		//save to app level
		((global)getApplicationContext()).setShowImagePreview(chkSetting.isChecked());
		
		//also save to db
		db.UpdateSetting("showImagePreview", chkSetting.isChecked() + "");    		
		    		    		
		Toast.makeText(this, "Camera Setting Saved", Toast.LENGTH_LONG).show();
    	
		db.close();   		
    	
    }
    
}
