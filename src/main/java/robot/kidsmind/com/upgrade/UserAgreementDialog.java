/*
 * Shows a dialog that cannot be cancelled, with text containing two tappable ranges. One range
 * opens the bundled user agreement page and the other opens the privacy policy page, each in a web
 * view activity with the current app language as a query value. onCreate inflates the layout and
 * builds the styled text, then initView wires the two buttons. Taps are reported through the
 * BtnListener given to setBtnListener. The class never dismisses itself, so closing it is left to
 * the listener.
 */
package robot.kidsmind.com.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.WebViewComLandActivity;
import robot.kidsmind.com.log.Logger;

public class UserAgreementDialog extends Dialog {

    /**
     * Read on each button tap, not captured at creation, so it can be set or replaced after
     * show().
     */
    private BtnListener btnListener;
    private TextView btnCancel, btnConfirm;
    /**
     * The Activity passed to the constructor; it supplies strings, colours and the application
     * object, and it starts the web view activity.
     */
    private Activity mActivity;
    private TextView tvContent1;

    public void setBtnListener(BtnListener btnListener) {
        this.btnListener = btnListener;
    }

    @Override
    public void show() {
        super.show();
    }


    public UserAgreementDialog(@NonNull Activity context) {
        super(context);
        mActivity = context;
    }

    public UserAgreementDialog(@NonNull Activity context, int themeResId) {
        super(context, themeResId);
        mActivity = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement_dialog);
        setCancelable(false);// 设置点击dialog边沿不消失
        WindowManager.LayoutParams mWindowAttr = getWindow().getAttributes();

        if (mWindowAttr != null) {
            // 设置 dialog 大小
            mWindowAttr.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
            mWindowAttr.width = WindowManager.LayoutParams.WRAP_CONTENT;// 宽度
            mWindowAttr.gravity = Gravity.CENTER; // 居中
        }

        tvContent1 = (TextView) findViewById(R.id.tvContent1);

        RobotApplication robotApplication = (RobotApplication) mActivity.getApplication();
        // Captured by both link handlers and appended as the lang value; a null language would
        // produce the literal text null in the URL.
        String current_lang = robotApplication.getCurrentLanguage();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(mActivity.getString(R.string.user_agreement_content_after));
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                RobotApplication robotApplication = (RobotApplication) mActivity.getApplication();
                robotApplication.playAudio("click.mp3");
                Logger.d("UserAgreementDialog", "user_agreement");

                Intent intent = new Intent(mActivity, WebViewComLandActivity.class);
                intent.putExtra("loadUrl", "file:///android_asset/txbot/user_agreement.htm?lang="+current_lang);
                mActivity.startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去掉下划线
            }
        };
        // Offsets index into the string resource: start 4 is inclusive and end 10 exclusive, so
        // characters 4 to 9 (six characters) form the agreement link. Editing that resource text
        // means editing these numbers.
        ssb.setSpan(agreementSpan, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                RobotApplication robotApplication = (RobotApplication) mActivity.getApplication();
                robotApplication.playAudio("click.mp3");
                Logger.d("UserAgreementDialog", "privacy_policy");

                Intent intent = new Intent(mActivity, WebViewComLandActivity.class);
                intent.putExtra("loadUrl", "file:///android_asset/txbot/privacy_policy.htm?lang="+current_lang);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去掉下划线
            }
        };

        ssb.setSpan(agreementSpan, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy link covers characters 11 to 16, which leaves index 10 outside both links.
        ssb.setSpan(privacySpan, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent1.setText(ssb);


        // Each range gets its own span object because setSpan on an already attached span moves it
        // instead of adding a second range.
        ForegroundColorSpan agreementColor = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.href_color));
        ForegroundColorSpan privacyColor = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.href_color));
        ssb.setSpan(agreementColor, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(privacyColor, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.onClick.
        tvContent1.setMovementMethod(LinkMovementMethod.getInstance());//这行代码重点
        // Set again so the colour spans added after the first setText appear in the displayed
        // text.
        tvContent1.setText(ssb);
        tvContent1.setHighlightColor(ContextCompat.getColor(mActivity, R.color.transparent));//设置背景为透明色，去掉点击时的阴影效果


        initView();
    }

    private void initView() {

        btnCancel = (TextView) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnListener != null) {
                    btnListener.cancelClick();
                }
            }
        });

        btnConfirm = (TextView) findViewById(R.id.btnConfirm);
        // Initial focus goes to confirm rather than cancel.
        btnConfirm.requestFocus();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the listener runs so repeated taps cannot call okClick twice;
                // nothing in this class enables it again.
                btnConfirm.setClickable(false);
                if (btnListener != null) {
                    btnListener.okClick();
                }
            }
        });
    }


    /**
     * okClick is fired by btnConfirm and cancelClick by btnCancel; with no listener set, both taps
     * are ignored.
     */
    public interface BtnListener {
        void okClick();

        void cancelClick();
    }


}
