/*
 * Shows one forum post with its title, HTML body, author name, optional image and a list of
 * attached files that can be downloaded. onCreate reads the post id, toolbar title and an info
 * line from the intent, then getForumDetails requests the post and its success handler fills the
 * views, turns the file entries into ForumFiles in myFiles and attaches the RecyclerView adapter.
 * Tapping a file starts DownloadService with a DownloadReceiver, and a modal ProgressDialog stays
 * up until the receiver reports progress 100. onDestroy cancels requests and dismisses that
 * dialog.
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
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.adapters.ForumDetailsAdapter;
import com.telsavex.jinan.models.ForumDetails;
import com.telsavex.jinan.models.ForumFiles;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.utilities.DownloadService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetailsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ForumDetailsAdapter forumDetailsAdapter;
    private AsyncHttpClient client;
    private int id;
    ForumDetails forumDetails;
    TextView title;
    TextView description;
    ProgressBar progress;
    private ForumFiles forumFile;
    private ImageView image;
    ProgressDialog mProgressDialog;
    private String titleSt;
    String info;
    private TextView infoTv;
    ImageView imageView;
    TextView nameTv;
    /**
     * Filled once from the response and handed to the adapter as the same list object.
     */
    ArrayList<ForumFiles> myFiles = new ArrayList<>();
    String titleFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The post id defaults to 0 when the "NEWS" extra is missing, and becomes the last path
        // segment of the request.
        id = intent.getIntExtra("NEWS", 0);
        titleSt = intent.getStringExtra("DISPLAY_NAME");
        info = intent.getStringExtra("IDENTITY");

        progress = (ProgressBar) findViewById(R.id.progressBar);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        infoTv = (TextView) findViewById(R.id.info);
        imageView = (ImageView) findViewById(R.id.image);
        nameTv = (TextView) findViewById(R.id.name);
        // A null or empty info string hides the view with GONE, so it takes no layout space.
        if (!TextUtils.isEmpty(info)) {
            infoTv.setText(info);
        } else {
            infoTv.setVisibility(View.GONE);
        }
        getSupportActionBar().setTitle(titleSt);
        getForumDetails(id);
    }

    /**
     * Requests one post; the path carries session id, college identity, user id, user type and the
     * post id in that order. The parameter shadows the id field, and the method is called only
     * from onCreate, so myFiles is never cleared between loads.
     */
    private void getForumDetails(int id) {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is an empty JSON object; the StringEntity constructor's checked exception
            // is why the request sits in this try.
            StringEntity parameters = new StringEntity(jsonObject.toString());
            String Id = PrefUtils.getFromPrefs(ForumDetailsActivity.this, "ID", "");
            // Stored values may carry surrounding double quotes, which are removed before they go
            // into the path.
            Id = Id.replace("\"", "");
            String sessionId = PrefUtils.getFromPrefs(ForumDetailsActivity.this, "SESSION_ID", "");
            sessionId = sessionId.replace("\"", "");
            String identity = PrefUtils.getFromPrefs(ForumDetailsActivity.this, "IDENTITY", "");
            identity = identity.replace("\"", "");
            String collegeIdentity = PrefUtils.getFromPrefs(ForumDetailsActivity.this, "COLLEGE_IDENTITY", "");
            collegeIdentity = collegeIdentity.replace("\"", "");

            String user_id = PrefUtils.getFromPrefs(ForumDetailsActivity.this,
                    "USER_ID", "");
            user_id = user_id.replace("\"", "");
            String type_user = PrefUtils.getFromPrefs(ForumDetailsActivity.this,
                    "TYPE_USER", "");
            type_user = type_user.replace("\"", "");
            // the session id is masked in the log
            Log.e("sessionID", "http://school-api.example/ServiceDARS.svc/GetForumDetails/" + "***" + '/' + collegeIdentity + '/' + user_id + '/'
                    + type_user + '/' + id);


            client.get(this, "http://school-api.example/ServiceDARS.svc/GetForumDetails/" + sessionId + '/' + collegeIdentity + '/' + user_id + '/'
                    + type_user + '/' + id, parameters, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        // A status of -100 opens LoginActivity in a fresh task and returns at
                        // once, so none of the views below are filled.
                        if (status == -100) {
                            Intent i = new Intent(ForumDetailsActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hidden before parsing, so a malformed body still removes the progress bar.
                    progress.setVisibility(View.INVISIBLE);
                    try {
                        JSONObject posts = response.getJSONObject("data");
                        Log.e("hello", response.getJSONObject("data").toString());
                        // "LstForumFiles" is read again on every pass; each file entry needs all
                        // four keys, and a missing key throws, skipping the title, body, image and
                        // adapter setup.
                        for (int i = 0; i < posts.getJSONArray("LstForumFiles").length(); i++) {
                            JSONObject file = posts.getJSONArray("LstForumFiles").getJSONObject(i);
                            ForumFiles forumFiles = new ForumFiles(file.getString("DownloadURL"),
                                    file.getString("FileIcon"), file.getString("FileName"), file.getString("FileType"));
                            myFiles.add(forumFiles);
                        }
                        // The post object needs "Date", "DisplayName", "ForumBody", "ID",
                        // "ImageURL" and "Title"; ID must read as an int.
                        forumDetails = new ForumDetails(posts.getString("Date"), posts.getString("DisplayName"),
                                posts.getString("ForumBody"),
                                posts.getInt("ID"), posts.getString("ImageURL"), myFiles, posts.getString("Title"));
                        title.setText(posts.getString("Title"));
                        // The body text is treated as HTML and rendered as styled text.
                        description.setText(Html.fromHtml(posts.getString("ForumBody")));
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ForumDetailsActivity.this, LinearLayoutManager.VERTICAL, false);
                        forumDetailsAdapter = new ForumDetailsAdapter(myFiles, ForumDetailsActivity.this);
                        forumDetailsAdapter.setOnForumDetalsClick(new ForumDetailsAdapter.OnForumDetalsClick() {
                            @Override
                            public void onForumDetailsClick(String url, String name) {
                                // Each tap opens a new indeterminate dialog and stores it in
                                // mProgressDialog, which DownloadReceiver later updates and
                                // dismisses.
                                mProgressDialog = ProgressDialog.show(ForumDetailsActivity.this, "Downloading File", "please wait", true);
                                mProgressDialog.show();
                                Intent intent = new Intent(ForumDetailsActivity.this, DownloadService.class);
                                intent.putExtra("url", url);
                                intent.putExtra("name", name);
                                // Kept in a field so the receiver's completion message can name
                                // the file.
                                titleFile = name;
                                // The Handler is created on the main thread, so onReceiveResult
                                // runs there and may touch the dialog directly.
                                intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                startService(intent);
                            }
                        });
                        nameTv.setText(forumDetails.getDisplayName());
                        // The image is loaded only when a URL is present; the placeholder shows
                        // until Picasso finishes loading.
                        if (!TextUtils.isEmpty(forumDetails.getImageURL())) {
                            Picasso.with(ForumDetailsActivity.this).
                                    load(forumDetails.getImageURL()).placeholder(R.drawable.placeholder).into(imageView);
                        }

                        // The adapter is attached only after every file entry has been parsed.
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(forumDetailsAdapter);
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
                    progress.setVisibility(View.INVISIBLE);
                    // errorResponse can be null, so "msg" is shown only when a JSON error body
                    // arrived.
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(ForumDetailsActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agenda, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here, including the Home/Up button.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up behaves like Back and returns to the previous screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (client != null) {
            // Passing true interrupts running requests as well as pending ones.
            client.cancelAllRequests(true);
        }
        if (mProgressDialog != null) {
            // Dismissing here keeps an open download dialog from outliving the activity's window.
            mProgressDialog.dismiss();
        }
    }

    /**
     * Inner, not static, so it can reach mProgressDialog and titleFile of the enclosing activity.
     * It reacts only to DownloadService.UPDATE_PROGRESS results carrying an int "progress"; any
     * other result code is ignored.
     */
    class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                mProgressDialog.setProgress(progress);
                // The dialog closes and the toast appears only at exactly 100; e.g. 99 just moves
                // the bar, while 100 dismisses it and names the file.
                if (progress == 100) {
                    mProgressDialog.dismiss();
                    Toast.makeText(ForumDetailsActivity.this, "Your File " + titleFile
                            + " has been downloaded into: /storage/emulated/0/appfiles", Toast.LENGTH_LONG)
                            .show();

                }
            }
        }
    }
}
