/*
 * Drives the consent and login flow through Launch's helpers. Each test launches the manifest's
 * launcher activity, taps dialog buttons, the policy link or back, and checks the visible dialog
 * text, the stored consent, the started intents and the calls recorded by the channel, ad and
 * splash-service objects.
 */
package com.game.iesdk;

import static com.game.iesdk.Launch.controller;
import static com.game.iesdk.Launch.dialog;
import static com.game.iesdk.Launch.launch;
import static com.game.iesdk.Launch.tap;
import static com.game.iesdk.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ad.sdk.AdSdk;
import com.vivo.sdk.VivoSignInSdk;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    /**
     * The link span is expected on the 《隐私政策》 part of this message.
     */
    private static final String PRIVACY_TEXT = "欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意《隐私政策》。点击链接可查看完整内容，同意后继续进入游戏；取消将退出游戏。";

    /**
     * Assumes a dialog is showing, because dialog() returns null otherwise.
     */
    private static List<String> screen() {
        return texts(dialog().getWindow().getDecorView(), new ArrayList<>()).stream()
                .map(view -> view.getText().toString()).collect(Collectors.toList());
    }

    /**
     * Consumes the intent, so each call returns the next started activity.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsConsentDialogSizedToTheScreen() throws Exception {
        launch();
        assertEquals(Arrays.asList("隐私政策", PRIVACY_TEXT, "取消", "同意"), screen());
        Spanned text = (Spanned) texts(dialog().getWindow().getDecorView(), new ArrayList<>()).get(1).getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // The dialog is not cancelable, so a refusal has to go through the activity's own
        // handling, which is checked in everyRefusal.
        assertFalse(shadowOf(dialog()).isCancelable());
        // With the default qualifiers this is 320 px at density 1. The second launch at w800dp
        // xhdpi expects 1040 px, which is 520 dp at density 2.
        assertEquals(320, dialog().getWindow().getAttributes().width);

        RuntimeEnvironment.setQualifiers("w800dp-h1200dp-xhdpi");
        launch();
        assertEquals(1040, dialog().getWindow().getAttributes().width);
    }

    @Test
    public void onDestroyDismissesTheShowingDialog() throws Exception {
        launch();
        Dialog dialog = dialog();
        // A full teardown while the dialog shows must leave the dialog dismissed.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void agreeStoresConsentAndShowsLoginPrompt() throws Exception {
        launch();
        tap("同意");
        assertEquals(Arrays.asList("游戏", "使用 vivo 账号登录后进入游戏。", "退出", "vivo 账号登录"), screen());
        // The value is read back from SharedPreferences, so this proves the commit happened, not
        // only the in-memory flag.
        assertTrue(IESdkUtil.getInstance().restorePrivacyConsent());
    }

    @Test
    public void returningUserGoesStraightToLoginPrompt() throws Exception {
        launch();
        tap("同意");
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        tap("relaunch");
        // Exactly one new dialog appears, and it is titled "游戏". The stored consent skips the
        // consent dialog and goes straight to the login prompt.
        assertEquals(dialogsShown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("游戏", screen().get(0));
    }

    @Test
    public void everyRefusalFinishesAndRemovesTheTask() throws Exception {
        // The cases are Cancel, back sent to the dialog, onBackPressed on the activity while the
        // dialog shows, and Exit or back on the login prompt after agreeing.
        for (String[] steps : new String[][] {{"取消"}, {"back"}, {}, {"同意", "退出"}, {"同意", "back"}}) {
            // Earlier rounds may have agreed, so consent is cleared for each launch to start at
            // the consent dialog.
            IESdkUtil.getInstance().clearPrivacyConsent();
            Activity activity = launch();
            if (steps.length == 0) {
                activity.onBackPressed();
            }
            for (String step : steps) {
                tap(step);
            }
            assertTrue(Arrays.toString(steps), activity.isFinishing());
        }
    }

    @Test
    public void policyLinkOpensThePageOrToastsWithoutBrowser() throws Exception {
        launch();
        tap("link");
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.example.com/company/privacy.html?email=privacy@example.com", page.getDataString());

        // The VIEW intent now fails to resolve. The expected result is a toast while the consent
        // dialog stays on screen.
        tap("nobrowser");
        tap("link");
        assertEquals("显示隐私政策失败", ShadowToast.getTextOfLatestToast());
        assertEquals("隐私政策", screen().get(0));
    }

    @Test
    public void loginTellsChannelThenStartsGameWithAdsSetUpOnce() throws Exception {
        // The recorded call list is static, so it is emptied before this test.
        VivoSignInSdk.calls.clear();
        launch();
        tap("同意");
        tap("vivo 账号登录");
        Intent game = nextStarted();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("com.game.iesdk.extra.LOGIN_BUTTON_CLICKED", false));
        assertTrue(controller.get().isFinishing());
        // The channel must hear of consent before its SDK is set up.
        assertEquals(Arrays.asList("onPrivacyAgreed", "init"), VivoSignInSdk.calls);

        tap("relaunch");
        tap("vivo 账号登录");
        // After a relaunch and a second login, the ad SDK is still set up only once.
        assertEquals(1, AdSdk.initCount);
    }

    @Test
    public void agreeSyncsConsentToExpressSplashServiceAndUnbinds() throws Exception {
        launch();
        tap("同意");
        assertEquals(Boolean.TRUE, Launch.exSplash.enableUserInfo);
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
