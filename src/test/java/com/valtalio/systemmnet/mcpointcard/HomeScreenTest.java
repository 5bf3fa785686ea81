/*
 * Robolectric tests that log in through the real screens and then drive the home screen against
 * the test server. They cover the QR code and its renewal, point balances, phone verification by
 * SMS code, the user info links and logging out. They also check how the screens recover from an
 * unknown token, a stopped server and HTTP 500 replies. Each test starts from AppFlow.login, so
 * the stored token is the one the fresh server just issued. The helpers at the end confirm
 * dialogs, decode the QR image and check the phone button's verified state.
 */
package com.valtalio.systemmnet.mcpointcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen: the code, points, phone verification, user info, log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppFlow {

    @Test
    public void homeShowsCodeAndRenewsItOnRefreshAndAtExpiry() throws Exception {
        // Restarting with a lifetime of 8 keeps the test short: Refresh is enabled only late in
        // that time, and expiry then renews the code without a tap.
        restartServer(8);
        HomeActivity home = login(MEMBER, PASSWORD);
        String first = MainApplication.appcardnumber;
        // The QR image must encode exactly MainApplication.appcardnumber, while the screen shows
        // this member's fixed 16-digit number.
        assertEquals(first, qrCode(home));
        assertEquals("5100000000000017", text(home, R.id.cardNumber));

        Button refresh = (Button) home.findViewById(R.id.btnRefresh);
        assertFalse(refresh.isEnabled());
        waitFor(refresh::isEnabled);
        // With a lifetime of 8, the button comes on only when at most 4 s remain, so the display
        // reads 00:00 to 00:04.
        assertTrue(text(home, R.id.txtLimit).matches("00:0[0-4]"));
        refresh.performClick();
        // Refresh asks for confirmation first. A changed number proves that a new code was
        // fetched, and the image must follow it.
        confirm();
        waitFor(() -> !first.equals(MainApplication.appcardnumber));
        String second = MainApplication.appcardnumber;
        assertEquals(second, qrCode(home));

        // There is no tap here: the code must be replaced on its own once it expires, and the
        // image redrawn.
        waitFor(() -> !second.equals(MainApplication.appcardnumber));
        assertEquals(MainApplication.appcardnumber, qrCode(home));
    }

    @Test
    public void checkPointsShowsBalancesAndCloseHidesThem() {
        HomeActivity home = login(MEMBER, PASSWORD);
        View points = home.findViewById(R.id.pointInfoLinearLayout);
        home.findViewById(R.id.btnCheckPoint).performClick();
        // The panel appears only after the balance reply arrives, so the test waits for it to be
        // visible before reading the three values.
        waitFor(() -> points.getVisibility() == View.VISIBLE);
        assertEquals("1200", text(home, R.id.tvCommonpoint));
        assertEquals("350", text(home, R.id.tvGrouppoint));
        assertEquals("75", text(home, R.id.tvShoppoint));
        home.findViewById(R.id.buttonClose).performClick();
        // Closing needs no reply, so visibility is checked at once, without waiting.
        assertEquals(View.GONE, points.getVisibility());
    }

    @Test
    public void phoneVerificationGreysOutHomeButtonForGood() {
        HomeActivity home = login(MEMBER, PASSWORD);
        // The started intent is kept because the verification result must later be delivered
        // against it.
        Intent toTelnumber = openPhoneVerification(home);
        TelnumberActivity telnumber = next(home, TelnumberActivity.class);
        type(telnumber, R.id.editTextPhone, "09012345678");
        telnumber.findViewById(R.id.buttonSendCode).performClick();
        VerifycodeActivity verify = next(telnumber, VerifycodeActivity.class);
        // The code is read from the server's printed output, the only place where the test can see
        // what was "sent".
        type(verify, R.id.editTextNumber, lastSmsCode());
        verify.findViewById(R.id.buttonVerifycode).performClick();
        waitFor(verify::isFinishing);

        // The verify screen's result is handed to home by hand, because these separately built
        // activities do not pass results to each other here.
        shadowOf(home).receiveResult(toTelnumber, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertVerified(home);
        // A new launch from the splash screen must go straight home with the button still greyed,
        // so the verified state outlasts this screen.
        assertVerified(next(open(SplashActivity.class, null), HomeActivity.class));
    }

    @Test
    public void phoneVerificationRefusesShortNumberShortAndWrongCodeAndResends() {
        HomeActivity home = login(MEMBER, PASSWORD);
        openPhoneVerification(home);
        TelnumberActivity telnumber = next(home, TelnumberActivity.class);
        // A ten-digit number is refused before anything is sent, and the empty SMS log confirms
        // this.
        type(telnumber, R.id.editTextPhone, "0901234567");
        telnumber.findViewById(R.id.buttonSendCode).performClick();
        waitForToast("正しく電話番号を入力してください");
        assertNull(lastSmsCode());
        type(telnumber, R.id.editTextPhone, "09012345678");
        telnumber.findViewById(R.id.buttonSendCode).performClick();
        VerifycodeActivity verify = next(telnumber, VerifycodeActivity.class);

        // Four digits fail the length check first; a six-digit code that differs from the sent one
        // is then refused as wrong.
        type(verify, R.id.editTextNumber, "1234");
        verify.findViewById(R.id.buttonVerifycode).performClick();
        waitForToast("正しく認証コードを入力してください");
        String sent = lastSmsCode();
        // Picks a six-digit code that surely differs from the sent one: 000000, or 111111 if
        // 000000 was sent.
        type(verify, R.id.editTextNumber, sent.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.buttonVerifycode).performClick();
        waitForToast("認証コードが正しくありません。");

        // Resend waits out a 60 s countdown; its tap runs the same handler earlier.
        assertFalse(verify.findViewById(R.id.buttonResend).isEnabled());
        // Prefixing "0" lets an empty countdown text parse as 0; a value under 60 shows that the
        // countdown has started.
        waitFor(() -> Integer.parseInt("0" + text(verify, R.id.textViewSeconds)) < 60);
        verify.findViewById(R.id.buttonResend).performClick();
        waitForToast("認証コードを再送しました。");
        // After a resend, the earlier code must no longer be accepted.
        type(verify, R.id.editTextNumber, sent);
        verify.findViewById(R.id.buttonVerifycode).performClick();
        waitForToast("認証コードが正しくありません。");

        verify.findViewById(R.id.buttonCancelVerify).performClick();
        // isFinishing is checked right away, so Cancel must finish the screen without waiting on
        // anything.
        assertTrue(verify.isFinishing());
    }

    @Test
    public void userInfoOpensItsPagesAndReturns() {
        HomeActivity home = login(MEMBER, PASSWORD);
        home.findViewById(R.id.btnUserinfo).performClick();
        UserinfoActivity userinfo = next(home, UserinfoActivity.class);
        // Each link must open an ACTION_VIEW intent. The intent is taken, not peeked, so the next
        // button's intent is read fresh.
        assertOpens(userinfo, R.id.btnPointhistoryLink, "https://rewards.example/mypage/pointhistory");
        assertOpens(userinfo, R.id.btnMallLink, "https://rewards.example/malls");
        assertOpens(userinfo, R.id.btnPhoneLink, "https://rewards.example/mypage/editphonecode");
        userinfo.findViewById(R.id.btnReturn).performClick();
        assertTrue(userinfo.isFinishing());
    }

    @Test
    public void logOutClearsTokenAndKeepsEmail() {
        HomeActivity home = login(MEMBER, PASSWORD);
        // Log out also asks for confirmation. Afterwards the email field is prefilled, and the
        // stored token is an empty string rather than removed.
        home.findViewById(R.id.btnLogout).performClick();
        confirm();
        MainActivity main = next(home, MainActivity.class);
        assertEquals(MEMBER, text(main, R.id.editTextLoginEmail));
        assertEquals("", main.getSharedPreferences("LoginToken", Context.MODE_PRIVATE).getString("access_token", null));
        // start() then shows that a new launch lands on the login screen, not home.
        start();
    }

    @Test
    public void homeScreensGoOnAfterServerErrorsAndFailures() throws Exception {
        HomeActivity home = login(MEMBER, PASSWORD);
        // A restarted server no longer knows the stored token, so the next refresh must show the
        // expiry dialog, which the test accepts.
        restartServer(120);
        refreshAndGoOn(home, () -> {
            waitForDialog("ログインの有効期限が切れました。再度ログインしてください。");
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // With the server gone, the same refresh must end in the connection toast.
        server.stop();
        refreshAndGoOn(home, () -> waitForToast(CONNECTION_ERROR));

        // HTTP 500 with no body must be handled like no connection, both on refresh and on the
        // points button.
        serverAnswersErrors();
        refreshAndGoOn(home, () -> waitForToast(CONNECTION_ERROR));
        // Toasts are reset before each step, so a toast left over from the step before cannot
        // satisfy the wait.
        ShadowToast.reset();
        home.findViewById(R.id.btnCheckPoint).performClick();
        waitForToast(CONNECTION_ERROR);

        // The phone screens are opened directly, without going through home, to check their own
        // error paths: the toast and the hidden progress bar.
        TelnumberActivity telnumber = open(TelnumberActivity.class, null);
        ShadowToast.reset();
        type(telnumber, R.id.editTextPhone, "09012345678");
        telnumber.findViewById(R.id.buttonSendCode).performClick();
        waitForToast(CONNECTION_ERROR);
        assertEquals(View.GONE, telnumber.findViewById(R.id.progressBarSend).getVisibility());
        VerifycodeActivity verify = open(VerifycodeActivity.class, new Intent().putExtra("phone", "09012345678"));
        ShadowToast.reset();
        type(verify, R.id.editTextNumber, "123456");
        verify.findViewById(R.id.buttonVerifycode).performClick();
        waitForToast(CONNECTION_ERROR);
    }

    /** Confirms Refresh, lets `answer` see the outcome, then waits for the countdown to go on. */
    private static void refreshAndGoOn(HomeActivity home, Runnable answer) {
        Button refresh = (Button) home.findViewById(R.id.btnRefresh);
        waitFor(refresh::isEnabled);
        ShadowToast.reset();
        refresh.performClick();
        confirm();
        answer.run();
        // The test waits for both the enabled button and the hidden spinner, so the next refresh
        // starts from an idle countdown.
        waitFor(() -> refresh.isEnabled() && home.findViewById(R.id.progressQR).getVisibility() == View.GONE);
    }

    private static Intent openPhoneVerification(HomeActivity home) {
        home.findViewById(R.id.btnPhoneVerify).performClick();
        // The intent is peeked, not taken, so next() can still find and open it.
        return shadowOf(home).peekNextStartedActivity();
    }

    private static void assertVerified(HomeActivity home) {
        Button phoneVerify = (Button) home.findViewById(R.id.btnPhoneVerify);
        assertFalse(phoneVerify.isEnabled());
        assertEquals("電話認証済み", phoneVerify.getText().toString());
    }

    private static void assertOpens(UserinfoActivity userinfo, int button, String page) {
        userinfo.findViewById(button).performClick();
        Intent intent = shadowOf(userinfo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(page, intent.getDataString());
    }

    private static void confirm() {
        // Only the latest alert dialog is clicked, so confirm() must come right after the tap that
        // opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Decodes the QR code drawn on the home screen; its light modules are transparent. */
    private static String qrCode(HomeActivity home) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Transparent pixels have the value 0. Mapping them to opaque white gives the reader
            // its light modules, while dark pixels stay as drawn.
            pixels[i] = pixels[i] == 0 ? 0xFFFFFFFF : pixels[i];
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
