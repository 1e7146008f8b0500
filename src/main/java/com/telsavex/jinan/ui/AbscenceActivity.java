/*
 * Shows a child's absence records in a list fetched from a web service. onCreate takes the Child
 * passed in the intent, sets the toolbar title from the child's first name and starts the request.
 * The JSON reply is turned into Abscence objects, which an AbscenceAdapter shows in the
 * RecyclerView. The service method name and the title suffix come from two overridable methods, so
 * the same flow can serve another endpoint.
 */
package com.telsavex.jinan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.adapters.AbscenceAdapter;
import com.telsavex.jinan.models.Abscence;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.storage.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbscenceActivity extends AppCompatActivity {

    private AsyncHttpClient client;

    RecyclerView mRecyclerView;

    ProgressBar progress;
    /**
     * Collects every parsed entry; the adapter is built over this same list.
     */
    ArrayList<Abscence> remarksList = new ArrayList<>();

    View view;
    AbscenceAdapter remarksAdapter;
    private Abscence myRemarks;
    private Child myChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absence);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        view = findViewById(R.id.view);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // The intent must carry a Child under the key CHILD, because both the title and the
        // request URL read from it.
        myChild = getIntent().getParcelableExtra("CHILD");

        getSupportActionBar().setTitle(myChild.getFirstName() + getTitleSuffix());

        getRemarks();

    }


    /**
     * Protected so that a subclass can change the service method and keep the request and parsing
     * below; the value becomes the path segment after the service base.
     */
    protected String getMethodName() {
        return "GetAbsence";
    }

    protected String getTitleSuffix() {
        return "'s Absences";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_remarks, menu);

        return true;
    }
    /**
     * The home item is the up arrow enabled in onCreate and acts like the back button; any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Builds the request URL from stored preferences and the child, sends it and fills the list
     * from the reply; the progress bar is shown first and hidden on both success and failure.
     */
    private void getRemarks() {

        progress.setVisibility(View.VISIBLE);


        client = new AsyncHttpClient();
        JSONObject jsonParams = new JSONObject();

        try {
            // An empty JSON object is sent as the body; the StringEntity constructor declares
            // UnsupportedEncodingException, which the outer catch handles.
            StringEntity entity = new StringEntity(jsonParams.toString());

            // Stored values may contain double quotes, which are removed before use, so a stored
            // "abc" becomes abc; a missing key gives an empty string.
            String ID = PrefUtils.getFromPrefs(this, "ID", "").replace("\"", "");
            String SessionID = PrefUtils.getFromPrefs(this, "SESSION_ID", "").replace("\"", "");
            String StudentID = PrefUtils.getFromPrefs(this, "IDENTITY", "").replace("\"", "");
            String CollegeIdentity = PrefUtils.getFromPrefs(this, "COLLEGE_IDENTITY", "").replace("\"", "");
            String ParentIdentity = String.valueOf(myChild.getParentIdentity());
            String UserID = PrefUtils.getFromPrefs(this, "USER_ID", "").replace("\"", "");

            Log.e("sessionID", ""+SessionID);

            // The path segments follow the method name in a fixed order: session, student
            // identity, college identity, parent identity, user ID. With session abc, student 7,
            // college 3, parent 5 and user 9, the tail is GetAbsence/abc/7/3/5/9.
            client.get(this, "http://school-portal.example/Service.svc/" + getMethodName() + "/" + SessionID + "/" + myChild.getstudentIdentity() + "/" + CollegeIdentity + "/" + ParentIdentity + "/" + UserID,  entity, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // A status of -100 sends the user to LoginActivity in a fresh task and
                        // returns before the list is touched; if status is absent, the exception
                        // is logged and parsing continues.
                        if (response.getInt("status")==-100)
                        {
                            Intent intent = new Intent(AbscenceActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        JSONArray jsonarray = response.getJSONArray("data");

                        Log.e("hello",response.getJSONArray("data").toString());
                        for (int i = 0; i < jsonarray.length(); i++) {


                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            // Each item must have all seven keys. A missing key throws, which ends
                            // the loop and skips the adapter setup, while items already added stay
                            // in remarksList.
                            Abscence abscence = new Abscence(jsonobject.getString("RemarkDate"), jsonobject.getString("Description")
                                    , jsonobject.getInt("ID"), jsonobject.getString("ColumnName"), jsonobject.getInt("ColumnNumber"),
                                    jsonobject.getString("RemarkType"), jsonobject.getString("AbsColor"));
                            remarksList.add(abscence);
                        }

                        // 1. set layoutManger
                        LinearLayoutManager layoutManager
                                = new LinearLayoutManager(AbscenceActivity.this, LinearLayoutManager.VERTICAL, false);

                        // 2. create an adapter
                        remarksAdapter = new AbscenceAdapter(remarksList, AbscenceActivity.this);
                        // 3. set adapter
                        mRecyclerView.setLayoutManager(layoutManager);
                        mRecyclerView.setAdapter(remarksAdapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    // All three views are hidden, so after a failed request the screen stays empty
                    // apart from any toast.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    // The error body can be null, so the toast with its msg field appears only
                    // when a body arrived.
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(AbscenceActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }

            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }



    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any request still running, interrupting it if needed, so it does not keep
        // working for an activity that is gone.
        if (client != null)
            client.cancelAllRequests(true);

    }
}
