/*
 * Lists a student's report-card files and downloads one when it is tapped. onCreate reads the
 * Child from the "CHILD" extra, titles the toolbar with the first name and calls getReportCards.
 * That sends a GET built from the session, student, college, parent and user ids. On success, each
 * element of the "data" array becomes a ForumFiles entry in filesList, shown through
 * ForumDetailsAdapter. A tap opens a progress dialog, records the file name and starts
 * DownloadService with a DownloadReceiver, which updates the dialog and closes it at 100.
 * onDestroy cancels pending requests.
 */
package com.telsavex.jinan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.adapters.ForumDetailsAdapter;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.models.ForumFiles;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.utilities.DownloadService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCardActivity extends AppCompatActivity {

    /**
     * Kept as a field so onDestroy can cancel its requests.
     */
    private AsyncHttpClient client;
    RecyclerView mRecyclerView;
    ProgressBar progress;
    View view;
    ForumDetailsAdapter filesAdapter;
    /**
     * Filled only in the success handler and never cleared, so entries from each parsed response
     * are appended.
     */
    ArrayList<ForumFiles> filesList = new ArrayList<>();
    /**
     * Created in the click handler and read by DownloadReceiver, so results are expected only
     * after a tap.
     */
    ProgressDialog mProgressDialog;
    /**
     * Name of the most recently tapped file. A second tap overwrites it before the first download
     * finishes, so the closing toast shows the later name.
     */
    String titleFile;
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

        // No null check: the getFirstName call below requires the caller to put a Child under
        // "CHILD".
        myChild = getIntent().getParcelableExtra("CHILD");

        getSupportActionBar().setTitle(myChild.getFirstName() + "'s Report Card");

        getReportCards();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed makes the up button behave like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getReportCards() {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonParams = new JSONObject();
        try {
            // An empty JSON object ("{}") is sent as the body; the constructor can throw
            // UnsupportedEncodingException, which the outer catch handles by skipping the request.
            StringEntity entity = new StringEntity(jsonParams.toString());

            // Double quotes are stripped from each stored value; a missing key gives an empty path
            // segment.
            String SessionID = PrefUtils.getFromPrefs(this, "SESSION_ID", "").replace("\"", "");
            String CollegeIdentity = PrefUtils.getFromPrefs(this, "COLLEGE_IDENTITY", "").replace("\"", "");
            // The parent identity comes from the Child passed in, not from preferences.
            String ParentIdentity = String.valueOf(myChild.getParentIdentity());
            String UserID = PrefUtils.getFromPrefs(this, "USER_ID", "").replace("\"", "");

            // Path segment order: SessionID, student identity, CollegeIdentity, ParentIdentity,
            // UserID.
            client.get(this, "http://school-portal.example/Service.svc/GetReportCards/" + SessionID + "/" + myChild.getstudentIdentity() + "/" + CollegeIdentity + "/" + ParentIdentity + "/" + UserID, entity, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 opens the login screen on a cleared task. The handler
                        // continues after this, and a missing "status" key is only logged.
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(ReportCardActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // INVISIBLE hides the indicators but keeps their layout space.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        // A missing or non-array "data" throws JSONException, so the adapter is
                        // never attached. If one element lacks any of the four keys, the loop
                        // stops; entries added before it stay in filesList but are not shown,
                        // because adapter setup below is skipped.
                        JSONArray jsonarray = response.getJSONArray("data");
                        Log.e("hello", jsonarray.toString());
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject file = jsonarray.getJSONObject(i);
                            ForumFiles forumFiles = new ForumFiles(file.getString("DownloadURL"),
                                    file.getString("FileIcon"), file.getString("FileName"), file.getString("FileType"));
                            filesList.add(forumFiles);
                        }

                        // Vertical list, not reversed.
                        LinearLayoutManager layoutManager = new LinearLayoutManager(ReportCardActivity.this, LinearLayoutManager.VERTICAL, false);
                        filesAdapter = new ForumDetailsAdapter(filesList, ReportCardActivity.this);
                        filesAdapter.setOnForumDetalsClick(new ForumDetailsAdapter.OnForumDetalsClick() {
                            @Override
                            public void onForumDetailsClick(String url, String name) {
                                mProgressDialog = ProgressDialog.show(ReportCardActivity.this, "Downloading File", "please wait", true);
                                mProgressDialog.show();
                                Intent intent = new Intent(ReportCardActivity.this, DownloadService.class);
                                intent.putExtra("url", url);
                                intent.putExtra("name", name);
                                titleFile = name;
                                // The Handler is created on the thread running this click
                                // callback, so onReceiveResult is posted there and can safely
                                // update the dialog.
                                intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                startService(intent);
                            }
                        });
                        mRecyclerView.setLayoutManager(layoutManager);
                        mRecyclerView.setAdapter(filesAdapter);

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
                    // Indicators are hidden on every failure. A message is shown only when the
                    // error body is JSON with a "msg" key.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(ReportCardActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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
        // client is null if getReportCards never ran; true also interrupts requests already
        // running.
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }

    /**
     * An inner class, not static, so it can reach mProgressDialog and titleFile in the enclosing
     * activity.
     */
    class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Result codes other than UPDATE_PROGRESS are ignored.
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                // This local int shadows the progress-bar field inside this method.
                int progress = resultData.getInt("progress");
                mProgressDialog.setProgress(progress);
                // Only a value of exactly 100 closes the dialog and shows the toast; for example,
                // 99 just moves the bar.
                if (progress == 100) {
                    mProgressDialog.dismiss();
                    Toast.makeText(ReportCardActivity.this, "Your File " + titleFile
                            + " has been downloaded into: /storage/emulated/0/appfiles", Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }
}
