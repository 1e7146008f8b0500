/*
 * Shows one student's profile and serves as a menu into six detail screens. onCreateView binds the
 * views, registers this fragment as click listener on six buttons and then starts getStudentInfo.
 * The asynchronous response fills the name, class and photo, and stores the parsed Child in
 * myChild. onClick then passes that same Child as the "CHILD" extra to whichever screen was
 * tapped, so the detail screens depend on the response having arrived first. onDestroy cancels any
 * request still pending.
 */
package com.telsavex.jinan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.AbscenceActivity;
import com.telsavex.jinan.ui.AgendaActivity;
import com.telsavex.jinan.ui.EvaluationActivity;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.RemarksActivity;
import com.telsavex.jinan.ui.ReportCardActivity;
import com.telsavex.jinan.ui.SkillsActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as a field so onDestroy can cancel whatever this client still has in flight.
     */
    private AsyncHttpClient client;
    /**
     * Stays null until a success response parses fully; onClick reads it as is.
     */
    private Child myChild;
    private ProgressBar progress;
    /**
     * A loading overlay that is hidden once the request ends, on both success and failure.
     */
    private View view;
    private ImageView profilePic;
    private TextView name, grade;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.child_profile, container, false);
        profilePic = (ImageView) rootView.findViewById(R.id.profile_pic);
        name = (TextView) rootView.findViewById(R.id.name);
        grade = (TextView) rootView.findViewById(R.id.grade);
        progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        view = rootView.findViewById(R.id.view);

        rootView.findViewById(R.id.agenda).setOnClickListener(this);
        rootView.findViewById(R.id.evaluation).setOnClickListener(this);
        rootView.findViewById(R.id.remarks).setOnClickListener(this);
        rootView.findViewById(R.id.report_card).setOnClickListener(this);
        rootView.findViewById(R.id.absences).setOnClickListener(this);
        rootView.findViewById(R.id.skills).setOnClickListener(this);

        // The request starts inside onCreateView, so the progress bar and text views must already
        // be bound above, because the callbacks touch them.
        getStudentInfo();
        return rootView;
    }

    private void getStudentInfo() {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        try {
            // The body is the text of an empty JSONObject ("{}"), sent as application/json. The
            // StringEntity constructor can throw UnsupportedEncodingException, which the outer
            // catch handles by skipping the request.
            StringEntity entity = new StringEntity(jsonParam.toString());
            // Every double-quote character is removed from each stored value before it is joined
            // into the path. A key that was never saved yields "", which leaves an empty path
            // segment.
            String id = PrefUtils.getFromPrefs(getActivity(), "ID", "").replace("\"", "");
            String SessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "").replace("\"", "");
            String UserID = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "").replace("\"", "");
            // The path segments are ordered id, then SessionID, then UserID.
            client.get(getActivity(), "http://mobile.example/ServiceDARS.svc/GetStudentInfo/" + id + "/" + SessionID + "/" + UserID, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 opens the login screen on a cleared task. The handler
                        // does not return at that point, so the code below still runs. A body
                        // without "status" throws JSONException, which is only logged, and parsing
                        // continues.
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both indicators are hidden before the data is parsed, so they clear even
                    // when "data" is missing or malformed.
                    progress.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);

                    try {
                        JSONObject json = response.getJSONObject("data");
                        Log.e("hello", json.toString());
                        // Each getInt or getString throws JSONException for a missing key or an
                        // unconvertible value. In that case myChild and the labels keep their
                        // previous values.
                        myChild = new Child(json.getString("classe"), json.getInt("collegeIdentity"),
                                json.getString("displayName"), json.getString("firstName"),
                                json.getInt("studentIdentity"), json.getInt("identity"),
                                json.getString("image"), json.getInt("parentIdentity"),
                                json.getInt("sessionId"), json.getString("username"));
                        name.setText(myChild.getDisplayName());
                        grade.setText(myChild.getClasse());
                        // The placeholder drawable shows while Picasso loads the image from the
                        // child's image string.
                        Picasso.with(getActivity()).load(myChild.getImage()).placeholder(R.drawable.placeholder).into(profilePic);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    progress.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    // errorResponse is null when the failure carried no JSON body. Then only the
                    // indicators are hidden and no message is shown.
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(getActivity(), errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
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
    public void onClick(View v) {
        // The screen is chosen by the id of the clicked view. Only the six ids registered in
        // onCreateView reach this method.
        Class<?> screen = null;
        switch (v.getId()) {
            case R.id.agenda:
                screen = AgendaActivity.class;
                break;
            case R.id.evaluation:
                screen = EvaluationActivity.class;
                break;
            case R.id.remarks:
                screen = RemarksActivity.class;
                break;
            case R.id.report_card:
                screen = ReportCardActivity.class;
                break;
            case R.id.absences:
                screen = AbscenceActivity.class;
                break;
            case R.id.skills:
                screen = SkillsActivity.class;
                break;
        }
        Intent intent = new Intent(getActivity(), screen);
        // Child implements Parcelable, which lets the whole object travel inside the Intent.
        intent.putExtra("CHILD", myChild);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // client is null if getStudentInfo never ran.
        if (client != null) {
            // true lets requests that are already running be interrupted, not only queued ones.
            client.cancelAllRequests(true);
        }
    }
}
