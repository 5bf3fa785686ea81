/*
 * Robolectric tests for the screens before home: the splash screen's choice between login and
 * home, login and its refusals, and sign-up across the email, password and registration screens.
 * Each test talks to a fresh test server from AppFlow, and some restart it or replace it with one
 * that answers HTTP 500 to reach the error paths. The helpers fill the form and choose spinner
 * items only after the server's lists have arrived.
 */
package com.valtalio.systemmnet.mcpointcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, sign up. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginSignupTest extends AppFlow {
    /**
     * Toast for a registration that is refused or cannot reach the server; both of the last two
     * tests expect it.
     */
    static final String REGISTRATION_FAILED = "ユーザー登録に失敗しました。";

    @Test
    public void startWithoutStoredLoginOpensLogin() {
        // The test passes if, with no token stored, the splash screen opens the login screen;
        // next() does the check.
        start();
    }

    @Test
    public void logInStoresTokenAndNextStartGoesHomeWhileServerKnowsIt() throws Exception {
        HomeActivity home = login(MEMBER, PASSWORD);
        assertEquals("5100000000000017", text(home, R.id.cardNumber));
        SharedPreferences pref = home.getSharedPreferences("LoginToken", Context.MODE_PRIVATE);
        // Login must leave a non-empty token and the typed email in the LoginToken preferences.
        assertFalse(pref.getString("access_token", "").isEmpty());
        assertEquals(MEMBER, pref.getString("email", ""));

        // While the server still knows the token, a new launch goes straight home.
        next(open(SplashActivity.class, null), HomeActivity.class);
        // A restarted server forgets the token, so a launch falls back to login, and HTTP 500
        // replies do the same.
        restartServer(120);
        next(open(SplashActivity.class, null), MainActivity.class);
        serverAnswersErrors();
        next(open(SplashActivity.class, null), MainActivity.class);
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordAndShowsServerErrors() {
        MainActivity main = start();
        // With both fields empty the toast is shown at once, so the test needs no wait.
        main.findViewById(R.id.buttonLogin).performClick();
        assertEquals("メールアドレスとパスワードを入力してください。", ShadowToast.getTextOfLatestToast());
        type(main, R.id.editTextLoginEmail, MEMBER);
        type(main, R.id.editTextLoginPassword, "wrong");
        main.findViewById(R.id.buttonLogin).performClick();
        waitForToast("メールアドレスまたはパスワードが正しくありません。");
        // No screen may be started after a refused password.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Status 1 shows the server's message as given; an unknown status such as -1 shows the
        // connection message.
        main.onRequestFinished(1, "サーバーのメッセージ");
        waitForToast("サーバーのメッセージ");
        main.onRequestFinished(-1, "");
        waitForToast(CONNECTION_ERROR);
    }

    @Test
    public void signUpCreatesUserThenLogsInAndStartsCard() {
        MainActivity main = start();
        main.findViewById(R.id.buttonSignup).performClick();
        EmailActivity email = next(main, EmailActivity.class);
        type(email, R.id.editTextTextEmailAddress, "new@example.com");
        email.findViewById(R.id.buttonNext).performClick();
        PasswordActivity password = next(email, PasswordActivity.class);
        type(password, R.id.editTextTextPassword, "secret99");
        password.findViewById(R.id.buttonPasswordNext).performClick();
        ReginfoActivity reginfo = next(password, ReginfoActivity.class);

        fillForm(reginfo);
        reginfo.findViewById(R.id.buttonCreateUser).performClick();

        // The registration screen hands the new email and password to MainActivity, which logs in
        // by itself while the test only waits.
        MainActivity loggingIn = next(reginfo, MainActivity.class);
        assertEquals("new@example.com", text(loggingIn, R.id.editTextLoginEmail));
        HomeActivity home = next(loggingIn, HomeActivity.class);
        // A new user's card is started during login, so a 16-character number and a start time
        // must both exist.
        assertEquals(16, text(home, R.id.cardNumber).length());
        assertFalse(MainApplication.appcardstarted_at.isEmpty());
    }

    @Test
    public void signUpStopsAtEachProblemWithItsMessage() {
        EmailActivity email = open(EmailActivity.class, null);
        // A malformed email is refused with a dialog; the member's email is then refused as
        // already registered.
        type(email, R.id.editTextTextEmailAddress, "not-an-email");
        email.findViewById(R.id.buttonNext).performClick();
        waitForDialog("メールアドレスの形式が正しくありません。");
        type(email, R.id.editTextTextEmailAddress, MEMBER);
        email.findViewById(R.id.buttonNext).performClick();
        waitForDialog("このメールアドレスは既に登録されています。");

        // PasswordActivity is opened directly with an email extra, as EmailActivity would open it.
        PasswordActivity password = open(PasswordActivity.class, new Intent().putExtra("email", "new@example.com"));
        password.findViewById(R.id.buttonPasswordNext).performClick();
        waitForToast("パスワードを入力してください。");

        // The form uses the member's already registered email. Each tap reports the first missing
        // field in the order shown, and once all fields are filled, the refused registration gives
        // the failure toast.
        ReginfoActivity reginfo = open(ReginfoActivity.class,
                new Intent().putExtra("email", MEMBER).putExtra("password", "secret99"));
        expectProblem(reginfo, "ニックネームを入力してください。");
        type(reginfo, R.id.editTextTextNickname, "新会員");
        expectProblem(reginfo, "出生年を選択してください。");
        select(reginfo, R.id.spinnerYear, "1990");
        expectProblem(reginfo, "性別を選択してください。");
        select(reginfo, R.id.spinnerSex, "男性");
        expectProblem(reginfo, "都道府県を選択してください。");
        select(reginfo, R.id.spinnerPref, "東京都");
        expectProblem(reginfo, "アリアを選択してください。");
        select(reginfo, R.id.spinnerArea, "新宿区");
        expectProblem(reginfo, "利用規約を同意してください。");
        reginfo.findViewById(R.id.checkBoxPolicy).performClick();
        expectProblem(reginfo, REGISTRATION_FAILED);
        // A failed registration must hide its progress bar again and start nothing.
        assertEquals(View.GONE, reginfo.findViewById(R.id.progressBarReg).getVisibility());
        assertNull(shadowOf(reginfo).peekNextStartedActivity());

        reginfo.findViewById(R.id.buttonPolicy).performClick();
        Intent policy = shadowOf(reginfo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://service.example/policy", policy.getDataString());
    }

    @Test
    public void signUpScreensReportFailuresAndErrorStatuses() throws Exception {
        Intent form = new Intent().putExtra("email", "new@example.com").putExtra("password", "secret99");
        ReginfoActivity reginfo = open(ReginfoActivity.class, form);
        // The form is filled while the server still answers, since its spinner lists come from the
        // server.
        fillForm(reginfo);

        // From here every call gets HTTP 500: the email check, the registration, the area list and
        // the lists a new form loads.
        serverAnswersErrors();
        EmailActivity email = open(EmailActivity.class, null);
        type(email, R.id.editTextTextEmailAddress, "new@example.com");
        email.findViewById(R.id.buttonNext).performClick();
        waitForToast(CONNECTION_ERROR);
        assertNull(shadowOf(email).peekNextStartedActivity());
        expectProblem(reginfo, REGISTRATION_FAILED);
        assertEquals(View.GONE, reginfo.findViewById(R.id.progressBarReg).getVisibility());
        ShadowToast.reset();
        // Switching the prefecture requests a new area list, and that request now fails.
        select(reginfo, R.id.spinnerPref, "東京都");
        waitForToast(CONNECTION_ERROR);
        ShadowToast.reset();
        // A new form fails while loading its lists as it opens.
        open(ReginfoActivity.class, form);
        waitForToast(CONNECTION_ERROR);
    }

    private static void fillForm(ReginfoActivity reginfo) {
        type(reginfo, R.id.editTextTextNickname, "新会員");
        select(reginfo, R.id.spinnerYear, "1990");
        select(reginfo, R.id.spinnerSex, "女性");
        select(reginfo, R.id.spinnerPref, "大阪府");
        select(reginfo, R.id.spinnerArea, "堺市");
        reginfo.findViewById(R.id.checkBoxPolicy).performClick();
    }

    private static void expectProblem(ReginfoActivity reginfo, String message) {
        reginfo.findViewById(R.id.buttonCreateUser).performClick();
        waitForToast(message);
    }

    /**
     * Waits until the spinner holds the item (the lists come from the server), then chooses it. The
     * prefecture's listener can run twice under Robolectric, and the second area list resets the
     * area spinner, so the item is chosen again until it has held for 300 ms.
     */
    private static void select(ReginfoActivity reginfo, int id, String item) {
        Spinner spinner = (Spinner) reginfo.findViewById(id);
        // A count above 1 is required, so a list holding only one item is not yet taken as loaded.
        waitFor(() -> spinner.getAdapter() != null && spinner.getCount() > 1);
        // A one-element array lets the lambda record when it last chose the item.
        long[] chosenAt = {0};
        waitFor(() -> {
            if (!item.equals(spinner.getSelectedItem())) {
                // Each reselection restarts the 300 ms hold.
                chosenAt[0] = System.currentTimeMillis();
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (item.equals(spinner.getItemAtPosition(i))) {
                        spinner.setSelection(i);
                        // Returning false keeps waiting, so the choice is checked again on the
                        // next pass.
                        return false;
                    }
                }
                // A loaded list without the item fails at once instead of waiting out the timeout.
                throw new AssertionError(item + " is not in the list");
            }
            return System.currentTimeMillis() - chosenAt[0] > 300;
        });
    }
}
