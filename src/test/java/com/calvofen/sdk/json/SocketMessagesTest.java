/*
 * Checks that socket text becomes Event subclasses through EventsFactory.decode, chosen by the
 * type field. It then checks what CalvofenDispatcher posts on EventBus's default bus for messages,
 * errors and state changes. The test subscribes to Object, so every post lands in posted in order.
 * Assertions index posts by that order right after dispatch, with no waiting.
 */
package com.calvofen.sdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.calvofen.sdk.events.error.SocketErrorCommsEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeCommsEvent;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.services.CalvofenDispatcher;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The comms socket messages: each type Event registers is read into its class, and the dispatcher
 * posts, unwraps or drops what it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketMessagesTest {

    /**
     * Filled by onEvent and read right after each dispatch call.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @Before
    public void register() {
        // The default bus is shared by all tests, so the test registers before each one and
        // unregisters after it.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void eachRegisteredTypeIsReadIntoItsClassAndReportsItsName() {
        // Walks every name that Event's JsonSubTypes annotation lists, so a newly added type is
        // checked without editing the test.
        for (JsonSubTypes.Type type : Event.class.getAnnotation(JsonSubTypes.class).value()) {
            // The extra unknown field must be skipped for every type.
            Event event = EventsFactory.decode("{\"type\":\"" + type.name() + "\",\"unknown\":1}");
            assertNotNull(type.name(), event);
            assertEquals(type.name(), type.value(), event.getClass());
            assertEquals(type.name(), event.getType());
        }
        // An unregistered type and text that is not JSON both decode to null rather than throw.
        assertNull(EventsFactory.decode("{\"type\":\"NotAMessage\"}"));
        assertNull(EventsFactory.decode("not json"));
    }

    @Test
    public void dispatcherPostsPlainMessagesUnwrapsBroadcastsAndDropsUnknownTypes() {
        CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_MESSAGE, "{\"type\":\"ParticipantAdded\",\"conferenceId\":\"c\",\"participantId\":\"p\",\"status\":\"ON_AIR\",\"audio\":true}");
        // A broadcast carries an escaped JSON string in message; the inner event is what gets
        // posted.
        CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_MESSAGE, "{\"type\":\"BroadcastEvent\",\"message\":\"{\\\"type\\\":\\\"TypingDetection\\\",\\\"isTyping\\\":true}\"}");
        // Posts end at four, so neither this broadcast nor the logout message below adds a post.
        CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_MESSAGE, "{\"type\":\"BroadcastEvent\",\"message\":\"{\\\"type\\\":\\\"UserInvited\\\"}\"}");
        CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_MESSAGE, "{\"type\":\"UserLogoutEvent\"}");
        // The error text is posted as a SocketErrorCommsEvent carrying that message.
        CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_ERROR, "Error closed");
        // The single-argument form posts a state change with the given state.
        CalvofenDispatcher.dispatch(WebSocketState.CONNECTED);

        assertEquals(4, posted.size());
        ParticipantAdded added = (ParticipantAdded) posted.get(0);
        assertEquals("p", added.participantId);
        // The audio flag is read through isAudio.
        assertTrue(added.isAudio());
        assertTrue(((TypingDetection) posted.get(1)).isTyping);
        assertEquals("Error closed", ((SocketErrorCommsEvent) posted.get(2)).message());
        assertEquals(WebSocketState.CONNECTED, ((SocketStateChangeCommsEvent) posted.get(3)).getState());
    }
}
