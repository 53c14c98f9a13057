/*
 * Decides which user the app runs as. getUsers reads locally stored names and, if any exist, hands
 * them to setUserDropDown; otherwise getUserFromWS asks the web service for the users tied to this
 * device's IMEI, stores each returned name locally, then hands the list to setUserDropDown.
 * setUserDropDown closes the screen right away for zero or one name, and otherwise shows a spinner
 * whose choice onSelectClick confirms. The chosen name ends up on the shared application object
 * through setuser, and the screen's result tells the caller whether a user was picked.
 */
package zennedex.ocsd.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  users extends Activity  { 
    NotificationManager mNotificationManager;
    DBAdapter db = null;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users);    
        setTitle("Select User");
        
        getUsers();
    }


	private void getUsers() {

		try {
			
			DBAdapter db = new DBAdapter(this);
			db.open();
			Cursor cursor = db.getUsers();

			// there must be at least one row in the cursor to proceed

			int i = cursor.getCount();
			List<String> usernames = new ArrayList<String>();

			// The do/while reads the current row before calling moveToNext, so rows from the
			// cursor's position to the end are added in order; column 0 holds the user name.
			if (i > 0) {
				int index = 0;
				do {
					usernames.add(index, cursor.getString(0)); //username
					index++;
				} while (cursor.moveToNext());

				// populate dropdown                                
				setUserDropDown(usernames);
			}
			else{  // no local users, fetch them from the web service
				// The web request runs asynchronously, so the cursor and database below are closed
				// before its reply arrives.
				getUserFromWS();					
			}
				

			cursor.close();
			db.close();
		} catch (Exception e) {

			 // Any exception while reading local users lands here; the dialog cannot be dismissed
			 // without OK, which closes the screen with RESULT_CANCELED.
			 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			 alertDialog.setCancelable(false);
		     alertDialog.setTitle("Network Connection");
		     alertDialog.setMessage("There might be a network connection issue."); 	     
		     alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
					
				}} );
		     
		     alertDialog.show();
		}
	}
	
	
	public void setUserDropDown(List<String> userlist){
		
		Spinner s = (Spinner) findViewById(R.id.lvUsers);

        // Only with two or more names is the spinner filled and its table made visible; the screen
        // then waits for onSelectClick.
        if (userlist.size() > 1) {

            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, userlist);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                       
            s.setAdapter(adapter);

            TableLayout tlNewPost = (TableLayout)findViewById(R.id.TableLayout01);
            tlNewPost.setVisibility(View.VISIBLE);            
        }
        
        // An empty list closes the screen at once with RESULT_CANCELED, so the caller gets no
        // user.
        if (userlist.size() == 0){
        
        	setResult(RESULT_CANCELED);
        	finish(); 
        }
        
		// A single name is taken without asking: a list ["u1"] makes "u1" the user and closes with
		// RESULT_OK.
		if (userlist.size() == 1 || userlist == null){
	        
	        Log.v("getUser:" ,userlist.get(0).toString());
	        setuser(userlist.get(0).toString());
	        setResult(RESULT_OK);
	        finish();
		}
		
	}

	private void getUserFromWS() {
		
		try
		{	
			global appState = ((global)getApplicationContext());
			String imei = appState.getIMEI();
	    	String wsUrl = appState.getWsUrl();
	    			    	
	        // onHandle below receives the response body as a string once the request completes.
	        HttpAsyncTask task = new HttpAsyncTask();
	        task.setHandlerListener(new HttpHandlerInterface() {
	            public void onHandle(String result) {
	            	 
	            	List<String> usernames = new ArrayList<String>(); 	            	
	            	global appState = ((global)getApplicationContext());
	            	String imei = appState.getIMEI();
	            	String userFromWS;
	            	
	            	try {
	            		
	            		// The reply must parse as a JSON array; anything else throws JSONException
	            		// and is handled by the outer catch.
	            		JSONArray usersJArray = new JSONArray(result);
	            		
	            		if(usersJArray.length() == 0){
	
	            				 AlertDialog alertDialog = new AlertDialog.Builder(users.this).create();
	            				 alertDialog.setCancelable(false);
	            			     alertDialog.setTitle("Invalid IMEI");
	            			     alertDialog.setMessage("Your ZENNEDEX Id has not been activated: " + imei); 	     
	            			     alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	
	            					@Override
	            					public void onClick(DialogInterface dialog, int which) {
	            						setResult(RESULT_CANCELED);
	            						finish();
	            						
	            					}} );
	            			     // The screen stays until OK, so the user reads why it closes.
	            			     alertDialog.show();
	            			     return;
	            		}
	            		
	            		appState.getUserName();   	
	            		
	            		
		                    DBAdapter db = new DBAdapter(getBaseContext());	
		                    db.open();
	                    try {	
	        			
		            		
	                    		// Each UserName is inserted into the local database as it is read,
	                    		// so on the next start getUsers finds these names and skips the
	                    		// web service. For example, [{"UserName":"a"},{"UserName":"b"}]
	                    		// stores two rows and leads to a two-item spinner.
	                    		for (int i = 0; i < usersJArray.length(); i++) {
	            				
	                    			JSONObject obj = usersJArray.getJSONObject(i);
	            					
	                    			userFromWS = obj.getString("UserName");
		            				//append to spinner
		            				db.InsertUser(userFromWS);
		            				usernames.add(i, userFromWS);
		            			}
	                    		
	                    		
	                    }
	                    catch(JSONException exJson){}
	                    // Closed also when an entry without a name ends the loop.
	                    db.close();
	            		
	            		// If an entry lacks UserName, the names read before it are still passed
	            		// on, and their count decides how setUserDropDown closes or shows the
	            		// spinner.
	            		setUserDropDown(usernames);
	            		
	            		          				            		
	            	} catch (JSONException e) {
	            		e.printStackTrace();	    				
	            		// A reply that is not a user list (no connection, an error page) is told as
	            		// getUsers tells a failure; OK closes the screen with RESULT_CANCELED.
	            		AlertDialog alertDialog = new AlertDialog.Builder(users.this).create();
	            		alertDialog.setCancelable(false);
	            		alertDialog.setTitle("Network Connection");
	            		alertDialog.setMessage("There might be a network connection issue.");
	            		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				setResult(RESULT_CANCELED);
	            				finish();

	            			}} );
	            		alertDialog.show();
	    			}	    			
	            }
	        });

	        // The request carries the device IMEI as a query parameter; its reply is handled in
	        // onHandle above.
	        task.execute(new String[] { wsUrl + "/ws/AddPostJson.aspx?Action=GetUserByIMEI&IMEI=" + imei });
		}
		catch(Exception ex){
			// Errors while building or starting the request are only printed, and the screen stays
			// open without a user list.
			ex.printStackTrace();
		}
	}
	
	  /**
	   * Records the chosen name on the shared application object, the single place the selection
	   * is kept for other screens.
	   */
	  private void setuser(String username){
	    	global appState = ((global)getApplicationContext());
			
			appState.setUser(username);  	
	    }

	
	public void onSelectClick(View target) {
		Spinner s = (Spinner) findViewById(R.id.lvUsers);
		// The selected item comes from the adapter set in setUserDropDown, so it is one of the
		// loaded user names.
		setuser(s.getSelectedItem().toString());
        
        setResult(RESULT_OK);
    	finish();
        
    }


}
