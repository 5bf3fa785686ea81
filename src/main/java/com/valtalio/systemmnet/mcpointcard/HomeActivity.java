/*
 * Shows the user's app card number as a QR code and counts down the seconds until the card's
 * expire time. When the count reaches zero, or the user confirms Refresh, it fetches a new card
 * from the server. The timer thread and the UI thread share time_cnt, time_cnt_org and isUpdating:
 * upDateQR sets isUpdating, and createQrImage or the fetch's error paths clear it. Card data lives
 * in MainApplication's static fields, which getUserInfo overwrites before the QR is redrawn. The
 * screen also shows point balances, opens phone verification and user info, and logs out.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class HomeActivity extends BaseActivity implements View.OnClickListener{

    private Button btnRefresh, btnCheckPoint, btnPhoneVerify, btnInfoClose;
    private LinearLayout pointInfoLinearLayout;
    TextView txtLimit;
    TextView tvCommonpoint, tvGrouppoint, tvShoppoint;
    /**
     * Created by starttimer on each resume and cancelled by stoptimer, so it exists whenever the
     * screen has been resumed.
     */
    Timer timer1;
    /**
     * time_cnt is the seconds left on the shown code, and time_cnt_org is its value at the last
     * reset. Their difference is the seconds elapsed, which decides when Refresh is enabled.
     */
    private volatile long time_cnt, time_cnt_org;
    /**
     * True while a new card is being fetched; timer ticks do nothing while it is set.
     */
    volatile boolean isUpdating = false;
    /**
     * Shown during a card fetch. The success runnable, the error dialog's Ok or onFailure hides
     * it.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        btnCheckPoint = (Button) findViewById(R.id.btnCheckPoint);
        btnCheckPoint.setOnClickListener(this);

        btnPhoneVerify = (Button) findViewById(R.id.btnPhoneVerify);
        btnPhoneVerify.setOnClickListener(this);

        btnInfoClose = (Button) findViewById(R.id.buttonClose);
        btnInfoClose.setOnClickListener(this);

        findViewById(R.id.btnUserinfo).setOnClickListener(this);

        pointInfoLinearLayout = (LinearLayout)findViewById(R.id.pointInfoLinearLayout);
        pointInfoLinearLayout.setVisibility(View.GONE);

        txtLimit = (TextView)findViewById(R.id.txtLimit);

        tvCommonpoint = (TextView)findViewById(R.id.tvCommonpoint);
        tvGrouppoint = (TextView)findViewById(R.id.tvGrouppoint);
        tvShoppoint = (TextView)findViewById(R.id.tvShoppoint);

        // An empty or missing card number is replaced by placeholder text so that a QR image is
        // still drawn.
        String appcardnumber = MainApplication.appcardnumber;
        if(isNullOrEmpty(appcardnumber))
            appcardnumber = "NO Data";
        createQrImage(appcardnumber);

        // When phonestatus is 2, the verify button is disabled, greyed and relabelled. The same
        // happens after each successful refresh and after an "ok" result from the verify screen.
        if(MainApplication.phonestatus == 2){
            btnPhoneVerify.setEnabled(false);
            btnPhoneVerify.setBackgroundColor(Color.GRAY);
            btnPhoneVerify.setText("電話認証済み");
        }

        TextView cardNumber = (TextView)findViewById(R.id.cardNumber);
        cardNumber.setText(MainApplication.number);

        progressBar = (ProgressBar)findViewById(R.id.progressQR);
        progressBar.setVisibility(View.GONE);
        // Refresh starts disabled, and the timer turns it on once five seconds have passed since
        // the last reset.
        btnRefresh.setEnabled(false);
        btnRefresh.setAlpha((float) 0.3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the verify screen started in onClick. A RESULT_OK reply must
        // carry a verify_result extra, and only "ok" changes the button.
        if(requestCode == 1)
        {
            if(resultCode == RESULT_OK)
            {
                String result = data.getStringExtra("verify_result");
                if(result.equals("ok")) {
                    btnPhoneVerify.setEnabled(false);
                    btnPhoneVerify.setBackgroundColor(Color.GRAY);
                    btnPhoneVerify.setText("電話認証済み");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnLogout:
                // Confirming stops the countdown, clears the saved token, returns to MainActivity
                // and finishes this screen. The neutral button has no listener and only closes the
                // dialog.
                final AlertDialog.Builder ad = new AlertDialog.Builder(this)
                        .setTitle("ご確認ください")
                        .setMessage("ログアウトしてもよろしいでしょうか。")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stoptimer();
                                clearLoginToken();
                                Intent intent= new Intent(HomeActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNeutralButton("キャンセル", null)
                        .setCancelable(false);

                ad.show();
                break;

            case R.id.btnRefresh:
                // Disabled before asking. If the dialog is cancelled, the next tick turns it back
                // on, because time_cnt_org was not reset and at least five seconds had already
                // passed.
                btnRefresh.setEnabled(false);
                btnRefresh.setAlpha((float)0.3);
                final AlertDialog.Builder adUpdate = new AlertDialog.Builder(this)
                        .setTitle("ご確認ください")
                        .setMessage("QRコードを更新します、表示中のQRコードが無効になります。よろしいでしょうか。")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes 1 as force, which getUserInfo sends as the request's end
                                // argument.
                                upDateQR(1);
                            }
                        })
                        .setNeutralButton("キャンセル", null)
                        .setCancelable(false);

                adUpdate.show();

                break;

            case R.id.btnPhoneVerify:
                Intent intent= new Intent(HomeActivity.this, TelnumberActivity.class);
                startActivityForResult(intent, 1);
                break;

            case R.id.btnCheckPoint:
                // Uses the tokens held in MainApplication, not the fields BaseActivity loads from
                // preferences.
                getUserBalance(MainApplication.token_type, MainApplication.access_token);
                break;

            case R.id.buttonClose:
                pointInfoLinearLayout.setVisibility(View.GONE);
                break;

            case R.id.btnUserinfo:
                startActivity(new Intent(HomeActivity.this, UserinfoActivity.class));
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume recomputes the countdown from the stored expire time, so time spent away
        // from the screen is counted.
        starttimer();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here means no ticks or automatic refreshes run while the screen is in the
        // background.
        stoptimer();
    }

    private void starttimer(){
        // Starts from the seconds left until the stored expire time, or from 60 when that time is
        // missing or unparsable.
        time_cnt = getSecondsFromNow(MainApplication.appcardexpiretime);
        time_cnt_org = time_cnt;

        timer1 = new Timer();
        // The first tick runs at once and the rest follow every 1000 ms. A tick decrements the
        // count on the timer thread and posts the display work to the UI thread.
        timer1.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped while a refresh is pending, which freezes the countdown until
                // createQrImage, or the request's error path, clears the flag.
                if(isUpdating){return;}
                // Decremented on the timer thread and read on the UI thread; the fields are
                // volatile so each thread sees the other's writes.
                time_cnt--;
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("timer======", String.format("%d", time_cnt));
                        // At zero a new card is requested. For example, with 3 seconds left at
                        // start, the ticks give 2, 1 and 0, and the third calls upDateQR, whose
                        // isUpdating flag freezes later ticks. An expire time already past reaches
                        // this branch on the first tick.
                        if(time_cnt <= 0)
                        {
                            // Giving time_cnt_org the same value keeps their difference at zero or
                            // below, so Refresh stays off while the new card loads.
                            time_cnt_org = time_cnt;
                            upDateQR(1);
                        }
                        // A negative count from a past expire time is shown as 00:00.
                        if(time_cnt < 0)
                            time_cnt = 0;
                        if(time_cnt_org - time_cnt >= 5){
                            btnRefresh.setEnabled(true);
                            btnRefresh.setAlpha((float)1.0);
                        }

                        // Minutes and seconds: for example, 125 seconds shows as 02:05.
                        txtLimit.setText(String.format("%02d:%02d", time_cnt / 60, time_cnt % 60));
                    }
                });
            }
        }, 0, 1000);

    }

    /**
     * Both counts are zeroed here, and starttimer recomputes them on the next resume. Timer.cancel
     * may be called more than once, which happens when a logout is followed by onPause.
     */
    private void stoptimer(){
        time_cnt = 0;
        time_cnt_org = time_cnt;
        timer1.cancel();
    }

    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;
    /**
     * Draws the text as an 800-pixel QR code, then restarts the countdown from
     * MainApplication.appcardexpiretime. isUpdating is cleared in finally, so the timer resumes
     * even when encoding fails. txtLimit shows 00:00 until the next tick writes the new time.
     */
    private void createQrImage(String qrString){
        try{
            Bitmap bitmap = createQRCode(qrString, 800);
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            imageView.setImageBitmap(bitmap);
            txtLimit.setText("00:00");

        } catch (WriterException e) {
            Log.v("qrimage", e.toString());
        }
        finally {
            isUpdating = false;
        }
        // Runs after getUserInfo has stored the new expire time, so the count and its baseline
        // both restart from the new card, and Refresh then needs another five seconds.
        time_cnt = getSecondsFromNow(MainApplication.appcardexpiretime);
        time_cnt_org = time_cnt;
    }

    /**
     * Encodes with a one-module margin and copies the ZXing matrix into ARGB pixels row by row,
     * using the matrix's own width and height for the bitmap. Dark modules become opaque black.
     * Light ones keep the array's default 0, which is fully transparent, so the view's background
     * shows through.
     */
    public static Bitmap createQRCode(String str, int widthAndHeight)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index: with width 800, the module at x 3, y 2 goes to 2*800+3 =
                    // 1603.
                    pixels[y * width + x] = BLACK;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride equal to width makes each row start right after the previous one in the array.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Called on the UI thread from the Refresh dialog or a timer tick. It marks the fetch as
     * pending and keeps Refresh off until createQrImage resets the countdown.
     */
    private void upDateQR(Integer force)
    {
        isUpdating = true;
        btnRefresh.setEnabled(false);
        btnRefresh.setAlpha((float)0.3);
        progressBar.setVisibility(View.VISIBLE);
        // start is always 0 here, and force is passed through as the end argument.
        getUserInfo(MainApplication.token_type, MainApplication.access_token, 0, force);
    }

    private void getUserInfo(String token_type, String access_token, Integer start, Integer force)
    {
        // The authorization header value is the token type and the access token joined by one
        // space.
        String head = token_type + " " + access_token;

        MainApplication.apiManager.getUser(head, start, force, new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // body() is null on a non-2xx response, which is reported like a failure.
                UserModel res = response.body();
                if(res == null){
                    onFailure(call, new HttpException(response));
                    return;
                }
                // On an error code, isUpdating stays true and the progress bar stays visible until
                // the dialog is closed, so the countdown waits for it.
                if(res.errcode() != 0){
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("エラー！");
                    builder.setMessage(res.errmsg());
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isUpdating = false;
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    builder.show();
                    return;
                }

                // Stored before the UI update so that createQrImage reads the new number and
                // expire time.
                MainApplication.appcardnumber = res.appcardnumber();
                MainApplication.number = res.number();
                MainApplication.appcardexpiretime = res.appcardexpiretime();
                MainApplication.appcardstarted_at = res.appcardstarted_at();
                MainApplication.phonestatus = res.phonestatus();
                // Redrawing the QR code also clears isUpdating and restarts the countdown.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createQrImage(MainApplication.appcardnumber);
                        progressBar.setVisibility(View.GONE);
                        if(MainApplication.phonestatus == 2){
                            btnPhoneVerify.setEnabled(false);
                            btnPhoneVerify.setBackgroundColor(Color.GRAY);
                            btnPhoneVerify.setText("電話認証済み");
                        }
                    }
                });

            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                // Cleared so that the countdown goes on and a later tick or Refresh tries again.
                isUpdating = false;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(HomeActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Unlike the card fetch, this uses no progress bar or update flag, and the balance panel opens
     * only when errcode is 0.
     */
    private void getUserBalance(String token_type, String access_token)
    {
        String head = token_type + " " + access_token;

        MainApplication.apiManager.getUserBalance(head, new Callback<CheckBalanceResultModel>() {
            @Override
            public void onResponse(Call<CheckBalanceResultModel> call, Response<CheckBalanceResultModel> response) {
                CheckBalanceResultModel resBalance = response.body();
                // A non-2xx response has no body and is reported like a failure.
                if(resBalance == null){
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Log.d rejects a null message, so log printable forms of fields that may be missing.
                Log.d("getUserBalance:", String.valueOf(resBalance.errmsg));
                Log.d("getUserBalance:", String.valueOf(resBalance.commonpoint));
                Log.d("getUserBalance:", String.valueOf(resBalance.grouppoint));
                Log.d("getUserBalance:", String.valueOf(resBalance.shoppoint));
                // A nonzero errcode shows errmsg in a dialog whose Ok button only closes it, and
                // the panel stays hidden.
                if(resBalance.errcode != 0)
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("エラー！");
                    builder.setMessage(resBalance.errmsg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                    return;
                }
                // The panel stays open until the close button hides it, and a later check
                // overwrites the three values.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pointInfoLinearLayout.setVisibility(View.VISIBLE);
                        tvCommonpoint.setText(resBalance.commonpoint.toString());
                        tvGrouppoint.setText(resBalance.grouppoint.toString());
                        tvShoppoint.setText(resBalance.shoppoint.toString());
                    }
                });
            }

            @Override
            public void onFailure(Call<CheckBalanceResultModel> call, Throwable t) {
                // There is no progress bar to reset here, so only the connection message is shown.
                Toast.makeText(HomeActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the seconds from now to the expire time, truncated toward zero by integer division:
     * 90.5 seconds ahead gives 90, and 1.5 seconds past gives -1. A null, empty or unparsable
     * value gives 60, so the countdown still runs for one minute.
     */
    private long getSecondsFromNow(String appcardexpiretime){
        // Log.d rejects a null message, so log a printable form
        Log.d("fromNow", String.valueOf(appcardexpiretime));
        if(appcardexpiretime == null || appcardexpiretime.isEmpty()){
            return 60;
        }
        try{
            // Parsed in the device's default time zone. Text that does not fit the pattern makes
            // parse throw, and the catch below handles it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expireTime = dateFormat.parse(appcardexpiretime);

            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            Log.d("fromNowReturn", String.format("%d", (expireTime.getTime() - now.getTime()) / 1000));
            return (expireTime.getTime() - now.getTime()) / 1000;
        }
        catch (Exception e){
            Log.d("fromNowReturnException", e.toString());
            return 60;
        }
    }

}
