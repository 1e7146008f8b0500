/*
 * Shows a paged, pull-to-refresh feed of stories for one student and sends each tapped story to a
 * screen that matches its type. When the view is built it asks for the student's info. That
 * response fills myChild and then requests the first page of stories. A refresh reloads page one
 * and replaces everything, while load-more appends the next page to the same lists. Each request
 * builds its URL path from values kept in stored preferences. storyList and students are filled
 * together so that one tapped position finds both its story and a matching Child, and the pressed
 * flag blocks further taps while a news item is being marked read.
 */
package com.telsavex.jinan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.adapters.StoryAdapter;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.models.News;
import com.telsavex.jinan.models.Story;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.AbscenceActivity;
import com.telsavex.jinan.ui.AgendaActivity;
import com.telsavex.jinan.ui.EvaluationActivity;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.NewsDetailsActivity;
import com.telsavex.jinan.ui.RemarksActivity;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentStoryFragment extends Fragment {

    /**
     * The list widget supplies both the pull-to-refresh and load-more callbacks, and its
     * refreshComplete or loadMoreComplete must be called when each request ends so that its
     * loading indicators stop.
     */
    XRecyclerView mRecyclerView;

    /**
     * Every request method assigns a new client here, so this field always holds the client of the
     * most recently started request, which is the one onDestroy cancels.
     */
    private AsyncHttpClient client;
    /**
     * Filled in the same loop as students, one entry each per JSON item, so index i in both lists
     * describes the same row; the tap handler depends on this alignment.
     */
    ArrayList<Story> storyList = new ArrayList<>();
    ArrayList<Child> students = new ArrayList<>();
    /**
     * Built from the GetStudentInfo response; both story loaders put its student identity into
     * their URLs, so they need it set before they run.
     */
    Child myChild;
    StoryAdapter storyAdapter;
    /**
     * Holds only the Child built for the item most recently parsed; the students list keeps all of
     * them.
     */
    Child myStudent;
    private Story myStory;
    ProgressBar progress;

    /**
     * Page size sent as the second-to-last path segment of every story request.
     */
    private int limitSize = 10;
    /**
     * Page number last requested. It is reset to 1 on refresh, incremented before each load-more
     * and decremented when that load fails. For example, after pages 1 and 2, a failed load of
     * page 3 brings it back to 2, so the next load-more asks for page 3 again.
     */
    int limit = 1;
    /**
     * True while a load-more request is in flight. onLoadMore ignores new triggers until that
     * request's success, parse error or failure path sets it back to false.
     */
    Boolean refreshing = false;


    /**
     * Set on every tap and cleared either at once or, for news, only when the mark-read request
     * answers, so repeated taps cannot open the same screen twice.
     */
    boolean pressed = false;

    /**
     * Packs the given child into the fragment arguments under the key CHILD.
     */
    public static StudentStoryFragment newInstance(Child child) {
        StudentStoryFragment fragment = new StudentStoryFragment();
        Bundle args = new Bundle();
        args.putParcelable("CHILD", child);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_story, container, false);
        mRecyclerView = (XRecyclerView) view.findViewById(R.id.my_recycler_view);
        progress = (ProgressBar) view.findViewById(R.id.progressBar);
        // Must come after progress is looked up, because getStudentInfo shows the progress bar
        // straight away; its response then starts the first story load.
        getStudentInfo();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached in onViewCreated, which runs right after onCreateView returns,
        // so it is in place before any response to the request started there arrives.
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Resets paging so that a later load-more continues from page 2; getStory clears
                // both lists, so the feed restarts with page one.
                limit = 1;
                getStory(1);
            }

            @Override
            public void onLoadMore() {
                if (!refreshing) {
                    limit++;
                    getMoreStory(limit);
                    // client.get only queues the request, so the flag is already true before any
                    // of its callbacks can clear it.
                    refreshing = true;
                }
            }
        });
    }

    /**
     * Loads one page of stories and replaces the current lists, adapter and tap handler with its
     * contents; onRefresh passes 1 and getStudentInfo passes limit.
     */
    final void getStory(int page) {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        StringEntity entity = null;
        try {
            // The body is the empty JSON object "{}". StringEntity declares
            // UnsupportedEncodingException, which is why the outer catch exists.
            entity = new StringEntity(jsonParam.toString());
            // Double quotes are stripped from each stored value before it goes into the path. A
            // missing key yields an empty string and so an empty path segment.
            String id = PrefUtils.getFromPrefs(getActivity(), "ID", "")
                    .replace("\"", "");
            String sessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "")
                    .replace("\"", "");
            String identity = PrefUtils.getFromPrefs(getActivity(), "IDENTITY", "")
                    .replace("\"", "");
            String collegeIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "")
                    .replace("\"", "");
            final String UserID = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "")
                    .replace("\"", "");

            // the session id is masked in the logged url
            String url = "http://mobile.example/ServiceDARS.svc/GetStoriesStudent/" + "***" + "/" + collegeIdentity + "/" + myChild.getstudentIdentity() + "/" + UserID + "/" + "1" + "/" + page;
            Log.e("sessionID", url);

            // The path segments are session, college identity, student identity, user id, page
            // size and page; with limitSize 10 and page 1 the URL ends in /10/1.
            client.get(getActivity(), "http://mobile.example/ServiceDARS.svc/GetStoriesStudent/" + sessionID + "/" + collegeIdentity + "/" + myChild.getstudentIdentity() + "/" + UserID + "/" + limitSize + "/" + page, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                    // an expired session sends the user back to the login screen
                    try {
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // CLEAR_TASK combined with NEW_TASK clears the current task, so Back
                            // from the login screen cannot return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Returning here skips hiding the progress bar, the list update and
                            // refreshComplete.
                            return;
                        }
                    } catch (JSONException e) {
                        // A response without a status field is logged and then parsed as normal
                        // data.
                        e.printStackTrace();
                    }
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        Story story;

                        // If data is missing, the JSONException is thrown before the lists are
                        // cleared, so the rows already shown stay as they are.
                        JSONArray jsonData = response.getJSONArray("data");
                        Log.e("hello", response.getJSONArray("data").toString());
                        // Both lists are cleared together to keep them aligned. If an item fails
                        // to parse partway through the loop, the catch runs and the adapter is not
                        // rebuilt.
                        storyList.clear();
                        students.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonChildObject = jsonData.getJSONObject(i);
                            story = new Story(jsonChildObject.getInt("ID"),
                                    jsonChildObject.getString("StoryType"),
                                    jsonChildObject.getString("StoryText"),
                                    jsonChildObject.getString("StoryDate"),
                                    jsonChildObject.getString("Subject"),
                                    jsonChildObject.getString("DisplayName"),
                                    jsonChildObject.getString("ImageURL"),
                                    jsonChildObject.getInt("StudentIdentity"),
                                    jsonChildObject.getString("StoryFullDate"));
                            // This Child carries only what the target screens receive: Subject,
                            // StudentIdentity, ImageURL, the story ID and StoryFullDate. They sit
                            // in the positions that getStudentInfo fills with firstName,
                            // studentIdentity, image, sessionId and username.
                            myStudent = new Child("", 0, "",
                                    jsonChildObject.getString("Subject"), jsonChildObject.getInt("StudentIdentity"),
                                    0, jsonChildObject.getString("ImageURL"), 0, jsonChildObject.getInt("ID"), jsonChildObject.getString("StoryFullDate"));

                            students.add(myStudent);
                            storyList.add(story);

                        }
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        // A new adapter is built on each full load. getMoreStory calls
                        // notifyDataSetChanged on this field, so appending depends on an earlier
                        // successful getStory.
                        storyAdapter = new StoryAdapter(storyList, getActivity());
                        mRecyclerView.setLayoutManager(layoutManager);
                        mRecyclerView.setAdapter(storyAdapter);
                        storyAdapter.setOnNameClicked(new StoryAdapter.OnNameClicked() {
                            @Override
                            public void onNameClick(int position) {
                                // Only one tap is handled at a time. Every branch except NEWS
                                // clears the flag at once, because starting an activity is
                                // synchronous, while NEWS waits for the server.
                                if (!pressed) {
                                    pressed = true;
                                    if (storyList.get(position).getStoryType().equals("NEWS")) {
                                        // The position is passed on so that the success callback
                                        // can read the title, text and image from storyList at
                                        // that index.
                                        markAsRead(storyList.get(position).getID(), position);
                                    } else if (storyList.get(position).getStoryType().equals("REM")) {
                                        pressed = false;
                                        Intent intent = new Intent(getActivity(), RemarksActivity.class);
                                        intent.putExtra("CHILD", students.get(position));
                                        startActivity(intent);
                                    } else if (storyList.get(position).getStoryType().equals("ABS")) {
                                        pressed = false;
                                        Intent intent = new Intent(getActivity(), AbscenceActivity.class);
                                        intent.putExtra("CHILD", students.get(position));
                                        startActivity(intent);
                                    } else if (storyList.get(position).getStoryType().equals("EVAL")) {
                                        pressed = false;
                                        Intent intent = new Intent(getActivity(), EvaluationActivity.class);
                                        intent.putExtra("CHILD", students.get(position));
                                        startActivity(intent);
                                    } else if (storyList.get(position).getStoryType().equals("AGENDA")) {
                                        pressed = false;
                                        Intent intent = new Intent(getActivity(), AgendaActivity.class);
                                        intent.putExtra("CHILD", students.get(position));
                                        startActivity(intent);
                                    } else {
                                        pressed = false;
                                    }
                                }
                            }
                        });
                        // Stops the pull-to-refresh indicator on both the pull path and the first
                        // automatic load.
                        mRecyclerView.refreshComplete();


                    } catch (JSONException e) {
                        mRecyclerView.refreshComplete();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // On failure the list is left unchanged; only the indicators are stopped.
                    progress.setVisibility(View.INVISIBLE);
                    mRecyclerView.refreshComplete();

                    // A toast appears only when the error body parsed as JSON; a missing msg field
                    // throws and is logged instead.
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

    /**
     * Sends the same request as getStory for the given page but appends the results instead of
     * replacing them. Unlike getStory it does not show the progress bar and has no status -100
     * check.
     */
    final void getMoreStory(int page) {
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonParam.toString());
            String id = PrefUtils.getFromPrefs(getActivity(), "ID", "")
                    .replace("\"", "");
            String sessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "")
                    .replace("\"", "");
            String identity = PrefUtils.getFromPrefs(getActivity(), "IDENTITY", "")
                    .replace("\"", "");
            String collegeIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "")
                    .replace("\"", "");
            final String UserID = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "")
                    .replace("\"", "");

            // the session id is masked in the logged url
            String url = "http://mobile.example/ServiceDARS.svc/GetStoriesStudent/" + "***" + "/" + collegeIdentity + "/" + myChild.getstudentIdentity() + "/" + UserID + "/" + "1" + "/" + page;
            Log.e("sessionID", url);

            client.get(getActivity(), "http://mobile.example/ServiceDARS.svc/GetStoriesStudent/" + sessionID + "/" + collegeIdentity + "/" + myChild.getstudentIdentity() + "/" + UserID + "/" + limitSize + "/" + page, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        Story story;
                        JSONArray jsonData = response.getJSONArray("data");
                        Log.e("hello", response.getJSONArray("data").toString());
                        // New rows are appended to both lists at the same time, so each index in
                        // storyList still matches the same index in students.
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonChildObject = jsonData.getJSONObject(i);
                            story = new Story(jsonChildObject.getInt("ID"),
                                    jsonChildObject.getString("StoryType"),
                                    jsonChildObject.getString("StoryText"),
                                    jsonChildObject.getString("StoryDate"),
                                    jsonChildObject.getString("Subject"),
                                    jsonChildObject.getString("DisplayName"),
                                    jsonChildObject.getString("ImageURL"),
                                    jsonChildObject.getInt("StudentIdentity"),
                                    jsonChildObject.getString("StoryFullDate"));
                            myStudent = new Child("", 0, "",
                                    jsonChildObject.getString("Subject"), jsonChildObject.getInt("StudentIdentity"),
                                    0, jsonChildObject.getString("ImageURL"), 0, jsonChildObject.getInt("ID"), jsonChildObject.getString("StoryFullDate"));

                            students.add(myStudent);
                            storyList.add(story);

                        }
                        // The existing adapter already holds storyList, so notifying it is enough
                        // to show the appended rows.
                        storyAdapter.notifyDataSetChanged();
                        mRecyclerView.loadMoreComplete();
                        // Clearing the flag lets the next scroll to the bottom trigger another
                        // page.
                        refreshing = false;


                    } catch (JSONException e) {
                        // On a parse error the page counter is not rolled back, unlike in
                        // onFailure.
                        mRecyclerView.loadMoreComplete();
                        refreshing = false;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    progress.setVisibility(View.INVISIBLE);
                    // the page can be asked for again
                    limit--;
                    mRecyclerView.loadMoreComplete();
                    refreshing = false;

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

    /**
     * Fetches the logged-in student's details with a GET request on id, session and user id. On
     * success it fills myChild and then starts the first story load. On failure, or on a parse
     * error, no stories are requested.
     */
    private void getStudentInfo() {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonParam.toString());
            String id = PrefUtils.getFromPrefs(getActivity(), "ID", "")
                    .replace("\"", "");
            String SessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "")
                    .replace("\"", "");
            String identity = PrefUtils.getFromPrefs(getActivity(), "IDENTITY", "")
                    .replace("\"", "");
            String CollegeIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "")
                    .replace("\"", "");
            String TypeUser = PrefUtils.getFromPrefs(getActivity(), "TYPE_USER", "")
                    .replace("\"", "");
            String UserID = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "")
                    .replace("\"", "");
            Log.e("url", id + identity);
            client.get(getActivity(), "http://mobile.example/ServiceDARS.svc/GetStudentInfo/" + id + "/" + SessionID + "/" + UserID, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                    progress.setVisibility(View.INVISIBLE);

                    try {

                        JSONObject json = response.getJSONObject("data");
                        Log.e("hello", response.getJSONObject("data").toString());
                        // Any missing key throws before getStory runs, so myChild stays unset and
                        // the story list stays empty.
                        myChild = new Child(json.getString("classe"), json.getInt("collegeIdentity"),
                                json.getString("displayName"), json.getString("firstName"),
                                json.getInt("studentIdentity"), json.getInt("identity"),
                                json.getString("image"), json.getInt("parentIdentity"),
                                json.getInt("sessionId"), json.getString("username"));
                        // Stories are requested only after myChild exists, because their URL
                        // includes its student identity; limit is still 1 at this point.
                        getStory(limit);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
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

    /**
     * Tells the server a news story has been read, then opens its details. The POST sends user,
     * college and news ids both in the JSON body and in the path. Stored values here are used
     * exactly as read from preferences, with no quotes stripped.
     */
    final void markAsRead(int newsId, final int position) {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonParam = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParam.put("USER_ID", PrefUtils.getFromPrefs(getActivity(), "USER_ID", ""));
            jsonParam.put("COLLEGE_IDENTITY", PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", ""));
            jsonParam.put("NewsId", newsId);
            entity = new StringEntity(jsonParam.toString());

            client.post(getActivity(), "http://mobile.example/ServiceDARS.svc/SetNewsRead/" + PrefUtils.getFromPrefs(getActivity(), "USER_ID", "") + "/" + PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "") + "/" + newsId, entity, "application/json",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                            // The response body is not examined. Any success builds a News from
                            // the story at the tapped position with its read flag set to true.
                            News news = new News(storyList.get(position).getStoryDate(), storyList.get(position).getID(), true,
                                    storyList.get(position).getStoryText(), storyList.get(position).getSubject(), storyList.get(position).getImageURL());

                            Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                            intent.putExtra("NEWS", news);
                            getActivity().startActivity(intent);
                            // Clearing pressed here, after the activity starts, is what re-enables
                            // taps on the list for news items.
                            pressed = false;
                            progress.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {

                            Toast.makeText(getActivity(), "Failed to login", Toast.LENGTH_LONG).show();
                            // Releasing the guard on failure allows the user to tap the item again
                            // to retry.
                            pressed = false;
                            progress.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onRetry(int retryNo) {
                            // called when request is retried
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the outstanding requests of the current client so that callbacks do not touch views
     * after the fragment is gone; true allows requests that are already running to be interrupted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }


}
