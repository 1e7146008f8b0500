/*
 * Shows a child's skills by term. onCreate reads the Child from the launching intent and calls
 * getTerms, which fetches the term list from the school web service and fills the spinner. When
 * the terms arrive, getSkills runs for the first term and again for each spinner selection, and
 * each reply replaces the rows of a two-line list. Both requests put the session, institution and
 * user IDs from PrefUtils into the URL path. A reply whose status is -100 starts LoginActivity,
 * and on a failure the server's msg is shown as a toast. onDestroy cancels the client's pending
 * requests.
 */
package com.telsavex.jinan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.models.Skills;
import com.telsavex.jinan.models.SkillsTerms;
import com.telsavex.jinan.storage.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillsActivity extends AppCompatActivity {

    Spinner spinner;
    ListView listView;
    ProgressBar progress;
    private Child myChild;
    /**
     * Every getTerms and getSkills call replaces this client, so onDestroy cancels requests
     * through whichever client was created last.
     */
    private AsyncHttpClient client;
    /**
     * Terms in server order. Index i matches spinner position i, so onItemSelected maps a position
     * back to a term ID through this list.
     */
    List<SkillsTerms> termsFields = new ArrayList<>();
    /**
     * Labels the spinner shows, one for each termsFields entry at the same index.
     */
    List<String> spinnerFields = new ArrayList<>();
    /**
     * Backing list of skillsAdapter, where each map has the keys description and level. getSkills
     * changes this list in place, so it must not be reassigned, or the adapter would keep showing
     * the old list.
     */
    List<Map<String, String>> rows = new ArrayList<>();
    SimpleAdapter skillsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skills);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spinner = (Spinner) findViewById(R.id.spinner);
        listView = (ListView) findViewById(R.id.list);
        progress = (ProgressBar) findViewById(R.id.progressBar);

        // Maps description to text1 and level to text2 of the platform's two-line row layout.
        skillsAdapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"description", "level"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(skillsAdapter);

        // The launching intent must carry a Child under CHILD. The title and both request URLs
        // read from it, so a missing extra makes the next line throw a NullPointerException.
        myChild = getIntent().getParcelableExtra("CHILD");
        getSupportActionBar().setTitle(myChild.getFirstName() + "'s Skills");
        getTerms();
    }

    private void getTerms() {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is an empty JSON object, {}. The StringEntity constructor declares
            // UnsupportedEncodingException, which is caught at the end of the method.
            StringEntity parameters = new StringEntity(jsonObject.toString());
            // Every double quote is stripped from the stored values before they go into the URL
            // path, so a stored value written as "abc" with quotes becomes abc.
            String sessionId = PrefUtils.getFromPrefs(SkillsActivity.this, "SESSION_ID", "").replace("\"", "");
            String instId = PrefUtils.getFromPrefs(SkillsActivity.this, "COLLEGE_IDENTITY", "").replace("\"", "");
            String userId = PrefUtils.getFromPrefs(SkillsActivity.this, "USER_ID", "").replace("\"", "");

            // The path segments, in order, are session, student identity, institution and user,
            // joined by slashes.
            client.get(this, "http://school-api.example/ServiceDARS.svc/GetSkillsTerms/" + sessionId + '/' + myChild.getstudentIdentity() + '/' + instId + '/' + userId, parameters, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // getInt throws if status is missing or not a number. The catch below only
                        // logs it, and the data array is still parsed.
                        int status = response.getInt("status");
                        // For -100, LoginActivity is started with CLEAR_TASK and CLEAR_TOP. The
                        // method carries on after this, so the data array is still read.
                        if (status == -100) {
                            Intent i = new Intent(SkillsActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hidden once any reply has arrived, whatever its status.
                    progress.setVisibility(View.INVISIBLE);
                    try {
                        // A missing data array throws JSONException and skips everything below, so
                        // the spinner gets no adapter.
                        JSONArray posts = response.getJSONArray("data");
                        Log.e("hello", posts.toString());
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = posts.getJSONObject(i);
                            // Each entry needs ColumnName and ID strings. A missing key jumps to
                            // the catch, which keeps the terms already added, but the adapter is
                            // then never set.
                            SkillsTerms term = new SkillsTerms(post.getString("ColumnName"), post.getString("ID"));
                            termsFields.add(term);
                            spinnerFields.add(term.getColumnName());
                        }
                        // spinner_row is used both for the closed spinner and for its dropdown
                        // rows.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SkillsActivity.this,
                                R.layout.spinner_row, spinnerFields);
                        adapter.setDropDownViewResource(R.layout.spinner_row);
                        spinner.setAdapter(adapter);
                        // Loads the first term right away. With no terms, nothing is requested and
                        // the list stays empty.
                        if (!termsFields.isEmpty()) {
                            getSkills(termsFields.get(0).getID());
                        }
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // position indexes termsFields correctly because both lists were
                                // filled in the same loop.
                                getSkills(termsFields.get(position).getID());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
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
                    // On a failure that has a JSON body, its msg is shown in a long toast. Without
                    // a body, only the progress bar is hidden.
                    progress.setVisibility(View.INVISIBLE);
                    if (errorResponse != null) {
                        try {
                            // get throws JSONException when msg is absent, and the toast is then
                            // skipped.
                            Toast.makeText(SkillsActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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

    /**
     * Fetches the skills of one term and replaces the list rows. It is called for the first term
     * and on each spinner selection.
     */
    final void getSkills(String termId) {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            StringEntity parameters = new StringEntity(jsonObject.toString());
            String sessionId = PrefUtils.getFromPrefs(SkillsActivity.this, "SESSION_ID", "").replace("\"", "");
            String instId = PrefUtils.getFromPrefs(SkillsActivity.this, "COLLEGE_IDENTITY", "").replace("\"", "");
            String userId = PrefUtils.getFromPrefs(SkillsActivity.this, "USER_ID", "").replace("\"", "");

            // Same path as the terms request, with the term ID placed between institution and
            // user.
            client.get(this, "http://school-api.example/ServiceDARS.svc/GetSkills/" + sessionId + '/' + myChild.getstudentIdentity() + '/' + instId + '/' + termId + '/' + userId, parameters, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        if (status == -100) {
                            Intent i = new Intent(SkillsActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    progress.setVisibility(View.INVISIBLE);
                    try {
                        JSONArray posts = response.getJSONArray("data");
                        Log.e("hello", posts.toString());
                        // Clearing before the loop makes each term's reply replace the previous
                        // rows instead of adding to them. It runs only after data was read, so a
                        // reply without data leaves the old rows in place.
                        rows.clear();
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = posts.getJSONObject(i);
                            // Description, Level and Result must be strings and Ara must be a
                            // boolean. A missing or mistyped key ends the loop with the rows built
                            // so far, and notifyDataSetChanged is then skipped.
                            Skills skill = new Skills(post.getString("Description"), post.getString("Level"),
                                    post.getString("Result"), post.getBoolean("Ara"));
                            Map<String, String> row = new HashMap<>();
                            row.put("description", skill.getDescription());
                            // The second line joins level and result, so level B with result
                            // Passed reads "B - Passed".
                            row.put("level", skill.getLevel() + " - " + skill.getResult());
                            rows.add(row);
                        }
                        // rows is the adapter's own list, so this redraw shows the new entries.
                        skillsAdapter.notifyDataSetChanged();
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
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(SkillsActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate, and it acts like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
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
            // Passing true lets requests already in progress be interrupted as well.
            client.cancelAllRequests(true);
        }
    }
}
