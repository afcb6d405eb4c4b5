/*
 * Runs the login screen. On start it sends an already logged-in user to HomeActivity. Otherwise it
 * shows the credential form, or a list of saved accounts when DBHelper holds any. A login from the
 * form or from a list row builds a query URL and hands it to LoginAsyncTask. That task fetches the
 * reply off the main thread through sendHTTPRequest and reads it with parseLoginResponse. On
 * success it may save the credentials, marks the user logged in through AppPreferences and opens
 * the home screen. usernameStr and passwordStr carry the credentials from the click to
 * onPostExecute, and allUsers is shared by UserAdapter, the row click handler and the height
 * calculation.
 */
package com.norbetec.erp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the click listener for all four buttons and for taps on account list rows, telling them
 * apart in onClick and onItemClick.
 */
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    EditText userName, password;
    TextView userNameErrorMessage, passwordErrorMessage, loginErrorMessage;
    Button loginButton, addAccount, removeAccount, done;
    CheckBox rememberLoginCB;
    LinearLayout loginInputLayout, chooseAnAccountLayout;

    private final String TAG = "MainActivity";
    private final String LOGIN_URL = "http://erp-login.example/a/loginMobApp?";
    private final String USER_ID_PARAMETER = "uid";
    private final String PASSWORD_PARAMETER = "pwd";

    AppPreferences appPreferences;
    DBHelper dbHelper;

    /**
     * Holds the Set-Cookie header of the last reply that came back with HTTP 200; getHeaderField
     * returns null when the header is absent.
     */
    String cookie = "";
    /**
     * Records which panel is showing, so onPostExecute can choose between the inline error text
     * and a toast.
     */
    boolean isChooseAnAccountVisible = false;

    ListView accountList;
    UserAdapter userAdapter;

    /**
     * Replaced by the UserAdapter constructor with the rows loaded from the database; list
     * positions index straight into it.
     */
    ArrayList<UserInfo> allUsers = new ArrayList<UserInfo>();
    /**
     * While true, rows show delete icons and row taps are ignored instead of starting a login.
     */
    boolean isDeleteUser = false;
    /**
     * Set before every login request and read back in onPostExecute when the account is saved.
     */
    String usernameStr, passwordStr;
    /**
     * Caps how many rows tall the account list may grow before it has to scroll.
     */
    int maxVisibleRows = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            //Get reference for various views in the layout
            userName = findViewById(R.id.userName);
            password = findViewById(R.id.password);
            loginInputLayout = findViewById(R.id.loginInputLayout);
            chooseAnAccountLayout = findViewById(R.id.chooseAnAccountLayout);

            userNameErrorMessage = findViewById(R.id.userNameErrorMessage);
            passwordErrorMessage = findViewById(R.id.passwordErrorMessage);
            loginErrorMessage = findViewById(R.id.loginErrorMessage);

            loginButton = findViewById(R.id.loginButton);
            addAccount = findViewById(R.id.addAccount);
            removeAccount = findViewById(R.id.removeAccount);
            done = findViewById(R.id.done);

            rememberLoginCB = findViewById(R.id.rememberLoginCB);

            accountList = findViewById(R.id.accountList);
            accountList.setOnItemClickListener(this);

            //Set click listener for the buttons
            loginButton.setTransformationMethod(null);
            loginButton.setOnClickListener(this);

            addAccount.setTransformationMethod(null);
            addAccount.setOnClickListener(this);

            removeAccount.setTransformationMethod(null);
            removeAccount.setOnClickListener(this);

            done.setTransformationMethod(null);
            done.setOnClickListener(this);

            //Store the user name and password in a DB, shared preferences for persistence
            appPreferences = new AppPreferences(this);
            dbHelper = new DBHelper(this);

            // finish() inside startHomeScreen only schedules closing, so the rest of onCreate,
            // including the touch listener setup, still runs.
            if (appPreferences.isUserLoggedIn()) {//Check if user if logged in or not
                //If user logged in, send the user to HomeActivity
                startHomeScreen();
            } else {
                int usersCount = dbHelper.getTotalUsersCount();

                //Check how many users are present in the DB. If there is at least one, request user for choosing an account, else request user for
                //login
                if (usersCount > 0) {
                    loginInputLayout.setVisibility(View.GONE);
                    chooseAnAccountLayout.setVisibility(View.VISIBLE);
                    isChooseAnAccountVisible = true;

                    // The adapter constructor fills allUsers from the database, so it must run
                    // before calculateAndSetListViewHeight, which sizes the list from
                    // allUsers.size().
                    userAdapter = new UserAdapter(this);
                    accountList.setAdapter(userAdapter);
                    calculateAndSetListViewHeight();
                } else {
                    isChooseAnAccountVisible = false;
                    loginInputLayout.setVisibility(View.VISIBLE);
                    chooseAnAccountLayout.setVisibility(View.GONE);
                }
            }

            accountList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // On ACTION_DOWN the list asks its ancestors not to intercept the
                            // gesture, so a scrolling parent does not take the touch. On ACTION_UP
                            // it gives that control back.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Returning true consumes the event, so the list's own onTouchEvent has to be
                    // called here. Without it the list would neither scroll nor report row clicks.
                    v.onTouchEvent(event);
                    return true;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onCreate(): " + e, e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int viewID = view.getId();

            if (viewID == R.id.loginButton) {
                // Connectivity is checked first; when offline only the network message appears and
                // the fields are not validated.
                if (isNetworkAvailable(this)) {
                    boolean processLogin = true;
                    usernameStr = userName.getText().toString();
                    passwordStr = password.getText().toString();

                    //Check whether username or password is empty or not. If so, display the error message
                    if (usernameStr.equals("")) {
                        processLogin = false;
                        userNameErrorMessage.setVisibility(View.VISIBLE);
                        userNameErrorMessage.setText(R.string.empty_username_message);
                    } else
                        userNameErrorMessage.setVisibility(View.GONE);

                    if (passwordStr.equals("")) {
                        processLogin = false;
                        passwordErrorMessage.setVisibility(View.VISIBLE);
                        passwordErrorMessage.setText(R.string.empty_password_message);
                    } else
                        passwordErrorMessage.setVisibility(View.GONE);

                    //If either username or password is empty, do not send a request to login
                    if (processLogin) {
                        loginErrorMessage.setVisibility(View.GONE);
                        passwordErrorMessage.setVisibility(View.GONE);
                        userNameErrorMessage.setVisibility(View.GONE);
                        // Values are URL-encoded so characters such as & or = in a password do not
                        // split the query; for example "a&b" is sent as "a%26b".
                        new LoginAsyncTask().execute(LOGIN_URL + USER_ID_PARAMETER + "=" + encodeParameter(usernameStr) + "&" + PASSWORD_PARAMETER + "=" + encodeParameter(passwordStr));
                    }
                } else {
                    //Display error message related to Internet connectivity
                    loginErrorMessage.setVisibility(View.VISIBLE);
                    loginErrorMessage.setText(R.string.network_error_message);
                }
            } else if (viewID == R.id.addAccount) {
                //If user wants to add a new account from choose an account screen
                loginInputLayout.setVisibility(View.VISIBLE);
                chooseAnAccountLayout.setVisibility(View.GONE);
                isChooseAnAccountVisible = false;
            } else if (viewID == R.id.removeAccount) {
                //If user wants to remove an account from the choose an account screen
                isDeleteUser = true;
                userAdapter.notifyDataSetChanged();
                done.setVisibility(View.VISIBLE);
                addAccount.setVisibility(View.GONE);
                removeAccount.setVisibility(View.GONE);
            } else if (viewID == R.id.done) {
                //If user clicks on done button after deleting an account
                isDeleteUser = false;
                userAdapter.notifyDataSetChanged();
                done.setVisibility(View.GONE);
                addAccount.setVisibility(View.VISIBLE);
                removeAccount.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick(): " + e, e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // A row tap logs in with the stored credentials. Whether they are saved again depends
            // on the current state of rememberLoginCB in onPostExecute.
            if (!isDeleteUser) {
                UserInfo userInfo = allUsers.get(position);
                usernameStr = userInfo.userName;
                passwordStr = userInfo.password;
                new LoginAsyncTask().execute(LOGIN_URL + USER_ID_PARAMETER + "=" + encodeParameter(userInfo.userName) + "&" + PASSWORD_PARAMETER + "=" + encodeParameter(userInfo.password));
            }

        } catch (Exception e) {
            Log.e(TAG, "onItemClick(): " + e, e);
        }
    }

    /**
     * URL-encodes a query parameter value; null is passed through unchanged
     */
    private String encodeParameter(String value) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into "+" and other reserved characters into %XX escapes of their
        // UTF-8 bytes.
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Checks whether Internet is connected or not
     *
     * @return True or False
     */
    protected boolean isNetworkAvailable(Context ctx) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // A null NetworkInfo means there is no active network; that case and any exception
            // both return false.
            if (netInfo != null)
                result = netInfo.isConnected();

        } catch (Exception e) {
            Log.e(TAG, "isNetworkAvailable(): " + e.toString(), e);
        }

        return result;
    }

    /**
     * Send a HTTP request with the URL provided as a parameter
     *
     * @param urlStr String URL to send the network request
     * @return String The response of the URL
     */
    protected String sendHTTPRequest(String urlStr) {
        // Stays empty for any status other than 200 or on any exception. parseLoginResponse turns
        // an empty reply into a UserInfo with no status, which is shown as a login error.
        String response = "";
        try {
            URL url = new URL(urlStr);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            InputStream responseStream = null;

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The session header is stored only for a 200 reply, before the body is read.
                cookie = httpConn.getHeaderField("Set-Cookie");
                appPreferences.saveSessionID(cookie);
                responseStream = httpConn.getInputStream();
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                byte[] data = new byte[1024];

                // Reads in 1 KB chunks until read returns -1. For example, a 2500-byte body
                // arrives as 1024, 1024 and 452 bytes, then -1 ends the loop.
                while (true) {
                    int length = responseStream.read(data, 0, data.length);

                    if (length == -1)
                        break;

                    responseBytes.write(data, 0, length);
                }

                responseStream.close();
                // The bytes are decoded only after all of them are gathered, so a multi-byte UTF-8
                // character split across two chunks still decodes correctly.
                response = responseBytes.toString("UTF-8");
            }

            httpConn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "sendHTTPRequest(): " + e.toString(), e);
        }

        return response;
    }

    /**
     * Show the progress dialog with the text passed in parameter
     *
     * @return ProgressDialog UI element to be displayed in the screen
     */
    protected ProgressDialog showProgressDialog(Context ctx, String title, String message) {
        // Returns null if the dialog cannot be created or shown; onPostExecute checks for null
        // before dismissing.
        ProgressDialog ringProgressDialog = null;

        try {
            ringProgressDialog = new ProgressDialog(ctx);

            // onPreExecute passes an empty title, so only the message is set in that case.
            if (!TextUtils.isEmpty(title))
                ringProgressDialog.setTitle(title);

            if (!TextUtils.isEmpty(message))
                ringProgressDialog.setMessage(message);

            ringProgressDialog.setIndeterminate(true);
            ringProgressDialog.show();
            // Being cancelable lets the back key close the dialog, but that does not stop the
            // running task.
            ringProgressDialog.setCancelable(true);
        } catch (Exception e) {
            Log.e(TAG, "showProgressDialog(): " + e.toString(), e);
        }

        return ringProgressDialog;
    }

    /**
     * Parse the JSON response and return the UserInfo object
     * @param jsonResponse HTTP Response in JSON with "uid" and "status" fields
     * @return UserInfo Object
     */
    private UserInfo parseLoginResponse(String jsonResponse) {
        UserInfo userInfo = new UserInfo(); //An empty or unreadable response has no status: a login error

        try {
            // The JSONObject constructor throws on an empty or malformed reply, which leaves both
            // fields null. optString gives an empty string for a missing key, so a reply without
            // "status" also counts as an error.
            JSONObject jsonObject = new JSONObject(jsonResponse);

            if (jsonObject != null) {
                userInfo.userName = jsonObject.optString(UserInfo.USER_NAME_TAG);
                userInfo.loginStatus = jsonObject.optString(UserInfo.STATUS_TAG);
            }

        } catch (Exception e) {
            Log.e(TAG, "parseLoginResponse(): " + e.toString(), e);
        }

        return userInfo;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it. The
     * single argument is the complete login URL.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog loadingDialog;

        @Override
        protected String doInBackground(String... strings) {
            String response = "";

            try {
                response = sendHTTPRequest(strings[0]);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground(): " + e.toString(), e);
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = showProgressDialog(MainActivity.this, "", MainActivity.this.getText(R.string.please_wait_label).toString());
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                UserInfo userInfo = parseLoginResponse(s);
                Log.d(TAG, "Response: " + s);

                if (userInfo != null) {
                    boolean showLoginError = false;

                    // Only an empty status or LOGIN_ERROR shows an error and only LOGIN_SUCCESS
                    // logs in. Any other status leaves the screen as it is.
                    if (TextUtils.isEmpty(userInfo.loginStatus) || userInfo.loginStatus.equals(UserInfo.LOGIN_ERROR))
                        showLoginError = true;
                    else if (userInfo.loginStatus.equals(UserInfo.LOGIN_SUCCESS)) {
                        boolean isRememberLogin = rememberLoginCB.isChecked();

                        if (isRememberLogin) {
                            // The uid from the reply is overwritten with the credentials that were
                            // actually sent, so the database keeps exactly what was typed or
                            // chosen.
                            userInfo.userName = usernameStr;
                            userInfo.password = passwordStr;

                            dbHelper.saveUser(userInfo); //Store the user info in DB
                        }

                        // The logged-in flag is set before leaving, so the next onCreate goes
                        // straight to the home screen.
                        appPreferences.loginUser();
                        startHomeScreen();
                    }

                    if (showLoginError) {
                        // The inline message is used when the form panel is showing, and a toast
                        // when the account list is showing instead.
                        if (!isChooseAnAccountVisible) {
                            loginErrorMessage.setVisibility(View.VISIBLE);
                            loginErrorMessage.setText(R.string.login_error_message);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.login_error_message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute(): " + e.toString(), e);
            }
        }
    }

    private void startHomeScreen() {
        try {
            // finish() takes this activity off the back stack, so pressing back on the home screen
            // does not return to login.
            Intent homeScreenIntent = new Intent(this, HomeActivity.class);
            startActivity(homeScreenIntent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "startHomeScreen(): " + e.toString(), e);
        }
    }

    private void calculateAndSetListViewHeight() {
        try {
            Resources resource = getResources();
            int listViewItemHeight = resource.getDimensionPixelSize(R.dimen.user_item_min_height);
            int listViewDividerHeight = resource.getDimensionPixelSize(R.dimen.list_divider_height);

            // For example, with a 48 px item and a 1 px divider a row is 49 px. Ten rows cap the
            // list at 490 px, so 3 users give 147 px and 15 users give 490 px with scrolling.
            int rowHeight = listViewItemHeight + listViewDividerHeight;

            int listViewHeight = maxVisibleRows * rowHeight;
            int totalRowHeight = allUsers.size() * rowHeight;

            if (totalRowHeight < listViewHeight)
                listViewHeight = totalRowHeight;

            // The height is written straight into the existing layout params. With zero users it
            // becomes 0.
            accountList.getLayoutParams().height = listViewHeight;
        } catch (Exception e) {
            Log.e(TAG, "calculateAndSetListViewHeight(): " + e.toString(), e);
        }
    }

    /**
     * getItem and getItemId return null and 0, so position is the only key and every caller
     * indexes allUsers directly.
     */
    class UserAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;


        UserAdapter(Context ctx) {
            layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            allUsers = dbHelper.getAllUsers();
        }

        @Override
        public int getCount() {
            return allUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View listItem, ViewGroup viewGroup) {
            try {
                ViewHolder viewHolder;

                // Recycled row views keep their ViewHolder in the tag, so findViewById runs only
                // when a row is first inflated.
                if (listItem == null) {
                    listItem = layoutInflater.inflate(R.layout.user_adapter_view, viewGroup, false);
                    viewHolder = new ViewHolder();

                    viewHolder.userName = listItem.findViewById(R.id.userName);
                    viewHolder.delete = listItem.findViewById(R.id.delete);
                    viewHolder.rightArrow = listItem.findViewById(R.id.rightArrow);

                    listItem.setTag(viewHolder);
                } else
                    viewHolder = (ViewHolder) listItem.getTag();

                UserInfo userInfo = allUsers.get(position);
                viewHolder.userName.setText(userInfo.userName);

                if (isDeleteUser) {
                    viewHolder.delete.setVisibility(View.VISIBLE);
                    // The position is stored on the icon and read back when it is clicked, because
                    // recycled views are rebound to other positions; the listener is replaced on
                    // every bind.
                    viewHolder.delete.setTag(position);

                    viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                int pos = (Integer) view.getTag();
                                // The row is removed from memory only when the database reports at
                                // least one deleted row, which keeps the list and the database in
                                // step.
                                int deleteCount = dbHelper.deleteUser(allUsers.get(pos));

                                if (deleteCount > 0) {
                                    // pos is an int, so this calls ArrayList.remove by index
                                    // rather than by object.
                                    allUsers.remove(pos);
                                    userAdapter.notifyDataSetChanged();
                                    calculateAndSetListViewHeight();
                                    // Once the last account is removed, updateLayout switches back
                                    // to the login form.
                                    updateLayout();
                                } else
                                    Toast.makeText(MainActivity.this, R.string.delete_user_error, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.e(TAG, "getView(): onClick(): " + e.toString(), e);
                            }
                        }
                    });

                    viewHolder.rightArrow.setVisibility(View.GONE);
                } else {
                    viewHolder.delete.setVisibility(View.GONE);
                    viewHolder.rightArrow.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                Log.e(TAG, "getView(): " + e.toString(), e);
            }

            return listItem;
        }

        private class ViewHolder {
            TextView userName;
            ImageView delete, rightArrow;
        }
    }

    private void updateLayout() {
        try {
            int usersCount = allUsers.size();

            // Only the empty case changes panels; with accounts left, the list stays in delete
            // mode.
            if (usersCount == 0) {
                loginInputLayout.setVisibility(View.VISIBLE);
                chooseAnAccountLayout.setVisibility(View.GONE);
                isChooseAnAccountVisible = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateLayout(): " + e.toString(), e);
        }
    }
}
