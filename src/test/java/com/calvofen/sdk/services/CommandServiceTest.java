/*
 * Tests for the command and chat services, which exchange conference messages between the SDK user
 * and Bob, a second participant driven by the Peer helper. Outgoing messages are checked on Bob's
 * side with awaitMessage. Incoming ones are checked in the events list, which the two on(...)
 * subscribers fill once a test registers this instance on the default EventBus. A chat message
 * travels as JSON text inside an ordinary conference message, so an incoming chat gives both a
 * MessageReceived and a ChatMessageEvent, while other JSON gives only the first.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.services.chat.ChatMessageEvent;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandServiceTest extends SdkTestCase {

    /**
     * A copy-on-write list lets the test thread stream over it while subscribers add to it,
     * without a ConcurrentModificationException.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(MessageReceived event) {
        events.add(event);
    }

    @Subscribe
    public void on(ChatMessageEvent event) {
        events.add(event);
    }

    @Test
    public void commandsGoBothWays() throws Throwable {
        Conference conference = joinConference("commands");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // Registered after Bob's join, so events.get(0) below is the message Bob posts.
        EventBus.getDefault().register(this);

        assertEquals(true, await(CalvofenSDK.command().send(conference.getId(), "hello bob")));
        Map<String, Object> received = bob.awaitMessage("ConferenceMessageReceived");
        assertEquals("hello bob", received.get("message"));
        // The sender id Bob sees must be this session's participant id.
        assertEquals(CalvofenSDK.session().getParticipantId(), received.get("userId"));

        // Bob posts through the REST endpoint, and the SDK must turn the message into a
        // MessageReceived carrying the text, Bob's id and the conference id.
        bob.call("POST", "v1/conferences/" + conference.getId() + "/message", Peer.map("message", "hello ann"));
        waitFor(() -> !events.isEmpty());
        MessageReceived message = (MessageReceived) events.get(0);
        assertEquals("hello ann", message.message);
        assertEquals(bob.id, message.userId);
        assertEquals(conference.getId(), message.conferenceId);
    }

    @Test
    public void chatMessagesGoBothWays() throws Throwable {
        Conference conference = joinConference("chat");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // Bob must be a known participant before the chat arrives, because the ChatMessageEvent
        // carries his Participant.
        waitFor(() -> null != CalvofenSDK.conference().findParticipantById(bob.id));
        EventBus.getDefault().register(this);

        assertEquals(true, await(CalvofenSDK.chat().sendMessage(conference, new ChatMessage("hi"))));
        // The chat reaches Bob as a JSON string in the message field, which is parsed to check the
        // type tag and the owner id.
        Map<?, ?> sent = new ObjectMapper().readValue((String) bob.awaitMessage("ConferenceMessageReceived").get("message"), Map.class);
        assertEquals("Chat_Message", sent.get("type"));
        assertEquals(CalvofenSDK.session().getParticipantId(), sent.get("ownerId"));

        // JSON without the Chat_Message type, which must not be taken for a chat.
        bob.call("POST", "v1/conferences/" + conference.getId() + "/message", Peer.map("message", "{\"cargo\":42}"));
        // A chat envelope from Bob, with content and timestamp nested under message.
        bob.call("POST", "v1/conferences/" + conference.getId() + "/message", Peer.map("message",
                "{\"type\":\"Chat_Message\",\"ownerId\":\"" + bob.id + "\",\"message\":{\"content\":\"hey\",\"timestamp\":7}}"));
        waitFor(() -> events.stream().anyMatch(e -> e instanceof ChatMessageEvent));
        ChatMessageEvent chat = (ChatMessageEvent) events.stream().filter(e -> e instanceof ChatMessageEvent).findFirst().get();
        assertEquals("hey", chat.message.content);
        assertEquals(bob.id, chat.participant.getId());
        // the other command gives only its command event
        assertEquals(1, events.stream().filter(e -> e instanceof ChatMessageEvent).count());
        assertEquals(2, events.stream().filter(e -> e instanceof MessageReceived).count());
    }

    @Test
    public void anEmptyMessageIsRefused() throws Throwable {
        Conference conference = joinConference("empty");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // An empty command must reject with ServerErrorException, and Bob must hold no
        // ConferenceMessageReceived afterwards.
        try {
            await(CalvofenSDK.command().send(conference.getId(), ""));
            fail("an empty message was sent");
        } catch (ServerErrorException expected) {
            assertNull(bob.find("ConferenceMessageReceived"));
        }
    }
}
