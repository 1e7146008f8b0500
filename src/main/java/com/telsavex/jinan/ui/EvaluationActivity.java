/*
 * Shows one child's evaluation records for an evaluation column chosen from a spinner. onCreate
 * reads the Child from the intent and calls getEvals, which fetches the column list, fills the
 * spinner and requests details for a first column through getEvaluations. Each later spinner
 * selection calls getEvaluations again, which refills the shared evaluationsList in place, so the
 * adapter built on the first details response only needs notifyDataSetChanged afterwards. Both
 * requests build their path from stored identity values read through PrefUtils with double quotes
 * stripped, and a body status of -100 opens LoginActivity.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.adapters.EvaluationsAdapter;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.models.Eval;
import com.telsavex.jinan.models.Evaluation;
import com.telsavex.jinan.storage.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationActivity extends AppCompatActivity {

    EvaluationsAdapter evaluationsAdapter;
    Spinner spinner;
    ProgressBar progress;
    View view;
    RecyclerView mRecyclerView;
    private Child myChild;
    /**
     * evalFields and spinnerFields are appended in the same loop, so index i of the spinner's
     * adapter and index i of evalFields describe the same column; the selection listener relies on
     * that pairing to turn a position into a column number.
     */
    List<Eval> evalFields = new ArrayList<>();
    List<String> spinnerFields = new ArrayList<>();
    private Evaluation myEvaluation;
    /**
     * The adapter is given this exact list object once, so getEvaluations clears and refills it
     * instead of assigning a new list.
     */
    ArrayList<Evaluation> evaluationsList = new ArrayList<>();
    private AsyncHttpClient client;
    private Eval myEval;
    /**
     * -1 means no column is preselected and the first returned column is used; otherwise it holds
     * the column number to select and request first.
     */
    int evaluationColoumnID = -1;
    /**
     * Stays false until the first details response arrives, and gates the one-time creation of the
     * layout manager and adapter.
     */
    boolean firstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        spinner = (Spinner) findViewById(R.id.spinner);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        view = findViewById(R.id.view);
        // The title and the preselected column are set only when a Child was passed under "CHILD".
        myChild = getIntent().getParcelableExtra("CHILD");
        if (myChild != null) {
            getSupportActionBar().setTitle(myChild.getFirstName() + "'s Evaluation");

        }
        // Only when the child's display name is exactly empty is its session id used as the column
        // number to preselect; any other name leaves the value at -1.
        if (myChild != null && myChild.getDisplayName().equals("")) {
            evaluationColoumnID = myChild.getSessionId();
        }
        getEvals();
    }

    /**
     * Requests the evaluation columns for the child's student identity, the stored institution id
     * and the stored user id, then fills the spinner and starts the first details request. It
     * appends to evalFields and spinnerFields without clearing them, and it is called only from
     * onCreate.
     */
    private void getEvals() {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is an empty JSON object; the StringEntity constructor declares
            // UnsupportedEncodingException, which is why the whole request sits in this try.
            StringEntity parameters = new StringEntity(jsonObject.toString());

            String sessionId = PrefUtils.getFromPrefs(EvaluationActivity.this, "SESSION_ID", "");
            // Stored values may be wrapped in double quotes, so each one has them removed before
            // use, e.g. a stored "\"15\"" becomes "15".
            sessionId=sessionId.replace("\"", "");
            String studentCode = PrefUtils.getFromPrefs(EvaluationActivity.this, "IDENTITY", "");
            studentCode=studentCode.replace("\"", "");
            String instId = PrefUtils.getFromPrefs(EvaluationActivity.this, "COLLEGE_IDENTITY", "");
            instId=instId.replace("\"", "");
            String Id = PrefUtils.getFromPrefs(EvaluationActivity.this, "ID", "");
            Id=Id.replace("\"", "");
            String userType = PrefUtils.getFromPrefs(EvaluationActivity.this,
                    "TYPE_USER", "");
            userType=userType.replace("\"", "");
            String userId = PrefUtils.getFromPrefs(EvaluationActivity.this,
                    "USER_ID", "");
            userId=userId.replace("\"", "");
            Log.e("url", Id + studentCode);

            // The path ends with student identity, institution id and user id joined by '/'; the
            // handler's callbacks run later, once the response arrives.
            client.get(this, "http://school-api.example/ServiceDARS.svc/GetEvaluationColumn/" + myChild.getstudentIdentity() + '/' + instId+'/'+userId, parameters, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        // A status of -100 starts LoginActivity with the task and top cleared; a
                        // missing "status" key only prints a stack trace and parsing goes on.
                        if (status == -100) {
                            Intent i = new Intent(EvaluationActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The overlay view and progress bar are hidden before parsing, so they
                    // disappear even when the data turns out malformed.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    try {
                        JSONArray posts = response.getJSONArray("data");
                        Log.e("hello", response.getJSONArray("data").toString());
                        // Each element needs "ColumnName" and "ColumnNum"; a missing key throws,
                        // leaving the lists filled up to that element and skipping the spinner
                        // setup below.
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = posts.getJSONObject(i);
                            Eval eval = new Eval(post.getString("ColumnName"), post.getInt("ColumnNum"));

                            evalFields.add(eval);
                            spinnerFields.add(eval.getColumnName());
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(EvaluationActivity.this,
                                R.layout.spinner_row,spinnerFields);

                        adapter.setDropDownViewResource(R.layout.spinner_row);
                        spinner.setAdapter(adapter);
                        // With no preselected column the first column's number is requested, and
                        // an empty list requests nothing. Example: columns (A, 3) and (B, 7) with
                        // a preselected value of 7 select spinner position 1 and request column 7.
                        if (evaluationColoumnID == -1) {
                            if (!evalFields.isEmpty())
                                getEvaluations(evalFields.get(0).getColumnNum());
                        } else {
                            for (int i = 0; i < evalFields.size(); i++) {
                                if (evalFields.get(i).getColumnNum() == evaluationColoumnID)
                                    spinner.setSelection(i);
                            }
                            // The preselected number is requested even when no returned column
                            // matched it.
                            getEvaluations(evaluationColoumnID);
                        }
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The position is mapped back to a column number through
                                // evalFields, whose order matches the spinner entries.
                                getEvaluations(evalFields.get(position).getColumnNum());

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

                // On failure the overlay and progress bar are hidden and the error body is logged;
                // the spinner stays empty.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    Log.e("failure", String.valueOf(errorResponse));
                }

            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the evaluation rows of one column. The path carries session code, company code,
     * student identity, institution id, parent identity, column number and user id in that order.
     * The parameter shadows the field of the same name, so the field keeps its value.
     */
    final void getEvaluations(int evaluationColoumnID) {
        progress.setVisibility(View.VISIBLE);
        // A new client replaces the field on every call, so onDestroy cancels only through the
        // client created last.
        client = new AsyncHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            StringEntity parameters = new StringEntity(jsonObject.toString());
            String Id = PrefUtils.getFromPrefs(EvaluationActivity.this, "ID", "");
            Id=Id.replace("\"", "");
            String sessionCode = PrefUtils.getFromPrefs(EvaluationActivity.this, "SESSION_ID", "");
            sessionCode=sessionCode.replace("\"", "");
            String compCode = PrefUtils.getFromPrefs(EvaluationActivity.this, "IDENTITY", "");
            compCode=compCode.replace("\"", "");
            String instId = PrefUtils.getFromPrefs(EvaluationActivity.this, "COLLEGE_IDENTITY", "");
            instId=instId.replace("\"", "");
            String userType = PrefUtils.getFromPrefs(EvaluationActivity.this,
                    "TYPE_USER", "");
            userType=userType.replace("\"", "");
            String userId = PrefUtils.getFromPrefs(EvaluationActivity.this,
                    "USER_ID", "");
            userId=userId.replace("\"", "");
            // the session code is masked in the log
            Log.e("url", "http://school-api.example/ServiceDARS.svc/GetEvaluationDetails/" + "***" + '/' + compCode + '/'+myChild.getstudentIdentity() + '/' + instId+'/'+myChild.getParentIdentity() + '/' + evaluationColoumnID + '/' + userId);


            client.get(this, "http://school-api.example/ServiceDARS.svc/GetEvaluationDetails/" + sessionCode + '/' + compCode + '/'+myChild.getstudentIdentity() + '/' + instId+'/'+myChild.getParentIdentity() + '/' + evaluationColoumnID + '/' + userId,
                    parameters, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A top-level JSON array is passed to the library's default handling; only an
                    // object response is parsed here.
                    super.onSuccess(statusCode, headers, response);
                }


                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        if (status == -100) {
                            Intent i = new Intent(EvaluationActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hidden before parsing so the progress bar never stays up after a response.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    try {


                        JSONArray posts = response.getJSONArray("data");

                        Log.e("hello", response.getJSONArray("data").toString());
                        // Clearing happens only after "data" has been read as an array, so a
                        // response without it keeps the previous column's rows; with it, switching
                        // columns replaces the rows instead of appending.
                        evaluationsList.clear();
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = posts.getJSONObject(i);
                            // Every row needs all thirteen keys with the types read here; a
                            // missing or mistyped field throws and jumps to the catch, which shows
                            // the response's "msg".
                            Evaluation evaluation = new Evaluation(post.getString("ClassName"),
                                    post.getInt("ClassAvg"), post.getString("EntryDate"),
                                    post.getString("EvaluationDate"), post.getString("EvaluationType"),
                                    post.getDouble("Grade"), post.getInt("GradeOver"),
                                    post.getInt("ColumnNumber"), post.getInt("RecNo"),
                                    post.getString("Remark"), post.getString("Section"),
                                    post.getString("Subject"), post.getInt("Weight"));
                            evaluationsList.add(evaluation);

                        }
                        // The first response builds the layout manager and adapter over
                        // evaluationsList; later responses only notify, because the adapter
                        // already holds the same refilled list.
                        if (!firstTime) {
                            firstTime = true;
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EvaluationActivity.this, LinearLayoutManager.VERTICAL, false);


                            evaluationsAdapter = new EvaluationsAdapter(evaluationsList, EvaluationActivity.this);
                            mRecyclerView.setLayoutManager(linearLayoutManager);
                            mRecyclerView.setAdapter(evaluationsAdapter);
                            evaluationsAdapter.notifyDataSetChanged();
                        } else {
                            evaluationsAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        // On a parse failure the server's "msg" text is shown; if that key is
                        // absent too, only the stack traces are printed.
                        try {
                            Toast.makeText(EvaluationActivity.this, response.getString("msg"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                    }

                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // This check reads the status code passed to onFailure, not a field of the
                    // body.
                    if (statusCode == -100) {
                        Intent i = new Intent(EvaluationActivity.this, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    // errorResponse can be null, so "msg" is shown only when a JSON error body
                    // arrived.
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(EvaluationActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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
        getMenuInflater().inflate(R.menu.menu_statement, menu);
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
            // Passing true lets running requests be interrupted as well as pending ones.
            client.cancelAllRequests(true);
        }
    }

}
