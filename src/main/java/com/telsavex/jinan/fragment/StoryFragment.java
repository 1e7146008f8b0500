/*
 * Loads a paged feed of stories from a web service and shows it in an XRecyclerView, then opens a
 * matching screen when a story is tapped. onCreateView asks for the first page, and onViewCreated
 * links pull-to-refresh to getStory(1) and load-more to getMoreStory with the next page number.
 * getStory clears the parallel lists storyList and students, refills them and builds a new adapter
 * with its click handler, while getMoreStory appends to the same lists and notifies that adapter,
 * so it needs a successful getStory first. NEWS taps go through markAsRead before the details
 * screen opens, and onDestroy cancels requests on the shared client field.
 */
package com.telsavex.jinan.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.telsavex.jinan.ui.ForumDetailsActivity;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.NewsDetailsActivity;
import com.telsavex.jinan.ui.RemarksActivity;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryFragment extends Fragment{

    /**
     * List view with built-in pull-to-refresh and load-more callbacks, wired in onViewCreated and
     * told when each load ends.
     */
    XRecyclerView mRecyclerView;
    /**
     * Stories in display order; getStory refills it and getMoreStory appends to it before calling
     * notifyDataSetChanged on the adapter built from it.
     */
    ArrayList<Story> storyList = new ArrayList<>();
    /**
     * Kept parallel to storyList, so index i holds the Child built from the same JSON item as
     * story i; click handling reads both lists by the same position.
     */
    ArrayList<Child> students = new ArrayList<>();
    /**
     * Holds only the Child built last in a parse loop; nothing reads it after it is added to
     * students.
     */
    Child myStudent;
    StoryAdapter storyAdapter;
    private Story myStory;
    ProgressBar progress;
    private AsyncHttpClient client;
    /**
     * Page size sent as the second-to-last URL segment, so each request asks for up to 10 stories.
     */
    private int limitSize = 10;
    /**
     * Current page number, starting at 1; onLoadMore raises it before asking and a failed
     * load-more lowers it again, e.g. 1 to 2 to ask for page 2, back to 1 on failure.
     */
    int limit = 1;
    /**
     * True while a load-more request is in flight; set only in onLoadMore and cleared when
     * getMoreStory finishes by success, parse error or failure, so overlapping load-more calls are
     * dropped.
     */
    Boolean refreshing = false;
    /**
     * Blocks a second tap while one is handled; non-NEWS types clear it at once, NEWS clears it
     * only when markAsRead gets an answer.
     */
    Boolean pressed = false;

    /**
     * Stores the child as a Parcelable argument under the key CHILD, so Android can hand it back
     * if it recreates the fragment.
     */
    public static StoryFragment newInstance(Child model) {
        StoryFragment fragment = new StoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CHILD", model);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.activity_story, container, false);
        mRecyclerView = (XRecyclerView) view.findViewById(R.id.my_recycler_view);
        progress = (ProgressBar) view.findViewById(R.id.progressBar);

        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep their
        // default status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }

        // Without this call the fragment never receives onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // The request is asynchronous, so the listeners set in onViewCreated are in place before
        // its reply arrives.
        getStory(limit);

        return view;
    }
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads from the first page
                limit = 1;
                getStory(1);
            }

            @Override
            public void onLoadMore() {
                // Ignores load-more while an earlier one is still running, so limit is raised only
                // once per request.
                if(refreshing == false) {
                    refreshing = true;
                    // Raised before the request so the URL asks for the next page, e.g. page 2
                    // after the first load.
                    limit ++;
                    getMoreStory(limit);
                }
            }
        });
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated through the host activity's inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.menu_news_feed, menu);

    }

    /**
     * Shows the spinner, builds the GetStories URL from four stored values plus page size and
     * page, and on success replaces the whole list with the reply's data array.
     */
    final void getStory(final int page) {
        progress.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();

        JSONObject object = new JSONObject();
        try {
            // The body is an empty JSON object sent with the GET request; the request data travels
            // only in the URL path.
            StringEntity entity = new StringEntity(object.toString());
            // Each stored value defaults to an empty string and has its double quotes stripped
            // before it joins the path, so a missing value leaves an empty path segment.
            String sessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "").replace("\"", "");
            String identity = PrefUtils.getFromPrefs(getActivity(), "IDENTITY", "").replace("\"", "");
            String SchoolIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "").replace("\"", "");
            String userId = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "").replace("\"", "");
            // The path order is session, school identity, identity, user id, page size, page, e.g.
            // ending in /10/1 for the first page.
            client.get(getActivity(), "http://school-portal.example/Service.svc/GetStories/" + sessionID + "/" + SchoolIdentity + "/" +  identity  + "/" +  userId  + "/" + limitSize + "/" + page, entity, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status of -100 opens the login screen in a cleared task so Back cannot
                        // return here, and parsing stops; a reply without status only logs the
                        // JSONException and goes on to the data.
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Hidden only after the status check, so the spinner stays up when the user is
                    // sent to login.
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        // A missing or mistyped field throws JSONException, which ends the loop
                        // and skips the adapter setup below, leaving only the stories parsed so
                        // far in the lists.
                        JSONArray storyArray = response.getJSONArray("data");
                        Log.e("hello", response.getJSONArray("data").toString());

                        // The first page replaces what was loaded before
                        storyList.clear();
                        // Both lists are cleared together so their indexes keep matching from
                        // position 0.
                        students.clear();

                        for (int i = 0; i < storyArray.length(); i++) {
                            JSONObject storyObject = storyArray.getJSONObject(i);

                            // Each story keeps a matching child entry at the same position
                            Story story = new Story(storyObject.getInt("ID"), storyObject.getString("StoryType"), storyObject.getString("StoryText"),
                                    storyObject.getString("StoryDate"), storyObject.getString("Subject"), storyObject.getString("DisplayName"), storyObject.getString("ImageURL"), storyObject.getInt("StudentIdentity"), storyObject.getString("StoryFullDate"));
                            // The Child takes subject, student identity, image URL, story ID and
                            // full date from the same JSON item; its other fields are given zeros
                            // and empty strings.
                            myStudent = new Child("",0,"",storyObject.getString("Subject"),storyObject.getInt("StudentIdentity"),0,storyObject.getString("ImageURL"),0, storyObject.getInt("ID"), storyObject.getString("StoryFullDate"));
                            students.add(myStudent);
                            storyList.add(story);
                        }

                        // A fresh layout manager and adapter are set on every first-page load,
                        // replacing whatever the view showed before.
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        storyAdapter = new StoryAdapter(storyList,getActivity());
                        mRecyclerView.setLayoutManager(layoutManager);
                        mRecyclerView.setAdapter(storyAdapter);
                        storyAdapter.setOnNameClicked(new StoryAdapter.OnNameClicked() {
                            @Override
                            public void onNameClick(int position) {

                            // The pressed check makes a fast double tap open only one screen.
                            if(!pressed)
                            {
                                pressed = true;
                                // News items are marked as read before opening; other types open the matching screen for the child
                                if(storyList.get(position).getStoryType().equals("NEWS")){
                                    // pressed stays true here; markAsRead resets it when the
                                    // server answers, so taps are ignored while the request runs.
                                    markAsRead(storyList.get(position).getID(), position);
                                }
                                else if(storyList.get(position).getStoryType().equals("REM")){
                                    // These types start their screen at once, so pressed is
                                    // cleared before the activity starts.
                                    pressed = false;
                                    Intent remarksIntent = new Intent(getActivity(), RemarksActivity.class);
                                    remarksIntent.putExtra("CHILD", students.get(position));
                                    startActivity(remarksIntent);
                                }
                                else if(storyList.get(position).getStoryType().equals("ABS")){
                                    pressed = false;
                                    Intent absIntent = new Intent(getActivity(), AbscenceActivity.class);
                                    absIntent.putExtra("CHILD", students.get(position));
                                    startActivity(absIntent);
                                }
                                else if(storyList.get(position).getStoryType().equals("EVAL")){
                                    pressed = false;
                                    Intent evalIntent = new Intent(getActivity(), EvaluationActivity.class);
                                    evalIntent.putExtra("CHILD", students.get(position));
                                    startActivity(evalIntent);
                                }
                                else if(storyList.get(position).getStoryType().equals("AGENDA")){
                                    pressed = false;
                                    Intent agendaIntent = new Intent(getActivity(), AgendaActivity.class);
                                    agendaIntent.putExtra("CHILD", students.get(position));
                                    startActivity(agendaIntent);
                                }
                                else if(storyList.get(position).getStoryType().equals("FORUM")){
                                    pressed = false;
                                    Intent forumIntent = new Intent(getActivity(), ForumDetailsActivity.class);
                                    // FORUM items pass no Child; the details screen gets the story
                                    // ID under NEWS, the story text under DISPLAY_NAME and the
                                    // student identity under IDENTITY.
                                    forumIntent.putExtra("NEWS", storyList.get(position).getID());
                                    forumIntent.putExtra("DISPLAY_NAME", storyList.get(position).getStoryText());
                                    forumIntent.putExtra("IDENTITY", storyList.get(position).getStudentIdentity());
                                    startActivity(forumIntent);
                                }
                                else
                                {
                                    // Unknown story types do nothing, but pressed is still cleared
                                    // so later taps keep working.
                                    pressed = false;
                                }

                            }
                            }
                        });

                        // Ends the pull-to-refresh indicator; it is reached only when the whole
                        // data array parsed.
                        mRecyclerView.refreshComplete();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Hides the spinner and ends the refresh; a toast appears only when the error
                    // body parsed as JSON, and a body without msg just logs the JSONException.
                    progress.setVisibility(View.INVISIBLE);
                    mRecyclerView.refreshComplete();
                    if (errorResponse != null) {
                        try {
                            //  Show the server's error message
                            Toast.makeText(getActivity(),
                                    errorResponse.get("msg").toString(),
                                    Toast.LENGTH_LONG).show();

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the given page with the same URL as getStory, but appends the results to the
     * existing lists instead of replacing them, and does not show the spinner.
     */
    final void getMoreStory(final int page) {
        client = new AsyncHttpClient();

        JSONObject object = new JSONObject();
        try {
            StringEntity entity = new StringEntity(object.toString());
            String sessionID = PrefUtils.getFromPrefs(getActivity(), "SESSION_ID", "").replace("\"", "");
            String identity = PrefUtils.getFromPrefs(getActivity(), "IDENTITY", "").replace("\"", "");
            String SchoolIdentity = PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "").replace("\"", "");
            String userId = PrefUtils.getFromPrefs(getActivity(), "USER_ID", "").replace("\"", "");
            client.get(getActivity(), "http://school-portal.example/Service.svc/GetStories/" + sessionID + "/" + SchoolIdentity + "/" +  identity  + "/" +  userId  + "/" + limitSize + "/" + page, entity, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("status") == -100) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This method never shows the spinner, but hiding it here clears one left
                    // visible by another request.
                    progress.setVisibility(View.INVISIBLE);

                    try {
                        JSONArray storyArray = response.getJSONArray("data");
                        Log.e("hello", response.getJSONArray("data").toString());

                        // New items go after the existing ones in both lists, e.g. a second page
                        // of 10 fills positions 10 to 19, keeping story and child indexes matched.
                        for (int i = 0; i < storyArray.length(); i++) {
                            JSONObject storyObject = storyArray.getJSONObject(i);

                            // Each story keeps a matching child entry at the same position
                            Story story = new Story(storyObject.getInt("ID"), storyObject.getString("StoryType"), storyObject.getString("StoryText"),
                                    storyObject.getString("StoryDate"), storyObject.getString("Subject"), storyObject.getString("DisplayName"), storyObject.getString("ImageURL"), storyObject.getInt("StudentIdentity"), storyObject.getString("StoryFullDate"));
                            myStudent = new Child("",0,"",storyObject.getString("Subject"),storyObject.getInt("StudentIdentity"),0,storyObject.getString("ImageURL"),0,storyObject.getInt("ID"), storyObject.getString("StoryFullDate"));
                            students.add(myStudent);
                            storyList.add(story);
                        }

                        // Needs the adapter that a successful getStory created; the new items show
                        // only after this notification.
                        storyAdapter.notifyDataSetChanged();
                        //                           Load more complete
                        mRecyclerView.loadMoreComplete();
                        // Cleared last so the next scroll to the bottom can start another
                        // load-more.
                        refreshing = false;
                    } catch (JSONException e) {
                        // Cleared on a parse error too, otherwise load-more would stay blocked for
                        // the rest of the fragment's life.
                        mRecyclerView.loadMoreComplete();
                        refreshing = false;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    progress.setVisibility(View.INVISIBLE);
                    // the page can be asked for again
                    limit--;
                    mRecyclerView.loadMoreComplete();
                    refreshing = false;
                    if (errorResponse != null) {
                        try {
                            //  Show the server's error message
                            Toast.makeText(getActivity(),
                                    errorResponse.get("msg").toString(),
                                    Toast.LENGTH_LONG).show();

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the NewsId with the stored user and school identity, both in the JSON body and in the
     * SetNewsRead URL path, using the stored values as they are without removing quotes; the
     * details screen opens only after the server answers.
     */
    final void markAsRead(final int id, final int position){
        client = new AsyncHttpClient();
        progress.setVisibility(View.VISIBLE);
        JSONObject object = new JSONObject();
        try {
            object.put("USER_ID", PrefUtils.getFromPrefs(getActivity(), "USER_ID", ""));
            object.put("COLLEGE_IDENTITY", PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", ""));
            object.put("NewsId", id);
            StringEntity entity = new StringEntity(object.toString());
            client.post(getActivity(), "http://school-portal.example/Service.svc/SetNewsRead/" + PrefUtils.getFromPrefs(getActivity(), "USER_ID", "") + "/" + PrefUtils.getFromPrefs(getActivity(), "COLLEGE_IDENTITY", "") + "/" + id, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Builds the News from the story at the tapped position with its read flag set
                    // to true, then opens the details screen and clears pressed.
                    News news = new News(storyList.get(position).getStoryDate(), storyList.get(position).getID(), true, storyList.get(position).getStoryText(), storyList.get(position).getSubject(), storyList.get(position).getImageURL());
                    Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                    intent.putExtra("NEWS", news);
                    getActivity().startActivity(intent);
                    pressed = false;
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure the details screen is not opened; pressed is cleared so the same
                    // item can be tapped again.
                    Toast.makeText(getActivity(),
                            "Failed to login",
                            Toast.LENGTH_LONG).show();
                    pressed = false;
                    progress.setVisibility(View.INVISIBLE);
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
        // Each request stores a new AsyncHttpClient in client, so only the requests of the most
        // recent one are cancelled; true lets running requests be interrupted.
        if(client != null) {
            client.cancelAllRequests(true);
        }
    }
}
