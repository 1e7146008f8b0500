/*
 * Lists news items by title and date, with " - Read" added to the date of read items. A tap first
 * posts a read mark for that item. Only when that request succeeds does NewsDetailsActivity open,
 * with a copy of the item whose read flag is set. getNews fills the parallel lists newsList and
 * rows. The pressed flag ignores taps while a mark-as-read request is in flight. getNews and
 * markAsRead store their clients in the same field, which onDestroy cancels.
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
import com.telsavex.jinan.models.News;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.NewsDetailsActivity;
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

public class NewsFragment extends Fragment {

    ListView listView;
    ProgressBar progress;
    private AsyncHttpClient client;
    /**
     * Runs parallel to rows: the clicked position indexes into this list, so both are cleared and
     * filled together in getNews.
     */
    ArrayList<News> newsList = new ArrayList<>();
    List<Map<String, String>> rows = new ArrayList<>();
    SimpleAdapter newsAdapter;
    /**
     * Set when a tap starts markAsRead and reset in both of its onSuccess and onFailure, so only
     * one such request runs at a time.
     */
    boolean pressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        progress = (ProgressBar) view.findViewById(R.id.progressBar);

        newsAdapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "date"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While a request is in flight, further taps are dropped, not queued.
                if (!pressed) {
                    pressed = true;
                    markAsRead(newsList.get(position).getID(), position);
                }
            }
        });

        getNews();
        return view;
    }

    /**
     * Builds one SimpleAdapter row, e.g. a read item dated D shows "D - Read" as its second line,
     * while an unread one shows "D".
     */
    private Map<String, String> makeRow(News news) {
        Map<String, String> row = new HashMap<>();
        row.put("title", news.getTitle());
        row.put("date", news.isRead() ? news.getDate() + " - Read" : news.getDate());
        return row;
    }

    private void getNews() {
        progress.setVisibility(View.VISIBLE);
        // A new client is stored in the shared field; markAsRead later replaces it with its own.
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        try {
            // The body is the empty JSON object "{}". StringEntity's declared
            // UnsupportedEncodingException is the reason for the outer try.
            StringEntity entity = new StringEntity(jsonParam.toString());
            // Stored values have their double quotes stripped before use as path segments, in the
            // order session, college, user.
            String sessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "").replace("\"", "");
            String collegeIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "").replace("\"", "");
            String userId = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "").replace("\"", "");

            client.get(getActivity(), "http://school-portal.example/Service.svc/GetNews/" + sessionID + "/" + collegeIdentity + "/" + userId, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 starts LoginActivity with CLEAR_TASK and CLEAR_TOP. A
                        // missing status throws JSONException, which is only logged. In both cases
                        // execution goes on to the parsing below.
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
                        // cleared, so the previously shown news stays.
                        JSONArray jsonData = response.getJSONArray("data");
                        Log.e("hello", jsonData.toString());
                        newsList.clear();
                        rows.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject json = jsonData.getJSONObject(i);
                            // The News constructor takes date, id, read flag, text, title and
                            // image URL in that order. Any missing key throws and ends the loop at
                            // that element.
                            News news = new News(json.getString("NewsDate"), json.getInt("ID"), json.getBoolean("IsRead"),
                                    json.getString("NewsText"), json.getString("Title"), json.getString("ImageURL"));
                            newsList.add(news);
                            // Rows are built through makeRow, so the read marker follows each
                            // item's IsRead value.
                            rows.add(makeRow(news));
                        }
                        // The SimpleAdapter reads the rows list object directly, so this call is
                        // what redraws the list.
                        newsAdapter.notifyDataSetChanged();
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

    final void markAsRead(final int id, final int position) {
        // Replaces the client field, so onDestroy cancels requests through whichever client was
        // assigned last.
        client = new AsyncHttpClient();
        progress.setVisibility(View.VISIBLE);
        JSONObject object = new JSONObject();
        try {
            // The body carries the stored USER_ID and COLLEGE_IDENTITY as read from preferences,
            // without the quote stripping done in getNews, plus the numeric NewsId.
            object.put("USER_ID", PrefUtils.getFromPrefs(getActivity(), "USER_ID", ""));
            object.put("COLLEGE_IDENTITY", PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", ""));
            object.put("NewsId", id);
            StringEntity entity = new StringEntity(object.toString());
            // The same user and college values and the news id are repeated as the path segments
            // of the POST.
            client.post(getActivity(), "http://school-portal.example/Service.svc/SetNewsRead/" + PrefUtils.getFromPrefs(getActivity(), "USER_ID", "") + "/" + PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "") + "/" + id, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // position is the index captured at tap time, and the item is read from
                    // newsList when the response arrives. Only the copy passed to
                    // NewsDetailsActivity is marked read; newsList and its row stay unchanged
                    // until the next getNews.
                    News old = newsList.get(position);
                    News news = new News(old.getDate(), old.getID(), true, old.getText(), old.getTitle(), old.getImageURL());
                    Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                    intent.putExtra("NEWS", news);
                    getActivity().startActivity(intent);
                    // Reset after launching, so the next tap is accepted once this request has
                    // finished.
                    pressed = false;
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Reset on failure as well, so a failed request does not block later taps.
                    pressed = false;
                    progress.setVisibility(View.INVISIBLE);
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(getActivity(), errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // client stays null if neither request ran. cancelAllRequests(true) also interrupts
        // requests already in progress.
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }
}
