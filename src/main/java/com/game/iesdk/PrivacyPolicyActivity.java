/*
 * Gates entry to the game on privacy consent. On create, consent restored through IESdkUtil skips
 * straight to a login prompt; otherwise a code-built, non-cancelable consent dialog is shown with
 * a clickable policy link and Cancel and Agree buttons. Agree stores consent and then shows the
 * login prompt, whose positive button runs channel, SDK and ad setup before starting AppActivity
 * and finishing this activity. Every refusal path (Cancel, back key, Exit, cancelling the prompt)
 * ends in finishAndRemoveTask. The privacyDialog field tracks whichever dialog is currently shown.
 */
package com.game.iesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.cocos2dx.javascript.AppActivity;

public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = "PrivacyPolicyActivity";
    static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    static final String EX_SPLASH_SERVICE_ACTION = "com.huawei.android.hms.ppskit.PPS_API_SERVICE";

    private static final class ExSplashServiceConnection implements ServiceConnection {
        private final Context context;
        private final boolean enableUserInfo;

        ExSplashServiceConnection(Context context, boolean enableUserInfo) {
            this.context = context;
            this.enableUserInfo = enableUserInfo;
        }

        private void safeUnbind() {
            try {
                context.unbindService(this);
            } catch (Exception e) {
                Log.w(TAG, "解绑极速开屏服务失败", e);
            }
        }

        private boolean syncPrivacyConsent(IBinder service, boolean enable) {
            try {
                Class<?> stub = Class.forName("com.huawei.hms.ads.ExSplashService$Stub");
                Object remote = stub.getMethod("asInterface", IBinder.class).invoke(null, service);
                if (remote == null) {
                    Log.w(TAG, "极速开屏服务接口为空");
                    return false;
                }
                remote.getClass().getMethod("enableUserInfo", boolean.class).invoke(remote, enable);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "同步极速开屏隐私状态失败", e);
                return false;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "极速开屏服务已连接");
            if (service == null) {
                safeUnbind();
                return;
            }
            try {
                boolean synced = syncPrivacyConsent(service, enableUserInfo);
                Log.i(TAG, "已同步隐私同意状态到极速开屏服务: " + synced + ", enableUserInfo=" + enableUserInfo);
            } finally {
                safeUnbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "极速开屏服务已断开");
        }
    }

    private void bindExSplashService(boolean enableUserInfo) {
        // The connection syncs the state once connected and then unbinds itself.
        Context context = getApplicationContext();
        Intent intent = new Intent(EX_SPLASH_SERVICE_ACTION).setPackage(HMS_CORE_PACKAGE);
        context.bindService(intent, new ExSplashServiceConnection(context, enableUserInfo), Context.BIND_AUTO_CREATE);
    }

    /**
     * Holds the consent dialog first and is later replaced by the login prompt in
     * continueAfterPrivacyConsent. The button listeners and onDestroy read it.
     */
    private Dialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result from restoring stored consent means the consent dialog is never built, and
        // the login prompt is shown directly.
        if (hasAcceptedPrivacyPolicy()) {
            continueAfterPrivacyConsent();
        } else {
            showPrivacyPolicyDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a still-visible dialog from outliving the
        // activity window it is attached to.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel. For example, 1dp at
     * density 1.5 gives 1.5 + 0.5 = 2.0, so the result is 2 px, and 12dp at density 2.75 gives 33
     * px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void exitApp() {
        // Finishes this activity and also removes its task from the recent-apps list.
        finishAndRemoveTask();
    }

    private boolean hasAcceptedPrivacyPolicy() {
        return IESdkUtil.getInstance().restorePrivacyConsent();
    }

    private boolean savePrivacyPolicyAccepted() {
        // The boolean result decides whether the Agree button proceeds or shows a retry toast.
        return IESdkUtil.getInstance().acceptPrivacyPolicy();
    }

    private void applyDialogStyle() {
        // The dialog has no window to style until one exists, so styling is skipped in that case.
        if (privacyDialog.getWindow() == null) {
            return;
        }
        // A transparent window background lets the rounded white GradientDrawable from
        // createDialogContent show its corners.
        privacyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Takes 72% of the screen width, clamped between 320dp and 520dp. On a 1080 px screen at
        // density 3, 777 px is raised to the 960 px minimum. On a 2400 px screen at the same
        // density, 1728 px is capped at 1560 px.
        int targetWidth = (int) (metrics.widthPixels * 0.72f);
        int maxWidth = dpToPx(520);
        int minWidth = dpToPx(320);
        if (targetWidth > maxWidth) {
            targetWidth = maxWidth;
        }
        if (targetWidth < minWidth) {
            targetWidth = minWidth;
        }
        // Only the width is fixed; the height wraps the content.
        privacyDialog.getWindow().setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private CharSequence createPrivacyText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The builder is empty here, so start is 0. The span bounds come from the lengths of the
        // same literal prefixes, so any edit to the appended text must be mirrored in the setSpan
        // offsets, or the link will cover the wrong characters.
        int start = builder.length();
        builder.append("欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意");
        builder.append("《隐私政策》");
        builder.append("。点击链接可查看完整内容，同意后继续进入游戏；取消将退出游戏。");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Overrides the default link colour so the link is drawn black and underlined like
                // the surrounding text.
                ds.setColor(Color.BLACK);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openPrivacyPolicyPage();
            }
        }, start + "欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意".length(),
                start + "欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意《隐私政策》".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private TextView createContentView() {
        TextView content = new TextView(this);
        content.setText(createPrivacyText());
        content.setTextColor(Color.BLACK);
        content.setTextSize(16);
        content.setLineSpacing(0, 1.4f);
        content.setGravity(Gravity.START);
        // Without LinkMovementMethod, the ClickableSpan never receives taps. The transparent
        // highlight hides the pressed-link background.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(Color.TRANSPARENT);
        return content;
    }

    private TextView createActionButton(String title) {
        TextView button = new TextView(this);
        button.setText(title);
        button.setTextColor(Color.BLACK);
        button.setTextSize(17);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dpToPx(12), 0, dpToPx(12));
        return button;
    }

    private View createDialogContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(24);
        // Uses 20dp top padding, 24dp left and right, and a smaller 12dp bottom so the button row
        // sits close to the rounded edge.
        root.setPadding(padding, dpToPx(20), padding, dpToPx(12));

        GradientDrawable contentBg = new GradientDrawable();
        contentBg.setColor(Color.WHITE);
        contentBg.setCornerRadius(dpToPx(12));
        root.setBackground(contentBg);

        TextView title = new TextView(this);
        title.setText("隐私政策");
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        root.addView(title);

        TextView content = createContentView();
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = dpToPx(12);
        root.addView(content, contentParams);

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(1));
        dividerParams.topMargin = dpToPx(20);
        root.addView(divider, dividerParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dpToPx(4);
        root.addView(buttons, buttonsParams);

        TextView exitButton = createActionButton("取消");
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before exiting so the dialog is not left attached while the task is
                // removed.
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                exitApp();
            }
        });

        View verticalDivider = new View(this);
        verticalDivider.setBackgroundColor(Color.parseColor("#DDDDDD"));

        TextView agreeButton = createActionButton("同意");
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses and continues only when saving consent succeeds. On failure the dialog
                // stays up and a toast asks the user to retry, so continueAfterPrivacyConsent is
                // never reached without stored consent from this path.
                if (savePrivacyPolicyAccepted()) {
                    if (privacyDialog != null) {
                        privacyDialog.dismiss();
                    }
                    continueAfterPrivacyConsent();
                } else {
                    Toast.makeText(PrivacyPolicyActivity.this, "保存隐私同意失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Width 0 with weight 1 splits the row equally between the two buttons. The same params
        // object is reused for both, with a fixed 1dp by 44dp divider between them.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(exitButton, actionParams);
        buttons.addView(verticalDivider, new LinearLayout.LayoutParams(dpToPx(1), dpToPx(44)));
        buttons.addView(agreeButton, actionParams);

        return root;
    }

    private void openPrivacyPolicyPage() {
        // Concatenates the Constant values directly, with no URL encoding of the email query
        // value.
        String url = Constant.PrivacyUrl + Constant.CompanyName + "/privacy.html?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPrivacyPolicyDialog() {
        // Clears any stored consent before asking again, so hasPrivacyConsent reflects only what
        // the Agree button saves.
        IESdkUtil.getInstance().clearPrivacyConsent();
        bindExSplashService(false);
        privacyDialog = new Dialog(this);
        privacyDialog.setContentView(createDialogContent());
        // Making the dialog non-cancelable stops back and outside taps from cancelling it, but the
        // key listener still sees the back key. It exits on ACTION_UP only and returns true to
        // consume the event.
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    exitApp();
                    return true;
                }
                return false;
            }
        });
        privacyDialog.show();
        // Styling runs after show so the window size is applied to the displayed dialog.
        applyDialogStyle();
    }

    @Override
    public void onBackPressed() {
        // Back pressed on the activity itself also exits rather than returning to a previous
        // screen.
        exitApp();
    }

    private void continueAfterPrivacyConsent() {
        // Stops here unless consent is present, whether it came from restore in onCreate or from a
        // successful save via the Agree button.
        if (!IESdkUtil.getInstance().hasPrivacyConsent()) {
            Log.w(TAG, "尚未完成隐私同意，阻止进入 SDK 启动流程");
            return;
        }
        bindExSplashService(true);

        // Replaces the reference to the consent dialog, which the Agree path has already
        // dismissed, so onDestroy dismisses this login prompt instead. Cancelling the prompt, for
        // example with back, also exits through the cancel listener.
        privacyDialog = new AlertDialog.Builder(this)
                .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setMessage("使用 vivo 账号登录后进入游戏。")
                .setPositiveButton("vivo 账号登录", (dialog, which) -> launchGameForVivoLogin())
                .setNegativeButton("退出", (dialog, which) -> exitApp())
                .setOnCancelListener(dialog -> exitApp())
                .create();
        // Stops a tap outside the prompt from cancelling it, which would otherwise trigger the
        // exit listener.
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show();
    }

    private void launchGameForVivoLogin() {
        // 记录用户已同意隐私政策并完成 SDK 初始化。
        ChannelHelper.onPrivacyAgreed(this);
        // Runs in this order before the game activity starts: channel notification first, then SDK
        // initialization, then ad setup.
        GameApplication.InitSdk();

        // 隐私同意后，若广告尚未初始化，则在此初始化。
        SdkTool.initAdsIfNeeded(getApplicationContext());

        Intent intent = new Intent(this, AppActivity.class);
        // Sets this extra to true so AppActivity can tell it was launched from the login button.
        intent.putExtra("com.game.iesdk.extra.LOGIN_BUTTON_CLICKED", true);
        startActivity(intent);
        // Finishes this gate activity so back from the game does not return to the consent or
        // login flow.
        finish();
    }
}
