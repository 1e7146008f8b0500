/*
 * Fetches the signed-in user's children from a web service and lists them by display name and
 * class. Tapping a child opens ChildActivity with that Child. onCreateView sets up the list and
 * calls getChildren. Its asynchronous handler refills two parallel lists: childrenList of Child
 * objects and rows of name/class maps backing the SimpleAdapter. Index i in both lists refers to
 * the same child. The id, session and user values for the request come from PrefUtils, and
 * onDestroy cancels the request through the client field.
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
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.ChildActivity;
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

public class ChildrenFragment extends Fragment {

    ListView listView;
    ProgressBar progress;
    private AsyncHttpClient client;
    /**
     * Runs parallel to rows: the clicked list position indexes into this list, so both lists are
     * cleared and filled together.
     */
    ArrayList<Child> childrenList = new ArrayList<>();
    /**
     * Each map holds the keys "name" and "class", which the SimpleAdapter below maps onto text1
     * and text2 of simple_list_item_2.
     */
    List<Map<String, String>> rows = new ArrayList<>();
    SimpleAdapter childrenAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        progress = (ProgressBar) view.findViewById(R.id.progressBar);

        childrenAdapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "class"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(childrenAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChildActivity.class);
                // The Child object travels as an extra under the key "CHILD", which is the key
                // ChildActivity must read it by.
                intent.putExtra("CHILD", childrenList.get(position));
                startActivity(intent);
            }
        });

        // The request runs on every view creation, so returning to this fragment reloads the list.
        getChildren();
        return view;
    }

    private void getChildren() {
        progress.setVisibility(View.VISIBLE);
        // A new client is made per load and kept in the field so onDestroy can cancel its
        // requests.
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        try {
            // The body is the empty JSON object "{}". The StringEntity constructor declares
            // UnsupportedEncodingException, which is why the whole request sits inside the outer
            // try.
            StringEntity entity = new StringEntity(jsonParam.toString());
            // Stored values have their double quotes stripped before being used as path segments,
            // e.g. a stored "\"42\"" becomes 42. A missing preference yields an empty segment.
            String id = PrefUtils.getFromPrefs(getActivity(), "ID", "").replace("\"", "");
            String SessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "").replace("\"", "");
            String UserID = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "").replace("\"", "");

            // The values are appended as path segments in the order id, session, user.
            client.get(getActivity(), "http://mobile.example/ServiceDARS.svc/GetChildren/" + id + "/" + SessionID + "/" + UserID, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 starts LoginActivity with CLEAR_TASK and CLEAR_TOP. A
                        // missing or non-integer status throws JSONException, which is only
                        // logged. In both cases execution goes on to the data parsing below.
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // INVISIBLE hides the progress bar but keeps its layout space, unlike GONE.
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        // If "data" is missing or not an array, this throws before the lists are
                        // cleared, so the previously shown children stay.
                        JSONArray jsonData = response.getJSONArray("data");
                        Log.e("hello", jsonData.toString());
                        childrenList.clear();
                        rows.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject json = jsonData.getJSONObject(i);
                            // Every key is read strictly: a missing key or a non-integer value
                            // where getInt is used throws JSONException and ends the loop at that
                            // element.
                            Child child = new Child(json.getString("classe"), json.getInt("collegeIdentity"),
                                    json.getString("displayName"), json.getString("firstName"),
                                    json.getInt("studentIdentity"), json.getInt("identity"),
                                    json.getString("image"), json.getInt("parentIdentity"),
                                    json.getInt("sessionId"), json.getString("username"));
                            childrenList.add(child);
                            Map<String, String> row = new HashMap<>();
                            row.put("name", child.getDisplayName());
                            row.put("class", child.getClasse());
                            rows.add(row);
                        }
                        // The SimpleAdapter reads the rows list object directly, so this call is
                        // what redraws the list after refilling.
                        childrenAdapter.notifyDataSetChanged();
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
                    // errorResponse is null when the failed response had no JSON body, and then no
                    // message is shown. Otherwise its "msg" field is shown in a long toast.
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
        // client stays null if getChildren never ran. cancelAllRequests(true) also interrupts
        // requests already in progress.
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }
}
