/*
 * Runs a tabbed data-entry screen that identifies the device, finds its web service address, then
 * loads lookup lists into spinners, attaches photos to a post and saves the post locally. Each
 * lookup loader reads its local table and, when that table is empty, fetches JSON from the web
 * service, stores every row and fills its spinner from the response. Selections chain: an agency
 * loads its cities, a city loads the cost rows and the RD list, and an RD selection loads address
 * suggestions. The postid field ties photos, drafts and submission to one post, and location
 * callbacks keep lat, lng and gpstime current for saves and track logs.
 */
package zennedex.ocsd.org;

import android.Manifest;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zennedex_2 extends ActivityGroup {
    /**
     * Holds both periodic tasks that startTimer schedules. onDestroy cancels it, and a cancelled
     * Timer rejects any later scheduling.
     */
    Timer t = new Timer();

    /**
     * Id of the post being edited. Null means no post is open: getWO and loadWO only load a record
     * while it is null, savePost assigns a random UUID when it is null, and clearAllFields resets
     * it.
     */
    String postid;

    /**
     * Each lookup list is rebuilt by its loader in the same order as its spinner's items, so
     * savePost can use a spinner's selected id, which is the position for an ArrayAdapter, as an
     * index into the matching list.
     */
    List<UnitSize> unitsizes;
    List<RemovalColor> removalcolors;
    List<Method> methods;
    /**
     * Shared by every cost row: each getRemovalUnitList call replaces it, so it ends up holding
     * the units of whichever removal type was loaded last.
     */
    List<RemovalUnit> removalunits;

    /**
     * Set by onCameraClick just before the camera starts and cleared once the capture is stored.
     * onActivityResult uses its being non-null to recognise a camera result, because request code
     * 1 is shared.
     */
    private File picTempfile = null;

    /**
     * Filled in onCreateOptionsMenu and null until the menu exists. The address watcher, getImages
     * and the location listener change their icons and enabled state.
     */
    MenuItem cameramenu;
    MenuItem photomenu;
    MenuItem submitmenu;
    MenuItem gpsmenu;

    /**
     * These lists follow the same position-to-spinner rule as the lists above and are read by
     * savePost.
     */
    List<RemovalReason> removalreasons;
    List<PropertyType> propertytypes;
    List<LocationType> locationtypes;

    /**
     * Replaced by loadCity for each agency. The city spinner's selected id indexes it in
     * loadRemoval's caller, loadRDs, updateTrackLog and savePost.
     */
    List<City> cities;
    List<Agency> agencies;
    List<RD> rds;
    List<RemovalCost> removalcosts;
    /**
     * Rebuilt each time the open work order response arrives. A row's click handler keeps only its
     * index, so loadWO reads the entry from this list.
     */
    List<OpenWO> openwos;


    /**
     * Set by updateWithNewLocation. onPause sets it to null when track logging is off, and the
     * next updateWithNewLocation call fetches it again.
     */
    LocationManager locationManager;
    LocationListener locationListener;


    /**
     * Built by loadNotification and handed to DataTransfer in startTimer, which receives whichever
     * instance exists when the timer is started.
     */
    NotificationManager mNotificationManager;
    Notification notification;

    private static final String TAG = "ZENNEDEX";
    private static final int MY_EPISODES_ERROR_DIALOG = 3;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4742;

    String ns = Context.NOTIFICATION_SERVICE;
    /**
     * Stay 0.0 until a fix with accuracy under 20 m arrives. savePost and updateTrackLog store
     * whatever values they hold at that moment.
     */
    Double lat = 0.0;
    Double lng = 0.0;
    /**
     * Starts at 0 ms, the epoch. Each accepted location replaces it with that location's time.
     */
    Date gpstime = new Date(0);
    /**
     * Ids passed to showDialog and dismissDialog, and mapped to dialogs in onCreateDialog.
     */
    private static final int LOADING_DIALOG = 0;
    private static final int WARNING_DIALOG = 1;
    private static final int WARNING_DIALOG_DYNAMIC = 2;

    /**
     * First of the two providers registered in updateWithNewLocation. The network provider feeds
     * the same listener.
     */
    String gpsprovider = LocationManager.GPS_PROVIDER;
    /**
     * One notification id is used for every post and cancel, so each loadNotification call
     * replaces the previous notification instead of adding another.
     */
    private static final int HELLO_ID = 1;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        getWO();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert;
        Dialog dialog;
        ProgressDialog loadingDialog;
        switch (id) {
            case LOADING_DIALOG:
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage("Loading...");
                dialog = loadingDialog;
                break;

            // Static error alert whose only button dismisses it. setCancelable(false) means back
            // does not close it.
            case WARNING_DIALOG:
                alert = new AlertDialog.Builder(this)
                        .setMessage("An error occured!")
                        .setCancelable(false)
                        .setNeutralButton("Warning",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int i) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog = alert;
                break;

            // Same text as the warning above, but its button calls removeDialog with
            // MY_EPISODES_ERROR_DIALOG instead of dismissing the dialog it belongs to.
            case WARNING_DIALOG_DYNAMIC:
                alert = new AlertDialog.Builder(this)
                        .setMessage("An error occured!")
                        .setCancelable(false)
                        .setNeutralButton("Warning",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int i) {
                                        removeDialog(MY_EPISODES_ERROR_DIALOG);
                                    }
                                }).create();
                dialog = alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        super.onCreate(savedInstanceState);

        // The return value is not used. Startup continues whether or not the user has granted
        // permissions yet.
        checkAndRequestPermissions();

        // Stays visible until getWO runs, which happens only after the user screen returns OK.
        showDialog(LOADING_DIALOG);

        // Opens and closes the database once, before any loader touches it.
        DBAdapter db = new DBAdapter(this);
        db.open();
        db.close();

        ((TextView) findViewById(R.id.address))
                .addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable paramEditable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence cs, int arg1,
                                                  int arg2, int arg3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1,
                                              int arg2, int arg3) {
                        // Camera and gallery are allowed only when the address is non-empty and an
                        // agency has been chosen. For example, typing one character with agency
                        // code "A" enables both, while clearing the text disables them again.
                        // cameramenu must already exist when the text first changes.
                        global st = (global) getApplicationContext();
                        String agency = st.getAgency();
                        TextView txt = (TextView) findViewById(R.id.address);
                        if (txt.length() > 0 && agency.length() > 0) {
                            cameramenu.setEnabled(true);
                            photomenu.setEnabled(true);
                            cameramenu.setIcon(R.drawable.ic_baseline_camera_on);
                            photomenu.setIcon(R.drawable.ic_baseline_image_search_on);
                        } else {
                            cameramenu.setEnabled(false);
                            photomenu.setEnabled(false);
                            cameramenu.setIcon(R.drawable.ic_baseline_camera_off);
                            photomenu.setIcon(R.drawable.ic_baseline_image_search_off);

                        }
                    }

                });

        TabHost tabHost = (TabHost) findViewById(R.id.th_set_menu_tabhost);
        tabHost.setup(); // setup the tabhost

        Resources ressources = getResources();

        TabSpec incident = tabHost.newTabSpec("tag1");
        incident.setContent(R.id.llAddress);
        incident.setIndicator("Incident",
                ressources.getDrawable(R.drawable.ic_menu_mapmode));
        tabHost.addTab(incident);

        TabSpec cost = tabHost.newTabSpec("tag4");
        cost.setContent(R.id.vwRemovalcost);
        cost.setIndicator("Removal Cost",
                ressources.getDrawable(R.drawable.ic_menu_recent_history));
        tabHost.addTab(cost);

        TabSpec images = tabHost.newTabSpec("tag2");
        images.setContent(R.id.scrollview2);
        images.setIndicator("Images",
                ressources.getDrawable(R.drawable.ic_menu_gallery));
        tabHost.addTab(images);

        TabSpec analyze = tabHost.newTabSpec("tagAnalyze");
        analyze.setContent(R.id.svAnalyzing);
        analyze.setIndicator("Analyzing",
                ressources.getDrawable(R.drawable.ic_menu_share_holo_light));
        tabHost.addTab(analyze);

        TabSpec wo = tabHost.newTabSpec("tagWo");
        wo.setContent(R.id.svWO);
        wo.setIndicator("W.O.",
                ressources.getDrawable(R.drawable.ic_menu_agenda));
        tabHost.addTab(wo);

        // Passing the local activity manager lets tabs host activities. The tabs added above all
        // use view ids as content.
        tabHost.setup(this.getLocalActivityManager());
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            global st = (global) getApplicationContext();

            public void onTabChanged(String tabId) {
                // The map refresh flag becomes true only for a tab id containing "tag3", and false
                // for every other tab change.
                st.setRefreshMap(tabId.contains("tag3"));

                // Opening the W.O. tab reloads the open work order list, unless a post is already
                // being edited.
                if (tabId.contains("tagWo")) {
                    getWO();
                }
            }
        });

        Log.d(TAG, "onCreate'd");
        // getIMEI must run before getWSByIMEI, because that request sends the IMEI field in its
        // URL.
        getIMEI();
        getSettings();
        getWSByIMEI();
        updateWithNewLocation();
        deleteOldTrackLogs();
    }


    /**
     * Any error from DeleteTrackLog is swallowed, and the adapter is closed either way.
     */
    private void deleteOldTrackLogs() {
        DBAdapter db = new DBAdapter(this);
        db.open();
        try {
            db.DeleteTrackLog();
        } catch (Exception ex) {
        }
        db.close();
    }

    /**
     * With no stored "showImagePreview" row, the global flag keeps its current value. A stored
     * value containing "true" anywhere turns the preview on, and any other value turns it off.
     */
    private void getSettings() {
        boolean usecamera = false;

        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cursor = db.getSetting("showImagePreview");

        if (cursor.getCount() > 0) {
            global st = (global) getApplicationContext();
            usecamera = cursor.getString(1).contains("true");
            if (usecamera) {
                st.setShowImagePreview(true);
            } else {
                st.setShowImagePreview(false);
            }
        }
        cursor.close();
        db.close();
    }

    /**
     * Counts every stored post and posts a notification under HELLO_ID. For example, 3 posts give
     * the text "Total Pending: 3" and the nopending icon, while 0 posts give the launcher icon.
     * Tapping the notification opens this activity through an immutable PendingIntent.
     */
    public void loadNotification() {
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor WOs = db.getAllPost();
        int count = WOs.getCount();
        WOs.close();
        db.close();

        mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = 0;

        if (count > 0) {
            icon = R.drawable.nopending;
        } else {
            icon = R.drawable.ic_launcher_72;
        }

        CharSequence tickerText = "ZENNEDEX";
        long when = System.currentTimeMillis();

        CharSequence contentText = "Total Pending: " + count + " \n";

        Intent notificationIntent = new Intent(this, zennedex_2.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notification = new Notification(icon, tickerText, when);
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, tickerText);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
        notification.contentIntent = contentIntent;

        mNotificationManager.notify(HELLO_ID, notification);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); // always call super else your
        // config won't apply!
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        t.cancel();
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception ex) {
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            global st = (global) getApplicationContext();
            boolean isTrackLog = st.getIsTrackLog();

            if (isTrackLog == false) {
                locationManager.removeUpdates(locationListener);
                locationManager = null;
            }

            if (isTrackLog == true) {
                loadNotification();
            }

        } catch (Exception ex) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadNotification();
        updateWithNewLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWithNewLocation();
        loadNotification();
    }

    /**
     * Returns false without touching the Images tab when no post is open, in which case submit is
     * also disabled, or when image preview is off. Otherwise it rebuilds the tab from the post's
     * stored files, one row each with the file number, a 64x64 thumbnail shown in a 150x150 view,
     * and a delete button.
     */
    private boolean getImages() {
        global st = (global) getApplicationContext();
        String agency = st.getAgency();

        if (postid == null) {
            submitmenu.setEnabled(false);
            submitmenu.setIcon(R.drawable.ic_baseline_cloud_upload_off);

            return false;
        }

        if (!st.getShowImagePreview()) {
            return false;
        }

        DBAdapter db = new DBAdapter(this);
        db.open();

        Cursor WOs = db.getAllPostFiles(postid);
        ScrollView sv = (ScrollView) findViewById(R.id.scrollview2);
        sv.removeAllViews();
        if (WOs.moveToFirst()) {
            LinearLayout linearLayoutParent = new LinearLayout(this);
            linearLayoutParent.setOrientation(LinearLayout.VERTICAL);

            TableLayout TL = new TableLayout(this);

            do {
                // A file that cannot be decoded makes decodeFile return null, so scaling throws
                // and that row is skipped while the others are still shown.
                try {

                    TableRow tr = new TableRow(this);

                    Bitmap thumbnail = BitmapFactory.decodeFile(WOs.getString(2));
                    Bitmap resizedImage = Bitmap.createScaledBitmap(thumbnail,
                            64, 64, false);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    resizedImage
                            .compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                    ImageView iv = new ImageView(this);
                    TableRow.LayoutParams clp = new TableRow.LayoutParams(150,
                            150);

                    iv.setLayoutParams(clp);
                    iv.setScaleType(ScaleType.CENTER_CROP);
                    iv.setPadding(8, 8, 8, 8);
                    iv.setImageBitmap(resizedImage);

                    Button btn = new Button(this);
                    // The button carries both the file row id and the file path, so its handler
                    // can remove the database row and the file on disk without looking anything
                    // up.
                    btn.setId(WOs.getInt(0));
                    btn.setTag(WOs.getString(2));
                    btn.setText("Delete");
                    btn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            AlertDialog alert = new AlertDialog.Builder(
                                    zennedex_2.this)
                                    .setMessage("Deleting! Are you sure?")
                                    .setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    nextStep = 1;
                                                    DBAdapter db = new DBAdapter(
                                                            zennedex_2.this);
                                                    db.open();
                                                    db.DeletePostFile(((Button) v)
                                                            .getId());
                                                    db.close();
                                                    File fdelete = new File(
                                                            (String) ((Button) v)
                                                                    .getTag());

                                                    fdelete.delete();

                                                    // Rebuilds the tab so the deleted row disappears and
                                                    // the submit state is recomputed.
                                                    getImages();

                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    nextStep = 2;
                                                }
                                            }).create();
                            alert.show();

                        }
                    });

                    TextView tw = new TextView(this);

                    tw.setText(" No : " + WOs.getString(0));
                    tr.addView(tw);

                    tr.addView(iv);
                    tr.addView(btn);

                    TL.addView(tr);

                } catch (Exception ex) {
                }

            } while (WOs.moveToNext());
            linearLayoutParent.addView(TL);
            sv.addView(linearLayoutParent);

        }

        WOs.close();
        db.close();

        // At most one layout is added to the scroll view, so the count is 1 when any file row
        // exists and 0 otherwise. Submit also needs an agency.
        int count = sv.getChildCount();

        if (count > 0 && agency.length() > 0) {
            submitmenu.setEnabled(true);
            submitmenu.setIcon(R.drawable.ic_baseline_cloud_upload_on);
        } else {
            submitmenu.setEnabled(false);
            submitmenu.setIcon(R.drawable.ic_baseline_cloud_upload_off);
        }
        return true;
    }

    /**
     * While a post is open, this returns false and does nothing. Otherwise it brings back an
     * unfinished draft or, when there is none, lists the open work orders, and dismisses the
     * loading dialog shown in onCreate.
     */
    private boolean getWO() {
        // An open post blocks reloading, so an edit in progress is never replaced.
        if (postid != null) {
            return false;
        }
        // This may set postid from an unfinished local post. Only when it stays null is the server
        // list fetched.
        LoadNotCompletedFromDB();
        if (postid == null) {
            loadOpenWO();
        }
        dismissDialog(LOADING_DIALOG);

        return true;
    }

    int nextStep = 0;

    /**
     * Returns column 22 of the local post row, or -1 when no row exists. loadOpenWO uses -1 to
     * mean the work order is not stored locally yet.
     */
    private int CheckWOonDB(String postID) {
        int i = -1;
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor WOs = db.getPost(postID);
        if (WOs.moveToFirst()) {
            i = WOs.getInt(22);
        }
        WOs.close();
        db.close();

        return i;
    }

    /**
     * Reads the first unfinished local post into the form: id, address from column 4 and detail
     * from column 17. It then selects the first city whose name contains column 6 and the first
     * agency whose code contains column 23, both ignoring case. getImages runs even when nothing
     * was found, so the submit state is refreshed.
     */
    private void LoadNotCompletedFromDB() {
        TabHost tabHost = (TabHost) findViewById(R.id.th_set_menu_tabhost);

        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor WOs = db.getOpenPosts();
        if (WOs.getCount() > 0) {
            tabHost.setCurrentTab(0);
            postid = WOs.getString(0);
            ((TextView) findViewById(R.id.address)).setText(WOs.getString(4));
            ((TextView) findViewById(R.id.txtDetail)).setText(WOs.getString(17));

            try {
                Spinner sp1 = (Spinner) findViewById(R.id.spCity);
                String city = WOs.getString(6);
                int i = 0;
                while (i < cities.size()) {
                    // A substring match, so a stored city "hill" selects the first name containing
                    // it, such as "North Hill". An empty value matches the first city.
                    if (cities.get(i).CityName.toLowerCase().contains(city.toLowerCase().trim())) {
                        sp1.setSelection(i);
                        break;
                    }
                    i++;
                }
            } catch (Exception ex) {
            }
            try {
                Spinner sp1 = (Spinner) findViewById(R.id.spAgency);
                String agency = WOs.getString(23);

                int i = 0;
                while (i < agencies.size()) {
                    if (agencies.get(i).AgencyCode.toLowerCase().contains(agency.toLowerCase().trim())) {
                        sp1.setSelection(i);
                        break;
                    }
                    i++;
                }
            } catch (Exception ex) {
            }
        }
        WOs.close();
        db.close();
        getImages();
    }


    /**
     * Lists the open work orders of the user and agency in the W.O. tab, one row each, leaving out
     * those already stored locally. A tap on a row loads it into the form.
     */
    private void loadOpenWO() {
        try {
            global st = (global) getApplicationContext();
            String ws = st.getWsUrl();

            HttpAsyncTask asyncTask = new HttpAsyncTask();
            asyncTask.setHandlerListener(new HttpHandlerInterface() {

                @Override
                public void onHandle(String result) {
                    ScrollView sv = (ScrollView) findViewById(R.id.svWO);
                    LinearLayout ll = (LinearLayout) sv.getChildAt(0);
                    // Child 0 is the Work Order button; the rows after it are rebuilt.
                    ll.removeViews(1, ll.getChildCount() - 1);

                    openwos = new ArrayList<OpenWO>();
                    JSONArray json = null;
                    try {
                        json = new JSONArray(result);
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonobject = json
                                    .getJSONObject(i);

                            // Work orders already present in the local post table are left out of
                            // the list.
                            if (CheckWOonDB(jsonobject.getString("PostID")) != -1) {
                                continue;
                            }

                            OpenWO openwo = new OpenWO();
                            openwo.PostID = jsonobject.getString("PostID");
                            openwo.Author = jsonobject.getString("Author");
                            openwo.DateCreated = jsonobject.getString("DateCreated");
                            openwo.LocationID = jsonobject.getInt("LocationID");
                            openwo.Address = jsonobject.getString("Address");
                            openwo.City = jsonobject.getString("City");
                            openwo.MethodID = jsonobject.getInt("MethodID");
                            openwo.RemovalReasonID = jsonobject.getInt("RemovalReasonID");
                            openwo.PropertyTypeID = jsonobject.getInt("PropertyTypeID");
                            openwo.ReportedAsID = jsonobject.getInt("ReportedAsID");
                            openwo.Detail = jsonobject.getString("Detail");
                            openwo.AgencyCode = jsonobject.getString("AgencyCode");
                            openwos.add(openwo);

                            // Each row keeps its own index into openwos. This stays valid because
                            // skipped entries are never added to the list.
                            final int pos = openwos.size() - 1;
                            TextView tv = new TextView(zennedex_2.this);
                            tv.setText(openwo.Address + "  " + openwo.DateCreated);
                            tv.setPadding(8, 16, 8, 16);
                            tv.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    loadWO(pos);
                                }
                            });
                            ll.addView(tv);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
            // The user name and agency code from the global state are appended to the query as
            // they are.
            asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetOpenWOList&UserName="
                    + st.getUserName() + "&Agency=" + st.getAgency());
        } catch (Exception ex) {
        }
    }

    /**
     * Loads one listed work order into the form. It refuses with a toast while another post is
     * open, switches to the first tab, and sets postid and the address.
     */
    private void loadWO(int selectedPos) {

        if (postid != null) {
            Toast.makeText(this,
                    "Please first complete the current record.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        TabHost tabHost = (TabHost) findViewById(R.id.th_set_menu_tabhost);
        tabHost.setCurrentTab(0);

        postid = openwos.get(selectedPos).PostID;
        ((TextView) findViewById(R.id.address)).setText(openwos
                .get(selectedPos).Address);
        TextView txtDetail = ((TextView) findViewById(R.id.txtDetail));
        // The text before a hidden div marker is kept. For example, with "abc\r\n<div
        // style=\"display: none\">x</div>" the index is 5, so substring(0, 3) gives "abc",
        // dropping the two characters before the marker.
        int i = openwos.get(selectedPos).Detail
                .indexOf("<div style=\"display: none");
        try {

            // An index of 0 or 1 would make the end negative or the substring empty, so only
            // indexes above 1 are cut. Otherwise, including when no marker is found (-1), the
            // whole text is used.
            if (i > 1) {
                txtDetail.setText(
                        openwos.get(selectedPos).Detail.substring(0, i - 2)
                                .replaceAll("<(.|\n)*?>", ""));
            } else {
                txtDetail.setText(openwos.get(selectedPos).Detail.replaceAll(
                        "<(.|\n)*?>", ""));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the cost table for the current agency and the given city. Each row holds a label
     * (text = description, tag = unit cost), a unit spinner (tag = cost id) and a hidden spinner
     * of unit values (tag = labor flag). saveRemoval reads rows by these child positions.
     */
    private void loadRemoval(String cityID) {
        ScrollView sv = (ScrollView) findViewById(R.id.svRemoval);
        sv.removeAllViews();

        TableLayout tl = new TableLayout(this);
        TableRow tr;
        LinearLayout linearLayoutParent = new LinearLayout(this);
        linearLayoutParent.setOrientation(LinearLayout.VERTICAL);

        global st = (global) getApplicationContext();
        String agency = st.getAgency();

        // The removal scroll view has already been emptied by this point, so a null agency leaves
        // the cost tab blank.
        if (agency == null) {
            return;
        }

        // Refreshes the tracking flag for this agency and city while the cost rows load; its
        // web request may not run on the main thread.
        new Thread(new Runnable() {
            public void run() {
                isTrackLog(agency, cityID);
            }
        }).start();

        DBAdapter db = new DBAdapter(this);
        db.open();
        // Cached rows are used when present. Only an empty result triggers the web request below,
        // and the request then fills the same cache.
        Cursor cur = db.getRemovalCost(agency, cityID);

        if (cur.getCount() > 0) {
            do {
                RemovalCost removalcost = new RemovalCost();
                removalcost.RemovalCostID = cur.getInt(0);
                removalcost.ShortDesc = cur.getString(1);
                removalcost.RemovalTypeID = cur.getInt(2);
                removalcost.RemovalCost = cur.getInt(3);
                removalcost.IsLabor = cur.getInt(4) == 0 ? false : true;

                tr = new TableRow(this);

                TextView tv = new TextView(this);
                Spinner sp1 = new Spinner(this);
                Spinner sp2 = new Spinner(this);

                sp2.setTag(removalcost.IsLabor);

                tv.setText(cur.getString(1));
                tv.setTag(Integer.valueOf(cur.getInt(3)));
                sp2.setVisibility(View.INVISIBLE);

                sp1.setTag(Integer.valueOf(cur.getInt(0)));
                getRemovalUnitList(cur.getInt(2), sp1, sp2);

                tr.addView(tv);
                tr.addView(sp1);
                tr.addView(sp2);
                tl.addView(tr);

            } while (cur.moveToNext());
        } else {

            try {
                String ws = st.getWsUrl();

                HttpAsyncTask task = new HttpAsyncTask();
                task.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                RemovalCost removalcost = new RemovalCost();
                                removalcost.RemovalCostID = jsonobject.getInt("RemovalCostID");
                                removalcost.ShortDesc = jsonobject.getString("ShortDesc");
                                removalcost.RemovalTypeID = jsonobject.getInt("RemovalTypeID");
                                removalcost.RemovalCost = jsonobject.getInt("RemovalCost");
                                removalcost.IsLabor = jsonobject.getBoolean("IsLabor");

                                // The adapter is closed when loadRemoval returns, before the
                                // response arrives, so each row reopens it for its insert.
                                db.open();
                                db.InsertRemovalCost(agency, cityID, removalcost.RemovalCostID, removalcost.ShortDesc, removalcost.RemovalTypeID, removalcost.RemovalCost, removalcost.IsLabor);
                                db.close();

                                TableRow tr = loadRemovalTable(jsonobject.getString("ShortDesc"), jsonobject.getBoolean("IsLabor"), jsonobject.getInt("RemovalCost"),
                                        jsonobject.getInt("RemovalCostID"), jsonobject.getInt("RemovalTypeID"));
                                // Rows are added to a table that is already attached below, so
                                // they appear as the response is parsed.
                                tl.addView(tr);
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
                task.execute(ws + "/ws/AddPostJson.aspx?Action=GetRemovalCostByCity&City=" + cityID + "&Agency=" + agency);
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
        // Runs in both paths. In the web path the table is still empty here and is filled later by
        // the callback.
        linearLayoutParent.addView(tl);
        sv.addView(linearLayoutParent);
    }

    /**
     * Builds a row with the same three-child layout as the cached path, so saveRemoval and
     * checkRemoval can read rows from either source.
     */
    private TableRow loadRemovalTable(String costName, boolean IsLabor, int removalPrice, int removalcostID, int removalCostTypeID) {
        TableRow tr = new TableRow(this);

        TextView tv = new TextView(this);
        Spinner sp1 = new Spinner(this);
        Spinner sp2 = new Spinner(this);

        sp2.setTag(IsLabor);

        tv.setText(costName);
        tv.setTag(Integer.valueOf(removalPrice));
        sp2.setVisibility(View.INVISIBLE);

        sp1.setTag(Integer.valueOf(removalcostID));
        getRemovalUnitList(removalCostTypeID, sp1, sp2);

        tr.addView(tv);
        tr.addView(sp1);
        tr.addView(sp2);

        return tr;
    }

    /**
     * Checks only the first cost row. If its unit spinner is still empty, which happens when the
     * unit list was being fetched, the cost rows are rebuilt for the selected city. The city
     * spinner's selected id is used as an index into cities.
     */
    private void checkRemoval() {
        ScrollView sv = (ScrollView) findViewById(R.id.svRemoval);
        LinearLayout vwLast = (LinearLayout) sv.getChildAt(sv.getChildCount() - 1);
        TableLayout tl = (TableLayout) vwLast
                .getChildAt(vwLast.getChildCount() - 1);

        if (tl.getChildCount() > 0) {
            TableRow tr = (TableRow) tl.getChildAt(0);
            TextView tv = (TextView) tr.getChildAt(0);

            int removableCost = Integer.parseInt(tv.getTag().toString());
            Spinner sp1 = (Spinner) tr.getChildAt(1);
            int selectedPosition = sp1.getSelectedItemPosition();
            if (sp1.getCount() == 0) {
                Spinner spCity = (Spinner) findViewById(R.id.spCity);
                City city = cities.get((int) spCity.getSelectedItemId());
                loadRemoval(city.CityCode);
            }
        }
    }


    /**
     * Writes one cost line per row, using the row's cost, the cost id from the unit spinner's tag,
     * and the value at the same position in the hidden spinner. It then stores the labor and
     * material totals on the post. For example, cost 40 with unit value 1.5 stores 1.5 and adds 60
     * to one total.
     */
    private void saveRemoval() {

        ScrollView sv = (ScrollView) findViewById(R.id.svRemoval);
        LinearLayout vwLast = (LinearLayout) sv.getChildAt(sv.getChildCount() - 1);
        TableLayout tl = (TableLayout) vwLast
                .getChildAt(vwLast.getChildCount() - 1);
        int count = tl.getChildCount();

        DBAdapter db = new DBAdapter(this);
        db.open();

        double totalLabor = 0;
        double TotalMaterial = 0;

        for (int i = 0; i < count; i++) {
            TableRow tr = (TableRow) tl.getChildAt(i);
            TextView tv = (TextView) tr.getChildAt(0);

            int removableCost = Integer.parseInt(tv.getTag().toString());
            Spinner sp1 = (Spinner) tr.getChildAt(1);
            int selectedPosition = sp1.getSelectedItemPosition();

            Spinner sp2 = (Spinner) tr.getChildAt(2);
            // The hidden spinner was filled in the same order as the visible one, so the selected
            // position picks the matching unit value string, which is then parsed as a double.
            Object value = sp2.getItemAtPosition(selectedPosition);
            double valIndex = Double.parseDouble(value.toString());
            int RemovalID = Integer.parseInt(sp1.getTag().toString());

            db.InsertPostRemovalCost(postid.toString(), RemovalID, removableCost, valIndex);

            // The hidden spinner's tag decides which of the two totals receives the row amount.
            if (sp2.getTag().toString() == "true") {
                totalLabor = totalLabor + (valIndex * removableCost);
            } else {
                TotalMaterial = TotalMaterial + (valIndex * removableCost);
            }
        }

        db.UpdateNewPost(postid.toString(), totalLabor, TotalMaterial);
        db.close();
    }

    /**
     * Fills the two spinners of one cost row with the units of a removal type: descriptions in the
     * visible spinner and values, as strings, in the hidden one, at matching positions. With no
     * cached units the web list is fetched, stored and applied when the response arrives.
     */
    private void getRemovalUnitList(int RemovalTypeID, Spinner sp1, Spinner sp2) {
        List<String> listData = new ArrayList<String>();
        List<String> listData2 = new ArrayList<String>();

        removalunits = new ArrayList<RemovalUnit>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getRemovalUnit(RemovalTypeID);
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                RemovalUnit removalunit = new RemovalUnit();
                removalunit.UnitTimeID = cur.getInt(1);
                removalunit.UnitDesc = cur.getString(2);
                removalunit.UnitValue = cur.getDouble(3);
                removalunits.add(i, removalunit);

                String data = cur.getString(2);
                String data2 = cur.getString(3);
                listData.add(i, data);
                listData2.add(i, data2);
                i++;

            } while (cur.moveToNext());

            loadRemovalUnitControl(sp1, sp2, listData, listData2);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                RemovalUnit removalunit = new RemovalUnit();
                                removalunit.UnitTimeID = jsonobject.getInt("UnitTimeID");
                                removalunit.UnitDesc = jsonobject.getString("UnitDesc");
                                removalunit.UnitValue = jsonobject.getDouble("UnitValue");
                                removalunits.add(i,
                                        removalunit);

                                // Reopened per row because the adapter was closed when
                                // getRemovalUnitList returned.
                                db.open();
                                db.InsertRemovalUnit(RemovalTypeID,
                                        removalunit.UnitTimeID,
                                        removalunit.UnitDesc,
                                        removalunit.UnitValue);
                                db.close();

                                String data = jsonobject
                                        .getString("UnitDesc");
                                String data2 = jsonobject
                                        .getString("UnitValue");
                                listData.add(i,
                                        data);
                                listData2.add(i, data2);
                            }

                            loadRemovalUnitControl(sp1, sp2, listData, listData2);

                        } catch (JSONException e) {
                        }
                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetRemovalUnitList&RemovalTypeID=" + RemovalTypeID);
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    /**
     * The visible spinner gets the unit names and the hidden one the unit values. The second
     * setDropDownViewResource call replaces the first, so dropdown rows use the dropdown layout.
     */
    private void loadRemovalUnitControl(Spinner sp1, Spinner sp2,
                                     List<String> listData, List<String> listData2) {

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData2);
        sp1.setAdapter(spinnerArrayAdapter);
        sp2.setAdapter(spinnerArrayAdapter2);
    }

    /**
     * Returns true without changing any item, so the menu is always shown. Enabling items is done
     * elsewhere, and any exception from the superclass call is ignored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        TextView txt = (TextView) findViewById(R.id.address);
        global st = (global) getApplicationContext();
        String agency = st.getAgency();

        try {
            super.onPrepareOptionsMenu(menu);
        } catch (Exception ex) {
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        cameramenu = menu.findItem(R.id.takePicture);
        photomenu = menu.findItem(R.id.getPhoto);
        submitmenu = menu.findItem(R.id.submit);
        gpsmenu = menu.findItem(R.id.gps);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.takePicture:
                try {
                    onCameraClick();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.gps:
                onGpsClick(null);

                break;

            case R.id.getPhoto:
                try {
                    onImageUploadClick();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;


            case R.id.submit:
                onSubmitClick(null);
                break;

            case R.id.settings:
                Intent intent = new Intent(zennedex_2.this, settings.class);
                startActivityForResult(intent, 9);
                break;

            case R.id.exit:
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setMessage("Exiting! Are you sure?")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        nextStep = 1;
                                        mNotificationManager.cancel(HELLO_ID);
                                        finish();
                                        System.exit(0);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        nextStep = 2;
                                    }
                                }).create();
                alert.show();

                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Each call adds two tasks to the shared timer. The first runs every 20 s after a 20 s delay
     * and writes a track log entry only while tracking is on. The second runs DataTransfer every 5
     * s starting at once. Both run on the timer's thread, not the main thread.
     */
    private void startTimer() {
        try {
            t.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Log.d("Timer", "every 5 seconds");
                    global st = (global) getApplicationContext();
                    boolean isTrackLog = st
                            .getIsTrackLog();
                    if (isTrackLog) {
                        updateTrackLog();
                    }
                }

            }, 20000, 20000);

            TextView txt = (TextView) findViewById(R.id.address);

            // The address view, notification manager and notification are handed over as they are
            // now, so loadNotification should have run first, as it does in onActivityResult.
            t.scheduleAtFixedRate(new DataTransfer(this, txt,
                    mNotificationManager, notification), 0, 5000);

        } catch (Exception ex) {
        }
    }

    /**
     * Loads the method list into its spinner: cached rows first, otherwise the web list, which is
     * stored row by row and then shown. The methods list is replaced at each call, so it always
     * matches the latest spinner contents.
     */
    private void loadMethod() {
        List<String> listData = new ArrayList<String>();

        methods = new ArrayList<Method>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getMethods();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                Method method = new Method();
                method.MethodID = cur.getInt(0);
                method.MethodName = cur.getString(1);
                methods.add(i, method);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;

            } while (cur.moveToNext());

            loadMethodControl(listData);
        } else {

            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                Method method = new Method();
                                method.MethodID = jsonobject.getInt("MethodID");
                                method.MethodName = jsonobject.getString("MethodName");
                                methods.add(i,
                                        method);

                                // Reopened per row because the adapter was closed when loadMethod
                                // returned, before this response arrived.
                                db.open();
                                db.InsertMethod(jsonobject.getInt("MethodID"),
                                        jsonobject.getString("MethodName"));
                                db.close();

                                String data = jsonobject
                                        .getString("MethodName");
                                listData.add(i,
                                        data);
                            }

                            // The spinner is filled once, after the whole array has been parsed. A
                            // parse error part way leaves the spinner unchanged.
                            loadMethodControl(listData);

                        } catch (JSONException e) {
                        }
                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetMethodList");
            } catch (Exception ex) {
            }
        }

        cur.close();
        db.close();
    }

    private void loadMethodControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spMethod);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp1.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Sets the global tracking flag. A stored "istracklog" setting wins, and any stored value
     * other than "false" counts as true. Without one, a blocking request for the agency and city
     * is made, which is why loadRemoval runs this on a separate thread. The stored key carries no
     * agency or city, so once written it answers for every pair.
     */
    private void isTrackLog(String agencyCode, String cityCode) {
        try {
            global st = (global) getApplicationContext();
            String ws = st.getWsUrl();
            boolean isTrackLog = false;

            DBAdapter db = new DBAdapter(this);
            db.open();
            Cursor cur = db.getSetting("istracklog");

            if (cur.getCount() > 0) {
                isTrackLog = !"false".equals(cur.getString(1));
            } else {

                URL url = new URL(ws + "/ws/AddPostJson.aspx?Action=GetAgencyCity&Agency=" + agencyCode + "&City=" + cityCode);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.connect();

                byte[] buffer = new byte[1];
                DataInputStream input = new DataInputStream(
                        urlConnection.getInputStream());
                StringBuffer buff = new StringBuffer();
                // Reads the body one byte at a time and turns each byte into its own string until
                // the end of the stream.
                while ((-1) != input.read(buffer, 0, 1)) {
                    buff.append(new String(buffer));
                }
                String result = buff.toString();

                JSONArray json = new JSONArray(result);
                // An empty array leaves the flag false and stores nothing, so the next call asks
                // the server again.
                if (json.length() != 0) {
                    JSONObject jsonobject = json.getJSONObject(0);
                    isTrackLog = jsonobject.getBoolean("IsTrackLog");

                    db.UpdateSetting("istracklog", jsonobject
                            .getBoolean("IsTrackLog") + "");

                }
            }

            st.setIsTrackLog(isTrackLog);

            cur.close();
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Same cache-or-fetch pattern for the color spinner, with removalcolors kept index-aligned
     * with the spinner items.
     */
    private void loadRemovalColor() {
        List<String> listData = new ArrayList<String>();

        removalcolors = new ArrayList<RemovalColor>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getRemovalColors();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                RemovalColor removalcolor = new RemovalColor();
                removalcolor.RemovalColorID = cur.getInt(0);
                removalcolor.RemovalColorDesc = cur.getString(1);
                removalcolors.add(i, removalcolor);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;

            } while (cur.moveToNext());

            loadRemovalColorControl(listData);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                RemovalColor removalcolor = new RemovalColor();
                                removalcolor.RemovalColorID = jsonobject
                                        .getInt("RemovalColorID");
                                removalcolor.RemovalColorDesc = jsonobject
                                        .getString("RemovalColorDesc");
                                removalcolors.add(i,
                                        removalcolor);

                                // Reopened per row for the same reason as the other loaders: the
                                // method has already closed it.
                                db.open();
                                db.InsertRemovalColor(jsonobject.getInt("RemovalColorID"),
                                        jsonobject.getString("RemovalColorDesc"));
                                db.close();

                                String data = jsonobject
                                        .getString("RemovalColorDesc");
                                listData.add(i,
                                        data);
                            }

                            loadRemovalColorControl(listData);

                        } catch (JSONException e) {
                        }
                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetRemovalColorList");
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    private void loadRemovalColorControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spColor);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Same pattern for the unit size spinner, which savePost reads by position only, without using
     * the unitsizes list.
     */
    private void loadUnit() {
        List<String> listData = new ArrayList<String>();

        unitsizes = new ArrayList<UnitSize>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getUnitSize();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                UnitSize unitsize = new UnitSize();
                unitsize.UnitSizeID = cur.getInt(0);
                unitsize.UnitSizeDesc = cur.getString(1);
                unitsizes.add(i, unitsize);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;

            } while (cur.moveToNext());

            loadUnitControl(listData);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                UnitSize unitsize = new UnitSize();
                                unitsize.UnitSizeID = jsonobject
                                        .getInt("UnitSizeID");
                                unitsize.UnitSizeDesc = jsonobject
                                        .getString("UnitSizeDesc");
                                unitsizes.add(i,
                                        unitsize);

                                db.open();
                                db.InsertUnitSize(jsonobject.getInt("UnitSizeID"),
                                        jsonobject.getString("UnitSizeDesc"));
                                db.close();

                                String data = jsonobject
                                        .getString("UnitSizeDesc");
                                listData.add(i,
                                        data);
                            }

                            loadUnitControl(listData);

                        } catch (JSONException e) {
                        }
                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetMesurementList");
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    private void loadUnitControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spUnit);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Same pattern for the reason list. Its overload with a list argument fills the spReportedAs
     * spinner, which savePost maps back through removalreasons.
     */
    private void loadRemovalReason() {

        List<String> listData = new ArrayList<String>();

        removalreasons = new ArrayList<RemovalReason>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getRemovalReason();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                RemovalReason removalreason = new RemovalReason();
                removalreason.RemovalReasonID = cur.getInt(0);
                removalreason.RemovalReasonDesc = cur.getString(1);
                removalreasons.add(i, removalreason);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;
            } while (cur.moveToNext());

            loadRemovalReason(listData);
        } else {

            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                RemovalReason removalreason = new RemovalReason();
                                removalreason.RemovalReasonID = jsonobject
                                        .getInt("RemovalReasonID");
                                removalreason.RemovalReasonDesc = jsonobject
                                        .getString("RemovalReasonDesc");

                                removalreasons.add(i,
                                        removalreason);

                                db.open();
                                db.InsertRemovalReason(jsonobject.getInt("RemovalReasonID"),
                                        jsonobject.getString("RemovalReasonDesc"));
                                db.close();

                                String data = jsonobject
                                        .getString("RemovalReasonDesc");
                                listData.add(i,
                                        data);
                            }

                            loadRemovalReason(listData);

                        } catch (JSONException e) {
                        }

                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetRemovalReasonList");
            } catch (Exception ex) {
            }
        }

        cur.close();
        db.close();
    }

    private void loadRemovalReason(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spReportedAs);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Same pattern for property types, kept aligned with propertytypes for savePost.
     */
    private void loadPropertyType() {

        List<String> listData = new ArrayList<String>();

        propertytypes = new ArrayList<PropertyType>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getPropertyType();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                PropertyType propertytype = new PropertyType();
                propertytype.PropertyTypeID = cur.getInt(0);
                propertytype.PropertyTypeDesc = cur.getString(1);
                propertytypes.add(i, propertytype);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;
            } while (cur.moveToNext());

            loadPropertyTypeControl(listData);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                PropertyType propertytype = new PropertyType();
                                propertytype.PropertyTypeID = jsonobject.getInt("PropertyTypeID");
                                propertytype.PropertyTypeDesc = jsonobject.getString("PropertyTypeDesc");
                                propertytypes.add(i,
                                        propertytype);

                                db.open();
                                db.InsertPropertyType(jsonobject.getInt("PropertyTypeID"),
                                        jsonobject.getString("PropertyTypeDesc"));
                                db.close();

                                String data = jsonobject
                                        .getString("PropertyTypeDesc");
                                listData.add(i,
                                        data);
                            }

                            loadPropertyTypeControl(listData);

                        } catch (JSONException e) {
                        }

                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetPropertyTypeList");
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    private void loadPropertyTypeControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spPropertyType);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp1.setAdapter(spinnerArrayAdapter);

        // With exactly two entries the second is preselected. For example, ["Select",
        // "Residential"] opens on "Residential". Any other count keeps the first entry.
        if (listData.size() == 2) {
            sp1.setSelection(1);
        }
    }

    /**
     * Same pattern for location types. Note that the web path sets the description before the id,
     * but the stored order matches the cached path.
     */
    private void loadLocationType() {

        List<String> listData = new ArrayList<String>();

        locationtypes = new ArrayList<LocationType>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getLocationType();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                LocationType locationtype = new LocationType();
                locationtype.LocationTypeID = cur.getInt(0);
                locationtype.LocationDesc = cur.getString(1);
                locationtypes.add(i, locationtype);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;
            } while (cur.moveToNext());

            loadLocationControl(listData);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                LocationType locationtype = new LocationType();
                                locationtype.LocationDesc = jsonobject.getString("LocationDesc");
                                locationtype.LocationTypeID = jsonobject.getInt("LocationTypeID");

                                locationtypes.add(i,
                                        locationtype);

                                db.open();
                                db.InsertLocationType(jsonobject.getInt("LocationTypeID"),
                                        jsonobject.getString("LocationDesc"));
                                db.close();

                                String data = jsonobject
                                        .getString("LocationDesc");
                                listData.add(i,
                                        data);
                            }

                            loadLocationControl(listData);

                        } catch (JSONException e) {
                        }

                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetLocationTypeList");
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    private void loadLocationControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spLocation);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
    }


    /**
     * Registers one listener on both the GPS and network providers with no time or distance
     * threshold. A fix is accepted only when its accuracy is under 20 m, and it updates lat, lng,
     * the global copy and gpstime. A poorer fix greys out the GPS item but keeps the last
     * coordinates. Errors, such as missing permission, are swallowed.
     */
    private void updateWithNewLocation() {
        try {
            locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            // The listener registered by an earlier call is replaced, not kept beside the new one.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }

            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // Fixes that arrive before the menu exists are ignored entirely, so
                    // coordinates only start updating once gpsmenu is set.
                    if (location != null && gpsmenu != null) {
                        // Accuracy is in meters. For example, a fix reported at 12 m is accepted
                        // and one at 35 m is not.
                        if (location.getAccuracy() < 20) {
                            global st = (global) getApplicationContext();
                            lat = location.getLatitude();
                            lng = location.getLongitude();
                            st.setLat(lat);
                            st.setLng(lng);

                            gpstime = new Date(location.getTime());

                            gpsmenu.setIcon(R.drawable.ic_baseline_gps_on);
                            gpsmenu.setEnabled(true);
                        } else {
                            gpsmenu.setIcon(R.drawable.ic_baseline_gps_off);
                            gpsmenu.setEnabled(false);
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    if (gpsmenu == null) {
                        return;
                    }
                    // Statuses other than the three handled leave the GPS item unchanged.
                    switch (status) {
                        case LocationProvider.OUT_OF_SERVICE:
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            gpsmenu.setIcon(R.drawable.ic_baseline_gps_off);
                            gpsmenu.setEnabled(false);
                            break;

                        case LocationProvider.AVAILABLE:
                            gpsmenu.setIcon(R.drawable.ic_baseline_gps_on);
                            gpsmenu.setEnabled(true);
                            break;
                    }

                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (gpsmenu != null) {
                        gpsmenu.setIcon(R.drawable.ic_baseline_gps_off);
                        gpsmenu.setEnabled(false);
                    }

                }

            };

            // Both zeros ask for every update. Each provider then calls the same listener, so
            // whichever accurate fix comes last sets the coordinates.
            locationManager.requestLocationUpdates(gpsprovider, 0,// time on
                    // update
                    0,// distance on update
                    locationListener);

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } catch (Exception ex) {
        }
    }

    /**
     * Called from the timer thread while tracking is on. It stores one entry with the current
     * agency, selected city, user, device id, gpstime and coordinates, then refreshes the
     * notification. Before any accepted fix, gpstime is the epoch and the coordinates are 0.0.
     */
    public void updateTrackLog() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(gpstime);

        global st = (global) getApplicationContext();
        String username = st.getUserName();

        Spinner spinner = (Spinner) findViewById(R.id.spCity);

        // The city spinner's selected id is used as the index into cities, so the city list must
        // already be loaded.
        City city = cities.get((int) spinner.getSelectedItemId());

        DBAdapter db = new DBAdapter(this);
        db.open();
        try {
            db.InsertTrackLog(st.getAgency(), city.CityCode,
                    username, st.getIMEI(), gpstime, lat, lng, "");
        } catch (Exception ex) {
        }
        db.close();

        loadNotification();
    }

    /**
     * Fills the address field: on-device geocoding first, then the web lookup, then a fixed
     * placeholder. Any exception writes the placeholder too.
     */
    private void ReverseGPS() {
        TextView tt = (TextView) findViewById(R.id.address);
        try {
            Toast.makeText(this, "Retrieve address from GPS...",
                    Toast.LENGTH_LONG).show();
            String location = ConvertPointToLocation(lat, lng);

            // ConvertPointToLocation returns the same empty literal it started with when nothing
            // was found, and Java interns string literals, so this reference check matches in that
            // case.
            if (location == "") {
                // getAddress always returns an empty literal at once. The placeholder is then
                // shown and replaced later if the web response brings an address.
                location = getAddress();
            }

            if (location == "") {
                location = "GPS address lookup";
            }
            tt.setText(location);

        } catch (Exception ex) {
            tt.setText("GPS address lookup");
        }
    }

    /**
     * Joins every address line of the first match: a comma after the first line and a space after
     * each later one. For example, lines "12 Main St" and "Springfield" give "12 Main St,
     * Springfield ". It also selects the first city whose name contains the locality. With no
     * match or an IOException, it returns "".
     */
    public String ConvertPointToLocation(double lat, double lng) {
        String address = "";
        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
        try {

            List<Address> addresses = geoCoder.getFromLocation(lat, lng, 1);

            if (addresses.size() > 0) {
                for (int index = 0; index <= addresses.get(0)
                        .getMaxAddressLineIndex(); index++) {
                    address += addresses.get(0).getAddressLine(index);
                    if (index == 0) {
                        address += ", ";
                    } else {
                        address += " ";
                    }
                }

                try {
                    Spinner sp1 = (Spinner) findViewById(R.id.spCity);
                    // A null locality throws in the loop below. The inner catch ignores it, so the
                    // address is still returned.
                    String city = addresses.get(0).getLocality();
                    int i = 0;
                    while (i < cities.size()) {
                        if (cities.get(i).CityName.toLowerCase().contains(city.toLowerCase().trim())) {
                            sp1.setSelection(i);
                            break;
                        }
                        i++;
                    }
                } catch (Exception ex) {
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Starts an asynchronous geocoding request for lat and lng and returns "" at once. When the
     * response arrives, the first result's formatted_address overwrites the address field, and a
     * response with no results leaves the field as it is.
     */
    private String getAddress() {
        TextView tt = (TextView) findViewById(R.id.address);
        try {
            HttpAsyncTask asyncTask = new HttpAsyncTask();
            asyncTask.setHandlerListener(new HttpHandlerInterface() {

                @Override
                public void onHandle(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray json = jsonObject.getJSONArray("results");
                        if (json.length() > 0) {

                            JSONObject jsonobject = json.getJSONObject(0);
                            String location = jsonobject
                                    .getString("formatted_address");

                            tt.setText(location);
                        }

                    } catch (JSONException e) {
                    }

                }
            });
            asyncTask
                    .execute("https://maps.googleapis.com/maps/api/geocode/json?latlng="
                            + lat + "," + lng + "&key=YOUR_GOOGLE_MAPS_API_KEY&sensor=false");

        } catch (Exception x) {
        }

        return "";
    }

    /**
     * Loads the cities of one agency, from the cache or else from the web for the current user.
     * The cities list is replaced first, so it matches the spinner that loadCityControl then
     * fills.
     */
    private void loadCity(String agency) {
        List<String> listData = new ArrayList<String>();

        cities = new ArrayList<City>();
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getCity(agency);
        listData.clear();
        if (cur.getCount() > 0) {

            int i = 0;
            do {
                City city = new City();
                city.CityCode = cur.getString(0);
                city.CityName = cur.getString(1);
                cities.add(i, city);

                String data = cur.getString(1);
                listData.add(i, data);
                i++;

            } while (cur.moveToNext());

            loadCityControl(listData);
        } else {

            try {
                global st = (global) getApplicationContext();
                String username = st.getUserName();
                String ws = st.getWsUrl();
                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                City city = new City();
                                city.CityCode = jsonobject.getString("CityCode");
                                city.CityName = jsonobject.getString("CityName");
                                cities.add(i,
                                        city);

                                // Reopened per row because loadCity closed the adapter before the
                                // response arrived.
                                db.open();
                                db.InsertCity(agency, jsonobject.getString("CityCode"),
                                        jsonobject.getString("CityName"));
                                db.close();

                                String data = jsonobject.getString("CityName");
                                listData.add(i,
                                        data);
                            }

                            loadCityControl(listData);

                        } catch (JSONException e) {
                        }

                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetUserCityByAgencyList&UserName=" + username + "&Agency=" + agency);
            } catch (Exception x) {
                // A failure to start the request is shown to the user as a toast carrying the
                // exception message.
                Toast.makeText(this, x.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }
        }
        cur.close();
        db.close();
    }

    /**
     * The listener is set before the adapter, so the first item the spinner reports already
     * triggers the cost rows for that city and its RD list. Each later city change reloads both.
     */
    private void loadCityControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spCity);
        sp1.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long arg) {
                System.out.println("Selected: " + pos);
                City city = cities.get(pos);
                loadRemoval(city.CityCode);
                loadRDs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                System.out.println("Nothing selected: " + arg0);
            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Fills the height and width spinners with the RemovalSizeID values as text. savePost stores
     * the selected positions, not these strings.
     */
    private void loadSize() {
        List<String> listData = new ArrayList<String>();

        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getRemovalSize();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                String data = cur.getString(0);
                listData.add(i, data);
                i++;

            } while (cur.moveToNext());

            loadSizeControl(listData);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                String data = jsonobject
                                        .getString("RemovalSizeID");

                                db.open();
                                // The id is stored twice: once as a number and once as the text
                                // that the spinner shows.
                                db.InsertRemovalSize(jsonobject
                                                .getInt("RemovalSizeID"),
                                        jsonobject.getString("RemovalSizeID"));
                                db.close();

                                listData.add(i,
                                        data);
                            }

                            loadSizeControl(listData);
                        } catch (JSONException e) {
                        }

                    }
                });
                asyncTask.execute(ws
                        + "/ws/AddPostJson.aspx?Action=GetRemovalSizeList");
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    private void loadSizeControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spHeight);
        Spinner sp2 = (Spinner) findViewById(R.id.spWidth);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
        // Both spinners share one adapter, so they always list the same values.
        sp2.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Device identifier sent to the web service and stored with posts and track logs. It is set by
     * getIMEI and copied to the global state.
     */
    private String IMEI;


    /**
     * Uses the platform's Android ID. A value containing a run of fifteen zeros or "unknown"
     * becomes "unknown". If reading the ID throws, the Wi-Fi MAC address from WifiManager is used
     * instead.
     */
    public void getIMEI() { /*AndroidId*/
        try {
            IMEI = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            if (IMEI.contains("000000000000000") || IMEI.contains("unknown")) {
                IMEI = "unknown";
            }
        } catch (Exception ex) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            IMEI = wInfo.getMacAddress();
        }

        global st = (global) getApplicationContext();
        st.setIMEI(IMEI);
    }

    /**
     * Looks for the interface named wlan0 and prints its hardware bytes as hex joined by colons.
     * For example, bytes 0x0A and 0xFF give "a:ff", because toHexString adds no leading zero. It
     * returns "" when that interface has no hardware address, and a fixed fallback when wlan0 is
     * missing or an error occurs.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections
                    .list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();

                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }

                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * The user screen uses request code 1. Its OK result with no Intent data is what starts the
     * full load in onActivityResult.
     */
    private void selectUser() {
        try {
            Intent intent = new Intent(zennedex_2.this, users.class);
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
        }
    }


    /**
     * Finds the web service base URL. A stored "imei" setting, which holds the URL rather than an
     * id, is used directly and the user screen opens at once. Otherwise the portal, whose base
     * comes from the zennedex.portal system property or a default, is asked by device id. The
     * answer is stored and the user screen opened. A JSON error, including an empty array, shows
     * the inactive-device dialog.
     */
    private void getWSByIMEI() {
        try {
            global st = (global) getApplicationContext();

            DBAdapter db = new DBAdapter(this);
            db.open();
            Cursor cur = db.getSetting("imei");
            if (cur.getCount() > 0) {
                st.setWsUrl(cur.getString(1));
                selectUser();

            } else {

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.ctx = this;
                asyncTask
                        .execute(System.getProperty("zennedex.portal", "https://portal.example")
                                + "/ws/AddPostJson.aspx?Action=GetWsByIMEI&IMEI=" + IMEI);
                // The cursor and adapter are closed right after the request starts. The response
                // handler reopens the adapter for its single insert.
                if (!cur.isClosed()) {
                    cur.close();
                }
                db.close();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        try {
                            JSONArray arr = new JSONArray(result);
                            JSONObject jsonObject = arr.getJSONObject(0);
                            String line = jsonObject.getString("WSUrl");
                            st.setWsUrl(line);

                            db.open();
                            db.InsertSetting("imei", line);
                            db.close();

                            selectUser();
                        } catch (JSONException e) {
                            showInvalidIMEI();
                        }
                    }
                });

            }
        } catch (Exception x) {
            // Any error while setting up the lookup is shown in a titled alert with the exception
            // message.
            AlertDialog d = new AlertDialog.Builder(this).create();
            d.setTitle("GetUser");
            d.setMessage(x.getMessage());
            d.show();
        }
    }

    /**
     * Blocks use of the app: it cannot be dismissed with back, and OK cancels the notification,
     * finishes and ends the process. The message shows the device id so it can be reported.
     */
    private void showInvalidIMEI() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Inactive ZENNEDEX Id");
        alertDialog
                .setMessage("This device with ZENNEDEX ID "
                        + IMEI
                        + " is not permitted to use this application. Please reach out to the administrator at info@support.example for further assistance.");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                nextStep = 1;
                mNotificationManager.cancel(HELLO_ID);
                finish();
                System.exit(0);
            }
        });
        alertDialog.show();
    }

    /**
     * Loads the user's agencies, from the cache or from the web for the current user. In the web
     * path the spinner is refilled after every row, so it grows as the response is parsed and ends
     * with the full list.
     */
    private void getUserAgency() {
        try {

            agencies = new ArrayList<Agency>();
            List<String> listData = new ArrayList<String>();
            DBAdapter db = new DBAdapter(this);
            db.open();
            Cursor cur = db.getAgency();
            if (cur.getCount() > 0) {
                int i = 0;
                do {
                    Agency agency = new Agency();
                    agency.AgencyCode = cur.getString(0);
                    agency.Agency = cur.getString(1);
                    agencies.add(i, agency);

                    String data = cur.getString(1);
                    listData.add(i, data);
                    i++;

                } while (cur.moveToNext());

                loadAgencyControl(listData);

            } else {
                global st = (global) getApplicationContext();
                String username = st.getUserName();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                Agency agency = new Agency();
                                agency.AgencyCode = jsonobject
                                        .getString("AgencyCode");
                                agency.Agency = jsonobject.getString("Agency");
                                agencies.add(i,
                                        agency);

                                db.open();
                                db.InsertAgency(jsonobject
                                                .getString("AgencyCode"),
                                        jsonobject.getString("Agency"));
                                db.close();

                                String data = jsonobject.getString("Agency");
                                listData.add(i,
                                        data);
                                // Calling this inside the loop resets the spinner's adapter for
                                // each row, and each reset can report a new selection.
                                loadAgencyControl(listData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetUserAllAgencyCode&UserName=" + username);
            }

            cur.close();
            db.close();
        } catch (Exception x) {
            Toast.makeText(this, x.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Selecting an agency stores its code in the global state, which the address watcher,
     * loadRemoval and savePost read. It then loads that agency's cities, which continues the
     * selection chain.
     */
    private void loadAgencyControl(List<String> listData) {
        Spinner sp1 = (Spinner) findViewById(R.id.spAgency);
        sp1.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long arg) {
                System.out.println("Selected: " + pos);

                global st = (global) getApplicationContext();
                Agency agency = agencies.get(pos);
                st.setAgency(agency.AgencyCode);

                loadCity(agency.AgencyCode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                System.out.println("Nothing selected: " + arg0);
            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listData);

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Always fetches the RD list from the web, with no local cache, for the selected city and the
     * agency code. A bad element stops the loop, but the rows parsed before it are still shown.
     */
    private void loadRDs() {
        try {
            global st = (global) getApplicationContext();
            String ws = st.getWsUrl();

            String agencyCode = st.getAgency();

            if (agencyCode == "") {
                Spinner sp2 = (Spinner) findViewById(R.id.spAgency);
                Agency agency = agencies.get((int) sp2.getSelectedItemId());
                agencyCode = agency.AgencyCode;
            }

            Spinner spinner = (Spinner) findViewById(R.id.spCity);
            // The city spinner must already have a selection. Otherwise the index lookup throws
            // and the outer catch drops the request.
            City city = cities.get((int) spinner.getSelectedItemId());

            String username = st.getUserName();

            HttpAsyncTask asyncTask = new HttpAsyncTask();
            asyncTask.setHandlerListener(new HttpHandlerInterface() {

                @Override
                public void onHandle(String result) {
                    JSONArray array;
                    try {
                        array = new JSONArray(result);
                        List<String> listData = new ArrayList<String>();

                        rds = new ArrayList<RD>();
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonobject = array
                                        .getJSONObject(i);

                                RD rd = new RD();
                                rd.RDCode = jsonobject.getString("RDCode");
                                rd.RDDesc = jsonobject.getString("RDDesc");

                                rds.add(i, rd);

                                String data = jsonobject.getString("RDDesc");
                                listData.add(i, data);
                            }

                        } catch (JSONException e) {
                        }

                        loadRDControl(listData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            asyncTask
                    .execute(ws + "/ws/AddPostJson.aspx?Action=ReportingDistrict&Agency="
                            + agencyCode + "&City=" + city.CityCode);
        } catch (Exception ex) {
        }
    }

    /**
     * Selecting any RD reloads the address suggestions. The list is not filtered by the chosen RD.
     */
    private void loadRDControl(List<String> listData) {
        Spinner spinner = (Spinner) findViewById(R.id.spRds);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long arg) {
                System.out.println("Selected: " + pos);
                loadCommonAddress();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                System.out.println("Nothing selected: " + arg0);
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Loads address suggestions: column 1 of cached rows, or else the web list for the current
     * agency. Only the address part is shown, while each fetched row stores both its name and its
     * address.
     */
    private void loadCommonAddress() {
        List<String> listData = new ArrayList<String>();

        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor cur = db.getCommonAddress();
        if (cur.getCount() > 0) {
            int i = 0;
            do {
                String data = cur.getString(1);
                listData.add(i, data);
                i++;

            } while (cur.moveToNext());

            loadCommonAddressControl(listData);
        } else {
            try {
                global st = (global) getApplicationContext();
                String ws = st.getWsUrl();

                HttpAsyncTask asyncTask = new HttpAsyncTask();
                asyncTask.setHandlerListener(new HttpHandlerInterface() {

                    @Override
                    public void onHandle(String result) {
                        JSONArray json = null;
                        try {
                            json = new JSONArray(result);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonobject = json
                                        .getJSONObject(i);

                                db.open();
                                db.InsertCommonAddress(jsonobject.getString("CommonAddressName"),
                                        jsonobject.getString("CommonAddress"));
                                db.close();

                                String data = jsonobject
                                        .getString("CommonAddress");
                                listData.add(i,
                                        data);
                            }

                            loadCommonAddressControl(listData);

                        } catch (JSONException e) {
                        }
                    }
                });
                asyncTask.execute(ws + "/ws/AddPostJson.aspx?Action=GetCommonAddressList&Agency=" + st.getAgency());
            } catch (Exception ex) {
            }
        }
        cur.close();
        db.close();
    }

    /**
     * Typing in the address field then suggests these entries.
     */
    private void loadCommonAddressControl(List<String> listData) {
        AutoCompleteTextView txtAddress = (AutoCompleteTextView) findViewById(R.id.address);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, listData);
        txtAddress.setAdapter(adapter);
    }


    /**
     * Refreshes the notification, then tries to turn the current coordinates into an address.
     */
    public void onGpsClick(View v) {
        loadNotification();
        ReverseGPS();
    }

    public void onWOClick(View v) {
        Toast.makeText(this, "Work Order",
                Toast.LENGTH_LONG).show();
    }

    private static final int REQUEST_CODE = 123;

    /**
     * Opens an image picker on internal media. The result comes back under REQUEST_CODE and is
     * attached to the current post.
     */
    public void onImageUploadClick() throws IOException {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Creates the output file and passes it to the camera through the app's FileProvider, whose
     * authority is the package name plus ".provider". Devices without a camera only get a toast.
     */
    public void onCameraClick() throws IOException {
        Intent i = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        Context context = getApplicationContext();
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            picTempfile = createImageFile();
            i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".provider", picTempfile));

            // Request code 1 is also used by selectUser; onActivityResult tells the two apart by
            // picTempfile.
            startActivityForResult(i, 1);

        } else {
            Toast.makeText(this, "Camera not supported.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An IOException from createTempFile propagates to the menu handler, which prints it.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "ZENNEDEX_" + System.currentTimeMillis();
        // createTempFile inserts a generated number between prefix and suffix, giving names like
        // ZENNEDEX_<millis><digits>.jpg. Two shots in the same millisecond still get different files.
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 0: {
                Arrays.asList(grantResults).contains(PackageManager.PERMISSION_DENIED);
                return;
            }
        }
    }

    /**
     * Collects whichever of location, camera and storage permission is missing and asks for all of
     * them in one prompt under request code 1. It returns true only when none were missing.
     */
    private boolean checkAndRequestPermissions() {
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int loc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (loc != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            String[] arrPermissions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            ActivityCompat.requestPermissions(this, arrPermissions, 1);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read before the camera branch clears picTempfile.
        boolean capture = picTempfile != null;
        if (resultCode == RESULT_OK) {
            // Request code 1 is shared by the camera and by the users screen started in selectUser.
            // A non-null picTempfile is what marks the result as a camera capture.
            if (requestCode == 1) {

                if (picTempfile != null) {
                    Bitmap photo = BitmapFactory.decodeFile(picTempfile.getAbsolutePath());

                    // Scales to 800 pixels wide and keeps the aspect ratio. For example, 4000x3000
                    // has a ratio of 1.333, so the height is round(800 / 1.333) = 600.
                    int desire_width = 800;
                    int applicable_height = Math.round(desire_width / ((float) photo.getWidth() / photo.getHeight()));

                    Bitmap resizedImage = Bitmap.createScaledBitmap(photo, desire_width, applicable_height, true);

                    try {
                        // The scaled image overwrites the same file at JPEG quality 90, so the
                        // stored path points to the smaller version.
                        FileOutputStream out = new FileOutputStream(picTempfile);
                        resizedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    photo.recycle();

                    // The first photo of a new record creates a draft through savePost(0), which
                    // also assigns postid.
                    if (postid == null) {
                        savePost(0);
                    }
                    DBAdapter db = new DBAdapter(this);
                    db.open();
                    db.InsertPostFile(postid.toString(), picTempfile.toString());
                    db.close();

                    getImages();

                    picTempfile = null;

                    Toast.makeText(this, "Image Saved",
                            Toast.LENGTH_LONG).show();

                    try {
                        // Opens the camera again for the next shot. The loop stops when a capture
                        // returns something other than OK.
                        onCameraClick();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The gallery path comes from the media DATA column, which can be null when the provider
        // has no file path. A null path is stored as given.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                Uri uri = data.getData();

                String[] projection = {MediaStore.Images.Media.DATA};

                Cursor c = getContentResolver().query(uri, projection,
                        null, null, null);

                String picturePath = null;
                if (c != null) {
                    if (c.moveToFirst()) {
                        // this is file path of your picture
                        picturePath = c.getString(c
                                .getColumnIndexOrThrow(projection[0]));
                    }
                    c.close();
                }

                try {
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // As in the camera branch, the first attached image creates a draft post.
                if (postid == null) {
                    savePost(0);
                }
                DBAdapter db = new DBAdapter(this);
                db.open();
                db.InsertPostFile(postid.toString(), picturePath);
                db.close();

                getImages();

                picTempfile = null;

                Toast.makeText(this, "Image Saved",
                        Toast.LENGTH_LONG).show();

            }
        }

        // Any OK result that carries no Intent, other than a camera capture, runs the whole
        // startup load: the lookup lists, agencies, the notification, both timers and getWO.
        if (resultCode == RESULT_OK && data == null && !capture) {
            loadUnit();
            loadRemovalColor();
            loadMethod();
            loadSize();
            loadPropertyType();
            loadLocationType();
            loadRemovalReason();
            getUserAgency();
            loadNotification();
            startTimer();
            getWO();
        }
        // An OK return from the settings screen ends the process, so the app restarts with the new
        // settings.
        if (resultCode == RESULT_OK && requestCode == 9) {
            finish();
            System.exit(0);
        }
    }

    /**
     * Asks for confirmation, then saves the post as complete through savePost(1).
     */
    public void onSubmitClick(View v) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage("Submiting! Are you sure?")
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                nextStep = 1;
                                savePost(1);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                nextStep = 2;
                            }
                        }).create();
        alert.show();
    }

    /**
     * Resets postid and the main fields so a new record can start. Spinners go back to their first
     * item, while agency, city, location, unit, crew and moniker keep their values. The Images tab
     * is emptied.
     */
    private void clearAllFields() {
        postid = null;
        ((TextView) findViewById(R.id.address)).setText("");

        ((EditText) findViewById(R.id.txtDetail)).setText("");
        ((Spinner) findViewById(R.id.spHeight)).setSelection(0);
        ((Spinner) findViewById(R.id.spWidth)).setSelection(0);
        ((Spinner) findViewById(R.id.spColor)).setSelection(0);
        ((Spinner) findViewById(R.id.spMethod)).setSelection(0);
        ((Spinner) findViewById(R.id.spPropertyType)).setSelection(0);
        ((Spinner) findViewById(R.id.spReportedAs)).setSelection(0);
        ScrollView sv = (ScrollView) findViewById(R.id.scrollview2);
        sv.removeAllViews();
    }

    /**
     * Reads every form field and writes the post with the given completion flag. Each spinner's
     * selected id indexes its lookup list, so all lists must be loaded. isComplete 0 stores a
     * draft. With 1, a post that has images also stores its costs, and then the form is cleared.
     */
    public void savePost(int isComplete) {
        // Runs first so that an empty first cost row gets rebuilt before the post is read.
        checkRemoval();

        global st = (global) getApplicationContext();
        String username = st.getUserName();

        AutoCompleteTextView txtAddress = (AutoCompleteTextView) findViewById(R.id.address);
        AutoCompleteTextView txtCrew = (AutoCompleteTextView) findViewById(R.id.txtCrew);
        AutoCompleteTextView txtMoniker = (AutoCompleteTextView) findViewById(R.id.txtMoniker);
        String agencycode = st.getAgency();

        Spinner spLocation = (Spinner) findViewById(R.id.spLocation);
        LocationType locationtype = locationtypes.get((int) spLocation
                .getSelectedItemId());

        Spinner spMethod = (Spinner) findViewById(R.id.spMethod);
        Method method = methods.get((int) spMethod.getSelectedItemId());

        Spinner spCity = (Spinner) findViewById(R.id.spCity);

        City city = cities.get((int) spCity.getSelectedItemId());

        Spinner spRds = (Spinner) findViewById(R.id.spRds);

        RD rd = new RD();

        // An empty RD spinner keeps a blank RD, whose code is whatever RD's default field value
        // is.
        if (spRds.getCount() > 0) {
            rd = rds.get((int) spRds.getSelectedItemId());
        }

        Spinner spReportedAs = (Spinner) findViewById(R.id.spReportedAs);
        RemovalReason removalreason = removalreasons
                .get((int) spReportedAs.getSelectedItemId());

        Spinner spPropertyType = (Spinner) findViewById(R.id.spPropertyType);
        PropertyType propertytype = propertytypes
                .get((int) spPropertyType.getSelectedItemId());

        // These store spinner positions, not the shown values. For example, the third height entry
        // stores 2.
        int height = (int) ((Spinner) findViewById(R.id.spHeight))
                .getSelectedItemId();
        int width = (int) ((Spinner) findViewById(R.id.spWidth))
                .getSelectedItemId();
        int unitSize = (int) ((Spinner) findViewById(R.id.spUnit))
                .getSelectedItemId();

        String paddress = txtAddress.getText().toString().trim();
        // The zip argument receives the same trimmed address text.
        String zip = paddress;

        EditText txtNotes = (EditText) findViewById(R.id.txtDetail);

        Spinner spColor = (Spinner) findViewById(R.id.spColor);
        RemovalColor removalcolor = removalcolors
                .get((int) spColor.getSelectedItemId());

        int isNonInvestigatable = (((CheckBox) findViewById(R.id.chkNonInvestigatable)).isChecked() == true) ? 1
                : 0;

        if (postid == null) {
            // A new post gets a random UUID. Drafts created by a photo reuse it on later saves.
            postid = UUID.randomUUID().toString();
        }

        DBAdapter db = new DBAdapter(this);
        db.open();

        db.InsertPost(gpstime, postid.toString(), username, IMEI, paddress,
                zip, city.CityCode, method.MethodID, 0.0, height, width,
                unitSize, 0.0, removalreason.RemovalReasonID,
                propertytype.PropertyTypeID, lat, lng, txtNotes.getText()
                        .toString().trim(), locationtype.LocationTypeID,
                removalcolor.RemovalColorID, rd.RDCode, isNonInvestigatable,
                isComplete, agencycode,
                txtCrew.getText().toString().trim(),
                txtMoniker.getText().toString().trim());

        db.close();

        // The post has already been written with the complete flag by the time this check runs, so
        // a submit without images still stores it as complete. The method then returns before
        // costs are saved or the form is cleared.
        if (isComplete == 1) {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollview2);
            int count = sv.getChildCount();
            if (count == 0) {
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle("Image");
                alert.setMessage("No image take!");
                alert.setButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                nextStep = 1;
                            }
                        });
                alert.show();
                return;
            } else {
                // Cost rows and totals are written only by the submit that goes through, while
                // postid is still set.
                saveRemoval();
                getWO();
                clearAllFields();
                loadNotification();
                getImages();
            }
        }
    }
}
