/*
 * Fetches the forum threads visible to the signed-in user and lists them by title and author.
 * Tapping a thread opens ForumDetailsActivity with its id, title and an author-date label.
 * onCreateView sets up the list and calls getForums. Its asynchronous handler refills two parallel
 * lists, forumIds and rows, so index i in both refers to the same thread. Session, college, user
 * and user-type values come from PrefUtils, and onDestroy cancels the request through the client
 * field.
 */
package com.telsavex.jinan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.ForumDetailsActivity;
import com.telsavex.jinan.ui.LoginActivity;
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

public class ForumFragment extends Fragment {

    ListView listView;
    ProgressBar progress;
    private AsyncHttpClient client;
    /**
     * Runs parallel to rows: a clicked position indexes both lists, so they are cleared and filled
     * together.
     */
    ArrayList<Integer> forumIds = new ArrayList<>();
    /**
     * Each map holds "title", "author" and "date". Only the first two are displayed; "date" is
     * read only when a row is tapped.
     */
    List<Map<String, String>> rows = new ArrayList<>();
    SimpleAdapter forumAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        progress = (ProgressBar) view.findViewById(R.id.progressBar);

        forumAdapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "author"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(forumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ForumDetailsActivity.class);
                // The thread id goes under the key "NEWS" as an int. DISPLAY_NAME carries the
                // title, and IDENTITY joins author and date, e.g. author A and date D give "A -
                // D".
                intent.putExtra("NEWS", forumIds.get(position).intValue());
                intent.putExtra("DISPLAY_NAME", rows.get(position).get("title"));
                intent.putExtra("IDENTITY", rows.get(position).get("author") + " - " + rows.get(position).get("date"));
                startActivity(intent);
            }
        });

        getForums();
        return view;
    }

    private void getForums() {
        progress.setVisibility(View.VISIBLE);
        // A new client is made per load and kept in the field so onDestroy can cancel its
        // requests.
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        try {
            // The body is the empty JSON object "{}". StringEntity's declared
            // UnsupportedEncodingException is the reason for the outer try.
            StringEntity entity = new StringEntity(jsonParam.toString());
            // Stored values have their double quotes stripped before use as path segments. A
            // missing preference yields an empty segment.
            String sessionId = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "").replace("\"", "");
            String collegeIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "").replace("\"", "");
            String userId = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "").replace("\"", "");
            String typeUser = PrefUtils.getFromPrefs(getActivity(), "TYPE_USER", "").replace("\"", "");

            // The path segments are appended in the order session, college, user, user type. Each
            // '/' is a char, and string concatenation appends it as a single slash.
            client.get(getActivity(), "http://school-api.example/ServiceDARS.svc/GetForums/" + sessionId + '/' + collegeIdentity + '/' + userId + '/' + typeUser, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 starts LoginActivity with CLEAR_TASK and CLEAR_TOP. A
                        // missing status throws JSONException, which is only logged. In both cases
                        // execution goes on to the data parsing below.
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        // If "data" is missing or not an array, this throws before the lists are
                        // cleared, so the previously shown threads stay.
                        JSONArray jsonData = response.getJSONArray("data");
                        Log.e("hello", jsonData.toString());
                        forumIds.clear();
                        rows.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject forum = jsonData.getJSONObject(i);
                            // The service uses capitalized keys (ID, Title, DisplayName, Date). A
                            // missing key throws and ends the loop at that element.
                            forumIds.add(forum.getInt("ID"));
                            Map<String, String> row = new HashMap<>();
                            row.put("title", forum.getString("Title"));
                            row.put("author", forum.getString("DisplayName"));
                            row.put("date", forum.getString("Date"));
                            rows.add(row);
                        }
                        // The SimpleAdapter reads the rows list object directly, so this call is
                        // what redraws the list after refilling.
                        forumAdapter.notifyDataSetChanged();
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
                    // With no JSON error body, the failure only hides the progress bar. Otherwise
                    // the body's "msg" field is shown in a long toast.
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
    public void onDestroy() {
        super.onDestroy();
        // client stays null if getForums never ran. cancelAllRequests(true) also interrupts
        // requests already in progress.
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }
}
