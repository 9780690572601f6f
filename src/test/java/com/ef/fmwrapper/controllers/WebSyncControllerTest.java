/*
 * One test putting WebSyncController and a plain WebSync client on the same URL and channel; both
 * write into one list, so the assertion fixes the order of the state callbacks and of the messages
 * going each way.
 */
package com.ef.fmwrapper.controllers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.PublishArgs;
import fm.websync.SubscribeArgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSyncControllerTest {

    @Test
    public void publishedJsonReachesTheOtherSubscriberAndBack() {
        String url = "https://sync.example.test/websync.ashx";
        final List<String> seen = new ArrayList<>();
        WebSyncController controller = new WebSyncController(url, "/chat", "attendance", "key",
                new WebSyncController.IWebSyncControllerCallback() {
                    @Override
                    public void onStateChanged(WebSyncController.State state) {
                        seen.add(state.name());
                    }

                    @Override
                    public void onException(WebSyncController.ExceptionType type, String msg) {
                        seen.add(type.name());
                    }

                    @Override
                    public void onJsonReceived(String data) {
                        seen.add("got " + data);
                    }
                });
        // The other client subscribes before the controller connects, so it is already listening
        // when the controller publishes.
        Client other = new Client(url); // another device in the same class
        other.connect(new ConnectArgs());
        SubscribeArgs subscribe = new SubscribeArgs("/chat");
        subscribe.setOnReceive(e -> seen.add("other got " + e.getDataJson()));
        other.subscribe(subscribe);

        controller.connect();
        controller.publishJson("{\"text\":\"hi\"}");
        other.publish(new PublishArgs("/chat", "{\"text\":\"hello\"}"));

        // The exact order shows the calls finish their callbacks before returning: connect yields
        // CONNECTED then SUBSCRIBED, and each publish is delivered at once. The controller's own
        // message is not in the list as received by itself, and no exception entry may appear.
        assertEquals(Arrays.asList("CONNECTED", "SUBSCRIBED", "other got {\"text\":\"hi\"}",
                "got {\"text\":\"hello\"}"), seen);
    }
}
