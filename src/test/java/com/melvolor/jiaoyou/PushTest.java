/*
 * Robolectric tests of push handling. Every message arrives by starting CoreService with a
 * GTTransmitMessage, as the push SDK does. The tests check that the push client id is paired with
 * the site uid on the backend. They also cover in-app notices for action "1", chat opening for
 * action "2" and for a tapped notice, and that a payload which is not JSON is dropped. Notices
 * queue so that only one shows per interval, and a pending chat id on the application is used up
 * by the next resume.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.melvolor.jiaoyou.service.CoreService;
import com.zx.weixin.friend.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void clientIdAndUidArePairedOnTheServer() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        JyApplication app = (JyApplication) activity.getApplication();
        // Setting a uid starts CoreService with a client id extra. Running that service stores the
        // id on the application and pairs it with the uid on the backend, which the test waits
        // for.
        activity.wxPayBridge.setUid("42");
        Intent delivery = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), delivery.getComponent().getClassName());
        Robolectric.buildService(CoreService.class, delivery).create().startCommand(0, 1);
        String clientId = delivery.getStringExtra(GTIntentService.EXTRA_CLIENT_ID);
        assertEquals(clientId, app.getClientId());
        TestApp.waitFor(() -> clientId.equals(TestApp.backend.clientIdOf("42")));

        // Changing the uid pairs the same client id again, now under "43".
        activity.wxPayBridge.setUid("43");
        TestApp.waitFor(() -> clientId.equals(TestApp.backend.clientIdOf("43")));
    }

    @Test
    public void noticesShowOnePerIntervalAndATapOpensTheChat() throws Exception {
        ActivityController<WebViewActivity> controller = (ActivityController<WebViewActivity>) TestApp.launch();
        WebViewActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Notices are added as children of the content root, so the child count shows whether one
        // appeared.
        int views = content.getChildCount();

        push("{\"action\":\"1\",\"title\":\"小美\",\"content\":\"你好\",\"nianling\":\"25岁\",\"shengao\":\"165cm\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(views + 1, content.getChildCount());
        assertEquals("小美", noticeText(content, R.id.title));
        assertEquals("25岁", noticeText(content, R.id.age));

        push("{\"action\":\"1\",\"title\":\"小丽\",\"jychatmid\":88}");
        // The second push arrives at 5 s. At 6 s the first notice still shows, and by 11 s the
        // second does, so a queued notice appears between 1 and 6 s after its push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("小美", noticeText(content, R.id.title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("小丽", noticeText(content, R.id.title));

        // Tapping the newest notice starts the activity with jychatmid 88. Delivering that intent
        // and resuming loads PORTAL plus "chat&id=88".
        content.getChildAt(content.getChildCount() - 1).performClick();
        Intent tapped = shadowOf(activity).getNextStartedActivity();
        assertEquals(88, tapped.getIntExtra("jychatmid", 0));
        controller.pause().newIntent(tapped).resume();
        assertEquals(TestApp.PORTAL + "chat&id=88", shadowOf(activity.webView).getLastLoadedUrl());

        // the chat opens once: a later resume does what is pending then
        ((JyApplication) activity.getApplication()).setWxOpenId("o123");
        controller.pause().resume();
        // With the chat done, the next resume acts on the openid and loads the login page with
        // op=addwx and the openid.
        assertEquals(TestApp.PORTAL + "login&op=addwx&wxopid=o123", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void aChatMessageOpensTheChatOnTheNextResume() throws Exception {
        ActivityController<WebViewActivity> controller = (ActivityController<WebViewActivity>) TestApp.launch();
        controller.pause();
        // An action "2" message that arrives while paused only stores the chat id. The resume
        // opens the chat and resets getChatId to 0.
        push("{\"action\":\"2\",\"jychatmid\":77}");
        controller.resume();
        assertEquals(TestApp.PORTAL + "chat&id=77", shadowOf(controller.get().webView).getLastLoadedUrl());
        assertEquals(0, ((JyApplication) controller.get().getApplication()).getChatId());
    }

    @Test
    public void aPayloadThatIsNotJsonShowsNothing() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        // The bad payload must be dropped: ten idle seconds produce no broadcast and the service
        // does not throw.
        push("not json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    /** The push SDK delivers a message by starting the registered service. */
    private static void push(String payload) {
        // The message ids and the client id are fixed; only the UTF-8 payload bytes change from
        // call to call.
        GTTransmitMessage message = new GTTransmitMessage("m1", "app", "t1", payload.getBytes(StandardCharsets.UTF_8), "com.zx.weixin.friend", "cid");
        // Runs on the test thread, so the message is handled, apart from posted work, before push
        // returns.
        Robolectric.buildService(CoreService.class, new Intent().putExtra(GTIntentService.EXTRA_MESSAGE, message)).create().startCommand(0, 1);
    }

    private static String noticeText(ViewGroup content, int id) {
        // Reads from the last child of the content root, where the newest notice sits.
        return ((TextView) content.getChildAt(content.getChildCount() - 1).findViewById(id)).getText().toString();
    }
}
