/*
 * Drives the file presentation service through its whole cycle while joined together with a second
 * participant, Bob. A temp file is converted, presented, moved to another position and stopped.
 * The steps check the promise results, the socket messages Bob receives and, at the end, the file
 * events the SDK posted locally, in order. A second test shows that updating a converted file that
 * was never started fails and leaves no presentation behind.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.FileConverted;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.file.FilePresentation;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilePresentationServiceTest extends SdkTestCase {

    /**
     * Copy-on-write because events can arrive on another thread while the test thread reads the
     * list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(Event event) {
        // Keeps only the type names of file events, in arrival order.
        if (event.getType().startsWith("File")) events.add(event.getType());
    }

    @Test
    public void convertStartUpdateStopReachTheOtherParticipant() throws Throwable {
        Conference conference = joinConference("slides");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        EventBus.getDefault().register(this);
        FilePresentationService files = CalvofenSDK.filePresentation();
        // the service parks each promise once the HTTP answer is handled on the main looper, which
        // the test runs in steps, while the socket hands the event over on its own thread
        backend.pushDelayMs = 300;
        File pdf = File.createTempFile("slides", ".pdf");
        // The test expects converting these bytes to report 2 images and to keep the file's own
        // name.
        Files.write(pdf.toPath(), "%PDF-1.4 /Type /Pages /Type /Page /Type /Page".getBytes(StandardCharsets.ISO_8859_1));

        FileConverted converted = await(files.convert(pdf));
        assertEquals(2, converted.imageCount);
        assertEquals(pdf.getName(), converted.fileName);
        // Starting takes the converted result, and Bob must receive its fileId.
        FilePresentation started = await(files.start(converted));
        assertEquals(PresentationState.STARTED, started.state);
        assertEquals(converted.fileId, bob.awaitMessage("FilePresentationStarted").get("fileId"));
        // Moves to position 1; both the resolved presentation and Bob's message carry that
        // position.
        assertEquals(1, await(files.update(converted.fileId, 1)).position);
        assertEquals(1, bob.awaitMessage("FilePresentationUpdated").get("position"));
        assertEquals(PresentationState.STOP, await(files.stop(converted.fileId)).state);
        bob.awaitMessage("FilePresentationStopped");

        // After stop, no presentation is current.
        assertNull(files.getCurrentFilePresentation());
        // An exact list: each of the four file events posted once, in the order the steps ran.
        assertEquals(List.of("FileConvertedEvent", "FilePresentationStarted", "FilePresentationUpdated", "FilePresentationStopped"), events);
    }

    @Test
    public void updatingAFileThatIsNotPresentedFails() throws Throwable {
        joinConference("no-slides");
        // An empty text file; the test expects conversion to resolve even for this.
        File text = File.createTempFile("notes", ".txt");
        FileConverted converted = await(CalvofenSDK.filePresentation().convert(text));
        try {
            // An update without a start must reject with IllegalStateException, and no current
            // presentation may appear.
            await(CalvofenSDK.filePresentation().update(converted.fileId, 0));
            fail("updated a file that is not presented");
        } catch (IllegalStateException expected) {
            assertNull(CalvofenSDK.filePresentation().getCurrentFilePresentation());
        }
    }
}
