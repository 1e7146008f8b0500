/*
 * Shows one child's agenda for a chosen day, grouped by category, in a RecyclerView. onCreate
 * reads the Child from the launching intent's "CHILD" extra, writes today's date into the date
 * label and starts a first load; picking a day in the DatePickerDialog starts another. getAgenda
 * builds a GET path from session values read through PrefUtils, the child's identities and the
 * date, and its response handler turns each category in "data" into an AgendaWrapper of Agenda
 * items before installing a new adapter. The fields nextDay and agendaWrapper carry state between
 * the parsing loop and the adapter, and client holds the live request so a newer load or onDestroy
 * can cancel it.
 */
package com.telsavex.jinan.ui;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.adapters.AgendaWrapperAdapter;
import com.telsavex.jinan.models.Agenda;
import com.telsavex.jinan.models.AgendaWrapper;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.storage.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaActivity extends AppCompatActivity {

    /**
     * Child received under the "CHILD" extra; getAgenda reads its parent and student identities
     * from it, so it must be set before any load starts.
     */
    private Child myChild;
    ProgressBar progress;
    View view;
    private AsyncHttpClient client;

    TextView datePicker;
    private ImageView next, previous;

    private Button changeDate;

    private String date;
    private Calendar c;
    /**
     * Today's date as read from Calendar, used to seed the picker dialog; mMonth is zero-based, as
     * Calendar returns it.
     */
    int mYear, mMonth, mDay;

    /**
     * Scratch list filled while one category is parsed; it is handed to that category's
     * AgendaWrapper and then replaced.
     */
    ArrayList<Agenda> nextDay = new ArrayList<>();

    RecyclerView firstReyclerView;
    AgendaWrapperAdapter firstAdapter;

    private ArrayList<Agenda> later = new ArrayList<>();
    private List<String> spinnerFields = new ArrayList<>();
    /**
     * Categories accumulated by the success handler and given to the adapter; it is reset only in
     * onDateSet, so groups from an earlier response stay until a date is picked.
     */
    ArrayList<AgendaWrapper> agendaWrapper = new ArrayList<>();
    String dateForSubmission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        firstReyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        progress = (ProgressBar) findViewById(R.id.progressBar);
        view = findViewById(R.id.view);

        datePicker = (TextView) findViewById(R.id.date_picker);

        c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // The request format is year-month-day with a one-based month and no zero padding, so
        // month index 2 and day 5 give the parts "3" and "5"; the label below shows the same
        // values in day-month-year order.
        dateForSubmission = mYear + "-" + (mMonth + 1) + "-" + mDay ;

        datePicker.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);

        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog always opens on the date taken in onCreate, because mYear, mMonth and
                // mDay are not changed when a date is picked.
                DatePickerDialog datePickerDialog = new DatePickerDialog(AgendaActivity.this, R.style.AppTheme_BaseHome,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                datePicker.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                                dateForSubmission = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                                // Clearing the groups before reloading keeps the new day's
                                // categories from being appended after the previous day's.
                                agendaWrapper = new ArrayList<>();
                                getAgenda(dateForSubmission);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });


        myChild = getIntent().getParcelableExtra("CHILD");
        if (myChild != null && myChild.getFirstName() != null) {
            getSupportActionBar().setTitle(myChild.getFirstName() + "'s Agenda");
        }

        // The overlay and spinner start hidden; getAgenda shows the spinner and both response
        // handlers hide it again.
        view.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        // myChild and its display name must be non-null here; an empty display name puts the
        // child's username into the path segment where the date normally goes, otherwise today's
        // date is requested.
        if (myChild.getDisplayName().equals("")) {
            getAgenda(myChild.getUsername());
        }
        else {
            getAgenda(dateForSubmission);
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
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Starts an asynchronous GET for one day's agenda; the date string is placed into the path as
     * given, so it must already be in the form dateForSubmission uses.
     */
    final void getAgenda (String date) {
        progress.setVisibility(View.VISIBLE);
        // Any pending request is cancelled before a new client replaces it, so an earlier response
        // is dropped rather than filling the list alongside the new one.
        if (client != null) {
            client.cancelAllRequests(true);
        }
        client = new AsyncHttpClient();
        JSONObject json = new JSONObject();
        StringEntity entity = null;
        try {
            // An empty JSON object is sent as the body with content type application/json; the
            // StringEntity constructor can throw UnsupportedEncodingException, which is caught at
            // the end.
            entity = new StringEntity(json.toString());

            // Stored values have their double quotes stripped before going into the path; a
            // missing key falls back to the given default and leaves an empty segment.
            String id = PrefUtils.getFromPrefs(this, "ID", "").replace("\"", "");
            String sessionID = PrefUtils.getFromPrefs(this, "SESSION_ID", "").replace("\"", "");
            String identitiy = PrefUtils.getFromPrefs(this, "IDENTITY", "").replace("\"", "");
            String collegeIdentity = PrefUtils.getFromPrefs(this, "COLLEGE_IDENTITY", "").replace("\"", "");
            String parentIdentitiy = String.valueOf(myChild.getParentIdentity());
            String userId = PrefUtils.getFromPrefs(this, "USER_ID", "").replace("\"", "");

            Log.e("sessionID", " identitiy " + identitiy + " collegeidentity " + collegeIdentity + " parentIdentitiy " + parentIdentitiy + " date " + date + " userId " + userId);

            client.get(this, "http://api.example/Service.svc/GetStudentAgendaDay/" + sessionID + "/" + myChild.getstudentIdentity() + "/" + collegeIdentity + "/" + parentIdentitiy + "/" + date + "/" + userId, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 sends the user back to the login screen
                        if (response.getInt("status") == -100) {
                            Intent i = new Intent(AgendaActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached for any status other than -100, and also when "status" is missing
                    // and getInt throws.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);

                    try {

                        Log.e("agenda response", response.toString());

                        JSONArray array = response.getJSONArray("data");
                        Log.e("hello", response.getJSONArray("data").toString());

                        // Each entry of "data" is one category; an empty array yields no groups,
                        // and the adapter is still installed with an empty list.
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject category = array.getJSONObject(j);

                            for (int i = 0; i < category.getJSONArray("LstAgendaDay").length(); i++) {

                                JSONObject item = category.getJSONArray("LstAgendaDay").getJSONObject(i);
                                // A missing or mistyped field in any item or category throws
                                // JSONException, which stops the parse and skips installing the
                                // adapter below.
                                Agenda agenda = new Agenda(item.getString("CategoryColor"), item.getString("CategoryDesc"),
                                        item.getString("ClasseSec"), item.getString("DateAdded"), item.getString("DayDate"),
                                        item.getString("Homework"), item.getString("DisplayName"), item.getInt("ID"),
                                        item.getInt("Id_User"), item.getString("ImageURL"), item.getString("NbHours"),
                                        item.getString("NbMins"), item.getString("ProfileURL"), item.getString("PublishingDate"),
                                        item.getString("ReminderImage"), item.getInt("RowNum"), item.getString("StatusColor"), item.getString("Subject"));
                                nextDay.add(agenda);

                            }

                            AgendaWrapper aw = new AgendaWrapper(category.getInt("Cat"), category.getString("CatName"), nextDay);
                            // Reassigning gives the next category a new list instead of adding to
                            // the one just passed to this wrapper.
                            nextDay = new ArrayList<Agenda>();
                            agendaWrapper.add(aw);
                        }

                        Log.e("Agenda Wrapper", agendaWrapper.toString());
                        // A fresh layout manager and adapter are installed on every successful
                        // response rather than refreshing the existing adapter.
                        LinearLayoutManager lm = new LinearLayoutManager(AgendaActivity.this, LinearLayoutManager.VERTICAL, false);
                        firstAdapter = new AgendaWrapperAdapter(agendaWrapper, AgendaActivity.this);
                        firstReyclerView.setLayoutManager(lm);
                        firstReyclerView.setAdapter(firstAdapter);
                        firstReyclerView.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure the list is hidden too, and when the server returned a JSON body
                    // its "msg" value is shown as a long toast.
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    firstReyclerView.setVisibility(View.INVISIBLE);

                    if (errorResponse != null) {
                        try {
                            Toast.makeText(AgendaActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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
        // Cancelling here stops a pending response from running its handler against this destroyed
        // activity's views.
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }
}
