/*
 * Runs MainActivity end to end under Robolectric, starting it from the package's launch intent and
 * logging in over real HTTP. A login server runs in a child JVM for the whole class, and the JVM's
 * HTTP proxy properties route the app's requests to it. The only pair it accepts is ann:s3cret.
 * Tests seed accounts through DBHelper before start. A login is awaited by idling the main looper
 * while the latest dialog shows.
 */
package com.norbetec.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as the launcher starts it, logging in against stubs/LoginServer.java, which knows ann:s3cret. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Process loginServer;

    @BeforeClass
    public static void startLoginServer() throws IOException {
        // Runs the server source file with the current JDK's java. Port "0" lets it bind any free
        // port, and the last argument is the one accepted user:password pair. Its stderr is
        // inherited, so server errors appear in the test output.
        loginServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LoginServer.java", "0", "ann:s3cret")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints "listening on PORT", which it does only after binding, so
        // no request can race its startup.
        String line = new BufferedReader(new InputStreamReader(loginServer.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Stripping the prefix leaves the bare port, e.g. "listening on 51234" gives "51234". With
        // http.proxyHost set, Java's plain-http requests go to that port whatever host they name.
        System.setProperty("http.proxyPort", line.replace("listening on ", ""));
    }

    @AfterClass
    public static void stopLoginServer() {
        loginServer.destroy();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static MainActivity start() {
        // Fails early if the launcher entry isn't MainActivity. setup() then creates, starts and
        // resumes the activity with that intent.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage("com.norbetec.erp");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Writes an account straight to the database, so start() opens on the account chooser instead
     * of the login form.
     */
    private static void saveAccount(String name, String password) {
        UserInfo userInfo = new UserInfo();
        userInfo.userName = name;
        userInfo.password = password;
        new DBHelper(context()).saveUser(userInfo);
    }

    /** Waits for the login request, then runs its result on the main thread. */
    private static void awaitLogin() throws InterruptedException {
        // Allows at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper
        // so the request's result can run. The loop ends once the dialog no longer shows.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void logIn(MainActivity activity, String name, String password) throws InterruptedException {
        activity.userName.setText(name);
        activity.password.setText(password);
        activity.loginButton.performClick();
        awaitLogin();
    }

    private static String startedActivity(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Gives the expected height of one row: its minimum height plus one divider. The tests expect
     * the list to be exactly rows × this, e.g. 3 accounts give 3 × rowHeight.
     */
    private static int rowHeight(MainActivity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.user_item_min_height)
                + activity.getResources().getDimensionPixelSize(R.dimen.list_divider_height);
    }

    @Test
    public void startWithNoSavedAccountShowsTheLoginForm() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.loginInputLayout.getVisibility());
        assertEquals(View.GONE, activity.chooseAnAccountLayout.getVisibility());
    }

    /**
     * The logged-in flag alone sends MainActivity on to HomeActivity and finishes it.
     */
    @Test
    public void startWhileLoggedInGoesToHome() {
        new AppPreferences(context()).loginUser();
        MainActivity activity = start();
        assertEquals(HomeActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUserNameAndPasswordShowTheirMessagesAndSendNothing() {
        MainActivity activity = start();
        activity.loginButton.performClick();
        assertEquals(View.VISIBLE, activity.userNameErrorMessage.getVisibility());
        assertEquals(context().getString(R.string.empty_username_message), activity.userNameErrorMessage.getText().toString());
        assertEquals(context().getString(R.string.empty_password_message), activity.passwordErrorMessage.getText().toString());
        // No dialog means validation stopped the click and no login request was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkShowsTheNetworkMessage() {
        MainActivity activity = start();
        // A null active network makes the device look offline, so the network message shows and no
        // dialog opens.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.userName.setText("ann");
        activity.password.setText("s3cret");
        activity.loginButton.performClick();
        assertEquals(context().getString(R.string.network_error_message), activity.loginErrorMessage.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginWithRememberOpensHomeKeepsTheSessionAndSavesTheAccount() throws InterruptedException {
        MainActivity activity = start();
        activity.rememberLoginCB.setChecked(true);
        logIn(activity, "ann", "s3cret");
        assertEquals(HomeActivity.class.getName(), startedActivity(activity));
        AppPreferences appPreferences = new AppPreferences(context());
        assertTrue(appPreferences.isUserLoggedIn());
        assertTrue(appPreferences.getSessionID().startsWith("JSESSIONID="));
        UserInfo saved = new DBHelper(context()).getAllUsers().get(0);
        assertEquals("ann", saved.userName);
        assertEquals("s3cret", saved.password);
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndSavesNothing() throws InterruptedException {
        MainActivity activity = start();
        activity.rememberLoginCB.setChecked(true);
        logIn(activity, "ann", "wrong");
        assertEquals(View.VISIBLE, activity.loginErrorMessage.getVisibility());
        assertEquals(context().getString(R.string.login_error_message), activity.loginErrorMessage.getText().toString());
        assertNull(startedActivity(activity));
        assertFalse(new AppPreferences(context()).isUserLoggedIn());
        // A rejected login saves nothing, even with remember checked.
        assertEquals(0, new DBHelper(context()).getTotalUsersCount());
    }

    @Test
    public void savedAccountsAreListedAndATapLogsInWithTheStoredPassword() throws InterruptedException {
        // Saves the same name twice with different passwords. Both are listed, row 0 with "s3cret"
        // and row 1 with "old", so the tapped row, not the name, picks the stored password.
        saveAccount("ann", "s3cret");
        saveAccount("ann", "old");
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.chooseAnAccountLayout.getVisibility());
        assertEquals(View.GONE, activity.loginInputLayout.getVisibility());
        assertEquals("ann", ((TextView) activity.accountList.getChildAt(1).findViewById(R.id.userName)).getText().toString());

        activity.accountList.performItemClick(activity.accountList.getChildAt(1), 1, 0);
        awaitLogin();
        // A rejected saved-account login reports through a toast, not the form's error text.
        assertEquals(context().getString(R.string.login_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity(activity));

        activity.accountList.performItemClick(activity.accountList.getChildAt(0), 0, 0);
        awaitLogin();
        assertEquals(HomeActivity.class.getName(), startedActivity(activity));
        assertTrue(new AppPreferences(context()).isUserLoggedIn());
    }

    @Test
    public void addAccountShowsTheLoginForm() {
        saveAccount("ann", "s3cret");
        MainActivity activity = start();
        activity.addAccount.performClick();
        assertEquals(View.VISIBLE, activity.loginInputLayout.getVisibility());
        assertEquals(View.GONE, activity.chooseAnAccountLayout.getVisibility());
    }

    @Test
    public void removeDeletesAnAccountFromTheDatabaseAndTheListThatShrinksByARow() {
        saveAccount("ann", "s3cret");
        saveAccount("bob", "b");
        saveAccount("cy", "c");
        MainActivity activity = start();
        assertEquals(3 * rowHeight(activity), activity.accountList.getHeight());

        // Remove mode shows the done button and each row's delete control. Idling the looper lets
        // pending UI work run before the checks.
        activity.removeAccount.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.done.getVisibility());
        assertEquals(View.VISIBLE, activity.accountList.getChildAt(0).findViewById(R.id.delete).getVisibility());

        // Deleting row 0 ("ann") removes it from the database and the list. "bob" moves to row 0,
        // and the list shrinks to 2 × rowHeight.
        activity.accountList.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, new DBHelper(context()).getTotalUsersCount());
        assertEquals("bob", ((TextView) activity.accountList.getChildAt(0).findViewById(R.id.userName)).getText().toString());
        assertEquals(2 * rowHeight(activity), activity.accountList.getHeight());

        activity.done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.done.getVisibility());
        assertEquals(View.GONE, activity.accountList.getChildAt(0).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void deletingTheLastAccountShowsTheLoginForm() {
        saveAccount("ann", "s3cret");
        MainActivity activity = start();
        activity.removeAccount.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the only account empties the database, and the screen falls back to the login
        // form without any idling.
        activity.accountList.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(0, new DBHelper(context()).getTotalUsersCount());
        assertEquals(View.VISIBLE, activity.loginInputLayout.getVisibility());
        assertEquals(View.GONE, activity.chooseAnAccountLayout.getVisibility());
    }
}
