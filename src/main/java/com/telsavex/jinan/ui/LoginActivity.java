/*
 * Shows a sign-in form, asks a remote service whether this app version is still accepted, then
 * posts the credentials and stores the returned profile in preferences before opening a parent or
 * student home screen. Each network step starts the next from its callback: a click, or a saved
 * keep-me-logged-in flag at start, calls checkVersion, which calls login, which may call
 * RegisterPush, and the screen change happens in whichever callback ends the chain. Every request
 * method replaces the shared client field. The form views are hidden while a sign-in runs and
 * shown again when login fails.
 */
package com.telsavex.jinan.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Login;
import com.telsavex.jinan.storage.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rey.material.widget.Button;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import eu.inloop.easygcm.EasyGcm;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks as the listener, so onClick must switch on the view id to tell the
 * login button from any other view it might be attached to.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Button login;
    /**
     * user name  edite text
     */
    EditText email;
    /**
     * password edite text
     */
    EditText password;
    /**
     * Hold the text last submitted from the two fields; they are set only when the login button is
     * clicked.
     */
    private String emailSt;
    private String passwordSt;
    ImageView loadingLogo;

    /**
     * Preference key whose stored value decides whether a signed-in user still goes through push
     * registration; an empty stored value means registration runs.
     */
    String registeredPush = "PUSH_REGISTER";
    CheckBox keepMeLogged;
    ImageView topLogo;
    FloatLabeledEditText emailWrapper;
    FloatLabeledEditText passwordWrapper;
    /**
     * Only the most recently created client is kept here, so onDestroy can cancel requests made by
     * that client alone, not by ones created earlier in the chain.
     */
    private AsyncHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        login = (Button) findViewById(R.id.login);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        loadingLogo=(ImageView) findViewById(R.id.loading_logo);
        keepMeLogged=(CheckBox)findViewById(R.id.keepMe);
        topLogo=(ImageView)findViewById(R.id.top_logo);
        emailWrapper=(FloatLabeledEditText)findViewById(R.id.email_wrapper);
        passwordWrapper=(FloatLabeledEditText)findViewById(R.id.password_wrapper);
        // The loading image starts hidden and is shown only while a request is under way.
        loadingLogo.setVisibility(View.INVISIBLE);
        login.setOnClickListener(this);
        // A stored "1" means the last successful sign-in had the keep-me-logged-in box checked, so
        // the form is skipped and only the version check runs; null credentials tell checkVersion
        // to reuse the saved profile instead of signing in again.
        if (PrefUtils.getFromPrefs(this, "KEEP_ME_LOGGED_IN", "0").equals("1")) {
            checkVersion(null, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                emailSt = email.getText().toString();
                passwordSt = password.getText().toString();
                // Both fields must hold at least one character; whitespace alone counts as filled
                // because the text is not trimmed.
                if (emailSt.isEmpty() || passwordSt.isEmpty()) {
                    Toast.makeText(this,getResources().getString(R.string.please_fill),Toast.LENGTH_LONG).show();
                } else {
                    // checkVersion returns at once and its callbacks run later, so the form is
                    // hidden after the request starts but before any answer arrives.
                    checkVersion(emailSt, passwordSt);
                    email.setVisibility(View.INVISIBLE);
                    password.setVisibility(View.INVISIBLE);
                    login.setVisibility(View.INVISIBLE);
                    emailWrapper.setVisibility(View.INVISIBLE);
                    passwordWrapper.setVisibility(View.INVISIBLE);
                    keepMeLogged.setVisibility(View.INVISIBLE);
                    topLogo.setVisibility(View.INVISIBLE);
                    // Only the loading image stays visible until login's failure path restores the
                    // form or a home screen opens.
                    loadingLogo.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }




    }

    /**
     * Sends the credentials as a JSON body and, on a usable reply, saves the profile and either
     * registers for push or opens the home screen matching the user type. Assumes the views from
     * onCreate are already bound, since both outcomes change their visibility.
     */
    final void login(String username,String pass){
        loadingLogo.setVisibility(View.VISIBLE);
        client = new AsyncHttpClient();
        JSONObject jsonParams = new JSONObject();
        StringEntity entity;
        try {
            jsonParams.put("username",username);
            jsonParams.put("password",pass);
            // The body is encoded as UTF-8 explicitly so non-ASCII user names and passwords reach
            // the server unchanged.
            entity = new StringEntity(jsonParams.toString(),"UTF-8");
            client.post(LoginActivity.this, "http://mobile-api.example/ServiceDARS.svc/GetUserByUserName?Login=log", entity, "application/json",new JsonHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // The reply must carry a data object with every field read below; any
                        // missing or mistyped field throws JSONException and sends control to the
                        // catch block, which treats it as a failed sign-in.
                        JSONObject data=response.getJSONObject("data");
                        final Login loggedIn = new Login(
                                data.getInt("collegeIdentity"),
                                data.getString("displayName"),
                                data.getInt("id"),
                                data.getInt("identity"),
                                data.getString("image"),
                                data.getInt("sessionId"),
                                data.getString("typeUser"),
                                data.getString("username"),
                               data.getString("welcomeMessage")
                        );
                        // The flag is written on every successful sign-in, so unchecking the box
                        // clears an earlier "1" and the next start shows the form again.
                        if (keepMeLogged.isChecked()) {
                            PrefUtils.saveToPrefs(LoginActivity.this, "KEEP_ME_LOGGED_IN", "1");
                        }else{
                            PrefUtils.saveToPrefs(LoginActivity.this, "KEEP_ME_LOGGED_IN", "0");
                        }
                        // ID and USER_ID hold the same value, and DISPLAY_NAME is written twice
                        // with the same text; later screens may read either key.
                        PrefUtils.saveToPrefs(LoginActivity.this, "ID", String.valueOf(loggedIn.getId()));
                        PrefUtils.saveToPrefs(LoginActivity.this, "DISPLAY_NAME", loggedIn.getDisplayName());
                        PrefUtils.saveToPrefs(LoginActivity.this, "SESSION_ID", String.valueOf(loggedIn.getSessionId()));
                        PrefUtils.saveToPrefs(LoginActivity.this, "TYPE_USER", loggedIn.getTypeUser());
                        PrefUtils.saveToPrefs(LoginActivity.this, "USERNAME", loggedIn.getUsername());
                        PrefUtils.saveToPrefs(LoginActivity.this, "IMAGE",loggedIn.getImage());
                        PrefUtils.saveToPrefs(LoginActivity.this, "IDENTITY", String.valueOf( loggedIn.getIdentity()));
                        PrefUtils.saveToPrefs(LoginActivity.this, "COLLEGE_IDENTITY",String.valueOf(loggedIn.getCollegeIdentity()));
                        PrefUtils.saveToPrefs(LoginActivity.this, "USER_ID",String.valueOf(loggedIn.getId()));
                        PrefUtils.saveToPrefs(LoginActivity.this, "DISPLAY_NAME",String.valueOf( loggedIn.getDisplayName()));
                        // When no push registration value is stored, navigation is left to
                        // RegisterPush's callbacks; otherwise the home screen opens here directly.
                        if (PrefUtils.getFromPrefs(LoginActivity.this, registeredPush,"").equals("")) {
                            RegisterPush(loggedIn.getId(), loggedIn.getSessionId(), EasyGcm.getRegistrationId(LoginActivity.this), loggedIn.getDisplayName(), loggedIn.getTypeUser());
                        } else {
                            // Only the exact string "PARENT" selects the parent screen; any other
                            // user type, including different letter case, opens the student
                            // screen.
                            if (loggedIn.getTypeUser().equals("PARENT")) {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.putExtra("DISPLAY_NAME", loggedIn.getDisplayName());
                                // The activity is not finished here, so it stays on the back stack
                                // below the home screen.
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(LoginActivity.this, StudentMainActivity.class);
                                intent.putExtra("DISPLAY_NAME", loggedIn.getDisplayName());
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        // A reply without the expected fields restores the form and clears both
                        // inputs, the same as a network failure.
                        Toast.makeText(LoginActivity.this, "Failed to login", Toast.LENGTH_LONG).show();
                        email.setVisibility(View.VISIBLE);
                        email.setText("");
                        password.setVisibility(View.VISIBLE);
                        password.setText("");
                        login.setVisibility(View.VISIBLE);
                        emailWrapper.setVisibility(View.VISIBLE);
                        passwordWrapper.setVisibility(View.VISIBLE);
                        keepMeLogged.setVisibility(View.VISIBLE);
                        topLogo.setVisibility(View.VISIBLE);
                        loadingLogo.setVisibility(View.INVISIBLE);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Restores the whole form, clears both inputs and hides the loading image,
                        // undoing what onClick hid.
                        Toast.makeText(LoginActivity.this, "Failed to login", Toast.LENGTH_LONG).show();
                        email.setVisibility(View.VISIBLE);
                        email.setText("");
                        password.setVisibility(View.VISIBLE);
                        password.setText("");
                        login.setVisibility(View.VISIBLE);
                        emailWrapper.setVisibility(View.VISIBLE);
                        passwordWrapper.setVisibility(View.VISIBLE);
                        keepMeLogged.setVisibility(View.VISIBLE);
                        topLogo.setVisibility(View.VISIBLE);
                        loadingLogo.setVisibility(View.INVISIBLE);
                    // A JSON error body shows its msg field as a second toast; without a body the
                    // generic message is shown again. A body lacking msg throws and only the stack
                    // trace is printed.
                    if (errorResponse != null) {
                        try {
                            Toast.makeText(LoginActivity.this, errorResponse.get("msg").toString(), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "Failed to login", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A plain-text or unparseable reply is routed to the JSON failure handler with
                    // no body, so it takes the generic-message path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onRetry(int retryNo) {
                    // Keeps the loading image visible while the library retries the request.
                    loadingLogo.setVisibility(View.VISIBLE);
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a readable device label from the build constants. With manufacturer "samsung" and
     * model "SM-G900" the model does not start with the manufacturer, giving "Samsung SM-G900";
     * with manufacturer "Google" and model "Google Pixel" only the model is used, giving "Google
     * Pixel".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive, so a model that repeats the manufacturer in different case
        // still gets the manufacturer prefixed.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace character; non-letters
     * before it do not reset the flag. Tracing "1abc def": '1' is kept, 'a' becomes 'A', the space
     * re-arms the flag and 'd' becomes 'D', giving "1Abc Def". Null or empty input is returned
     * unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Registers the device token for push delivery by encoding the user id, session id, a fixed
     * platform value, the device model and the token as URL path segments, then opens the home
     * screen whatever the outcome.
     */
    final void RegisterPush(int userId, int macSessionId,String token,final String displayName,final String typeUser){
        client = new AsyncHttpClient();
        // Connection attempts give up after 7000 milliseconds, so a slow server cannot hold the
        // user on the loading screen indefinitely.
        client.setConnectTimeout(7000);
        JSONObject jsonParams = new JSONObject();
        final StringEntity entity;
        try {
            // The body is an empty JSON object; all data travels in the path.
            entity = new StringEntity(jsonParams.toString());
            // Every colon in the token is rewritten to the marker string before the token is
            // placed in the path.
            String tokenSend=  token.replace(":", "--A--");
            // Spaces are removed from the label, so "Samsung SM-G900" becomes "SamsungSM-G900" and
            // stays in one path segment.
            String modelName=getDeviceName().replace(" ","");
            Log.e("register","RegisterPushDevice/"+userId+"/2"+"/"+modelName);
            // Path order is user id, session id, the fixed value 2, model, token; the log line
            // above omits the session id and token.
            client.get(LoginActivity.this, "http://mobile-api.example/ServiceDARS.svc/RegisterPushDevice/"+userId+"/"+macSessionId+"/2"+"/"+modelName+"/"+tokenSend, entity, "application/json",new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Success and the JSON failure callback below show the same toast and open the
                    // same screen, so the user proceeds whether or not registration succeeded.
                    Toast.makeText(LoginActivity.this, "Logged in successfully", Toast.LENGTH_LONG).show();
                    if (typeUser.equals("PARENT")) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("DISPLAY_NAME", displayName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(LoginActivity.this, StudentMainActivity.class);
                        intent.putExtra("DISPLAY_NAME", displayName);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(LoginActivity.this, "Logged in successfully", Toast.LENGTH_LONG).show();
                    if (typeUser.equals("PARENT")) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("DISPLAY_NAME", displayName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(LoginActivity.this, StudentMainActivity.class);
                        intent.putExtra("DISPLAY_NAME", displayName);
                        startActivity(intent);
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
     * Asks the server whether this app version is accepted before any sign-in. A null email marks
     * the automatic path from onCreate, which opens the saved user's home screen; otherwise the
     * given credentials are passed to login.
     */
    private void checkVersion(final String email,final String password) {
        client = new AsyncHttpClient();
        client.setConnectTimeout(7000);
        final StringEntity entity;
        try {
            entity = new StringEntity("");
            client.get(LoginActivity.this, "http://mobile-api.example/ServiceDARS.svc/CheckVersionValid/1.1", entity, "application/json",new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (email == null) {
                        // Reads the user type and name saved by the last successful login, so this
                        // path works only after at least one sign-in has stored them.
                        Intent intent = new Intent(LoginActivity.this, PrefUtils.getFromPrefs(LoginActivity.this, "TYPE_USER", "").equals("PARENT") ? MainActivity.class : StudentMainActivity.class);
                        intent.putExtra("DISPLAY_NAME", PrefUtils.getFromPrefs(LoginActivity.this, "DISPLAY_NAME", ""));
                        startActivity(intent);
                        // Finishing here removes the sign-in screen, so Back from the home screen
                        // does not return to it.
                        finish();
                    } else {
                        login(email,password);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure with no JSON body, such as a timeout or plain-text reply, goes on
                    // to login with the same arguments; only a JSON error body is read as a
                    // rejected version.
                    if (errorResponse == null){
                        login(email,password);
                    }else {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // Opens the app's store listing by package name; if no installed app
                            // handles the market scheme, the web listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text replies are passed on with no JSON body, so they continue to login
                    // rather than to the store.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // client stays null if no request was started, as when the form was never submitted;
        // cancelling with true interrupts requests already running so their callbacks do not touch
        // a destroyed activity.
        if(client != null){
            client.cancelAllRequests(true);
        }
    }


}
