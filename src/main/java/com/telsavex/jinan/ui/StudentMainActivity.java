/*
 * Runs the signed-in student screen: a toolbar, a navigation drawer whose header shows the stored
 * display name and photo, and one content area whose fragment is swapped by drawer picks and
 * toolbar menu items. onCreate reads the profile from PrefUtils and puts the feed fragment in
 * place. onNavigationItemSelected builds the chosen fragment and records a position, which picks
 * the toolbar title from a string array and also marks logout. Logout starts from a confirm dialog
 * and goes through UnRegisterPush, which calls the remote unregister service and then, whether the
 * call answers or fails, clears the stored session keys and restarts at LoginActivity. Back must
 * be pressed twice within three seconds to leave.
 */
package com.telsavex.jinan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.fragment.AboutDeveloperFragment;
import com.telsavex.jinan.fragment.AboutUsFragment;
import com.telsavex.jinan.fragment.ChildrenFragment;
import com.telsavex.jinan.fragment.ContactUsFragment;
import com.telsavex.jinan.fragment.ForumFragment;
import com.telsavex.jinan.fragment.NewsFragment;
import com.telsavex.jinan.fragment.PrivacyPolicyFragment;
import com.telsavex.jinan.fragment.StoryFragment;
import com.telsavex.jinan.fragment.StudentFragment;
import com.telsavex.jinan.fragment.StudentStoryFragment;
import com.telsavex.jinan.storage.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rey.material.app.Dialog;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import eu.inloop.easygcm.EasyGcm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers this class as the NavigationView listener, so taps on drawer items arrive in
 * onNavigationItemSelected.
 */
public class StudentMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public static final String DATE = "__DATE__";
    private static final String NAME = "__NAME__";
    private static final String TOKEN = "__TOKEN__";
    private static final String EXPIRY_TIME = "__EXPIRY_TIME__";
    private static final String OLD_DATE = "__OLD_DATE__";
    private static final String FIRST_USE = "__FIRST_USE__";
    private static final String USER_ID = "__USER_ID__";
    private static final String REFRESH_TOKEN = "__REFRESH_TOKEN__";
    private Fragment fragment = null;
    private SimpleAdapter mAdapter;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private String[] drawerItemsArray;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    /**
     * Index into drawerItemsArray that chooses the toolbar title after a drawer pick. The value 9
     * is kept for logout and stops the fragment swap.
     */
    int position = 0;
    private Toolbar toolbar;
    private AsyncHttpClient client;
    private JSONObject jsonObject, jsonObject1;
    private JSONArray jsonArray;
    private String oldDate, name, token;
    /**
     * Set in onCreate from the toolbar on API 21 and above. On older devices it keeps the float
     * default of 0. It is static, so every instance shares one value.
     */
    public static float originalToolbarElevation;
    private List<HashMap<String, String>> mList;
    /**
     * The first back press sets this, and a delayed Runnable clears it three seconds later. While
     * it is true, back finishes the activity.
     */
    Boolean exit = false;
    private Boolean filled = false;
    private FloatingActionButton fab;
    /**
     * Display name read in onCreate. It falls back to "School" when the preference is absent, and
     * the home drawer item uses it as a title.
     */
    private String myNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        // check Android version, since elevation was added in v21 (Lollipop)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            originalToolbarElevation = toolbar.getElevation();
        }
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        // onNavigationItemSelected looks titles up here by position, so the array needs an entry
        // at every position it uses, up to index 7.
        drawerItemsArray = getResources().getStringArray(R.array.drawer_items_array_children);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager inputMethodManager = (InputMethodManager)  StudentMainActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View currentFocus = StudentMainActivity.this.getCurrentFocus();
                // no view may have focus when the drawer opens
                if (currentFocus != null)
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        };
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header is inflated in code, so its views must be found through headerView and not
        // through the activity's own findViewById.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        ImageView imageView = (ImageView) headerView
                .findViewById(R.id.imageView);
        TextView name= (TextView) headerView.findViewById(R.id.name);
        myNameText=PrefUtils.getFromPrefs(StudentMainActivity.this, "DISPLAY_NAME", "School");
        String URL=PrefUtils.getFromPrefs(StudentMainActivity.this, "IMAGE","");
        // An empty stored IMAGE URL hides the image view instead of leaving a blank slot in the
        // header.
        if (!TextUtils.isEmpty(URL))
            Picasso.with(this).load(URL).into(imageView);
        else
            imageView.setVisibility(View.GONE);
        // A name equal to "School" hides the label. The name can be that value either because it
        // was stored so or because the preference is absent.
        if (myNameText.equals("School"))
            name.setVisibility(View.GONE);
        else
            name.setText(myNameText);


        getSupportActionBar().setTitle("News Feed");


        FragmentManager manager = getSupportFragmentManager();
        fragment = createFeedFragment();
        // add is used because the container starts empty. Later swaps use replace.
        manager.beginTransaction().add(R.id.content_layout, fragment, "story").addToBackStack("")
                .commit();
    }

    /**
     * Factory methods for the feed and home fragments. onCreate, the options menu and the drawer
     * all call them, so overriding one changes what all of those places show.
     */
    protected Fragment createFeedFragment() {
        return new StudentStoryFragment();
    }

    protected Fragment createHomeFragment() {
        return new StudentFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow closes the activity instead of navigating inside it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.news_feed:
                getSupportActionBar().setTitle("News Feed");
                // The swaps from this menu are not added to the back stack, unlike drawer picks.
                // The news feed here builds StoryFragment directly instead of calling
                // createFeedFragment.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new StoryFragment(), "").commit();
                return true;
            case R.id.children:
                getSupportActionBar().setTitle("Profile");
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, createHomeFragment(), "").commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        FragmentManager manager = getSupportFragmentManager();

        switch (id){
            case R.id.nav_home:
                position = 0;
                fragment = createHomeFragment();
                // This title lasts only until the block below runs: position 0 then sets the title
                // to "School".
                getSupportActionBar().setTitle(myNameText);
                break;
            case R.id.nav_story:
                position = 2;
                fragment = createFeedFragment();
                break;
            case R.id.nav_forum:
                position = 3;
                fragment = new ForumFragment();
                break;
            case R.id.nav_news:
                position = 1;
                fragment = new NewsFragment();
                break;
            case R.id.nav_about_us:
                fragment = new AboutUsFragment();
                position = 4;
                break;
            case R.id.nav_privacy_policy:
                fragment = new PrivacyPolicyFragment();
                position = 5;
                break;
            case R.id.nav_about_developer:
                fragment = new AboutDeveloperFragment();
                position = 6;
                break;
            case R.id.nav_contact_us:
                fragment = new ContactUsFragment();
                position = 7;
                break;
            // This case only shows the dialog. Position 9 skips the swap and title update below,
            // so the current fragment stays visible while the user decides.
            case R.id.nav_logout:
                LogoutDialog();
                position = 9;
            break;
            // An unknown item leaves position unchanged, so the title comes from the last item
            // that set it.
            default:
                fragment = new ChildrenFragment();
                break;
        }
        // Example: nav_forum sets position 3, replaces the content with ForumFragment, pushes a
        // back-stack entry and sets the title to drawerItemsArray[3].
        if (position != 9) {
            manager.beginTransaction().replace(R.id.content_layout, fragment, "").addToBackStack("")
                    .commit();
            if (position == 0)
                getSupportActionBar().setTitle("School");
            else
                getSupportActionBar().setTitle(drawerItemsArray[position]);
        }

        // The drawer closes for every item, logout included.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reuses the contact_us_dialog layout. Its phone and mail text views are relabeled to act as
     * the confirm and cancel choices.
     */
    private void LogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.contact_us_dialog);

        TextView Yes = (TextView) dialog.findViewById(R.id.phone);
        Yes.setText("Log me out");
        TextView No = (TextView) dialog.findViewById(R.id.mail);
        No.setText("Keep Me Logged In");


        Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the request starts. ID and SESSION_ID come from
                // prefs with empty defaults, and the sender ID comes from EasyGcm.
                UnRegisterPush(PrefUtils.getFromPrefs(StudentMainActivity.this, "ID", ""),
                        PrefUtils.getFromPrefs(StudentMainActivity.this, "SESSION_ID", ""),
                        EasyGcm.getGcmSenderId(StudentMainActivity.this));
            }
        });
        No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Sends the unregister request asynchronously. The ID, session and sender values are path
     * segments of a GET, and the response handlers finish the logout on the main thread.
     */
    final void UnRegisterPush(String ID, String SessionID, String GCMKey)
    {
        client = new AsyncHttpClient();
        JSONObject requestBody = new JSONObject();
        // The body is an empty JSON object sent with the GET. If building it throws
        // UnsupportedEncodingException, the catch below prints the error, no request goes out and
        // the prefs stay as they were.
        StringEntity entity = null;
        try {
            entity = new StringEntity(requestBody.toString());
            // The logged URL puts a mask where the session segment goes, while the request below
            // carries the real session ID.
            Log.e("register", "http://api.example/ServiceDARS.svc/UnRegisterPushDevice/" +
                    ID + "/***/" + GCMKey);
            client.get(this, "http://api.example/ServiceDARS.svc/UnRegisterPushDevice/" +
                            ID + "/" +SessionID + "/" + GCMKey, entity,
                    "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // A status of -100 opens LoginActivity at once. Execution then
                                // continues, clears the prefs and starts LoginActivity a second
                                // time with the new-task flags.
                                int responseNum = response.getInt("status");
                                if (responseNum == -100)
                                {
                                    Intent intent = new Intent(StudentMainActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Resets the session: ID and KEEP_ME_LOGGED_IN become "0", and every
                            // other key becomes empty.
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "ID", "0");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "DISPLAY_NAME", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "SESSION_ID", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "TYPE_USER", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "USERNAME", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "IMAGE", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "USER_ID", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "IDENTITY", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "COLLEGE_IDENTITY", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "KEEP_ME_LOGGED_IN", "0");

                            Intent intent = new Intent(StudentMainActivity.this, LoginActivity.class);
                            // CLEAR_TASK together with NEW_TASK empties the current task before
                            // LoginActivity starts, so pressing back on the login screen does not
                            // return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                            // The failure path repeats the reset, so the device logs out locally
                            // even when the service cannot be reached. This key list must stay in
                            // step with the one in onSuccess.
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "ID", "0");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "DISPLAY_NAME", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "SESSION_ID", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "TYPE_USER", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "USERNAME", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "IMAGE", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "USER_ID", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "IDENTITY", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "COLLEGE_IDENTITY", "");
                            PrefUtils.saveToPrefs(StudentMainActivity.this, "KEEP_ME_LOGGED_IN", "0");

                            Intent intent = new Intent(StudentMainActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        @Override
                        public void onRetry(int retryNo) {
                            // called when request is retried
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast and sets exit. A second press at 2 s finishes
        // the activity. A press at 4 s, after the reset, shows the toast again.
        if (exit) {
            finish();
        } else {
            Toast.makeText(StudentMainActivity.this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler is created on the main thread, so the reset Runnable runs there and does
            // not race with onBackPressed.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }

    }
}
