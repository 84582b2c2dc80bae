/*
 * Tests the iPAQ display client by playing the graph server on a local socket. start accepts the
 * connection on a background task while the publisher is built, streams an image and commands to
 * it, and keeps the server end so replies can be read. The mouse tests feed pointer events
 * straight to the publisher, and assertSent reads the area message each finished drag sends back.
 * stop disposes the publisher before closing both sockets, so each test frees port 1900 for the
 * next.
 */
package welneRel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each test is the graph server on localhost port 1900, talking to the display as main creates it. */
class iPaqInfosPublisherTest {

    ServerSocket server;
    /**
     * The server's end of the connection: what it reads is what the publisher sent.
     */
    Socket display;
    BufferedReader fromDisplay;
    iPaqInfosPublisher publisher;

    /** Sends an image whose pixel i is i, then the commands and "End", while the display is built. */
    void start(int width, int height, String... commands) throws Exception {
        System.setProperty("graphServer", "localhost");
        server = new ServerSocket(1900);
        // Accept runs off the test thread, because accepting before the publisher exists would
        // block forever with no client to connect.
        CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
            try {
                Socket socket = server.accept();
                PrintWriter toDisplay = new PrintWriter(socket.getOutputStream());
                // Width, an empty line, then height, so 2x2 goes out as "startSending", "2", "",
                // "2".
                toDisplay.println("startSending\n" + width + "\n\n" + height);
                // Pixel i carries the value i; at 400x300 the largest is 119999, well inside the
                // 24 colour bits.
                for (int i = 0; i < width * height; i++) toDisplay.println(i);
                // With no commands this sends an empty line before "End".
                toDisplay.println(String.join("\n", commands) + "\nEnd");
                toDisplay.flush();
                return socket;
            } catch (IOException e) {
                // The supplier cannot throw a checked exception; get rethrows it wrapped in an
                // ExecutionException.
                throw new UncheckedIOException(e);
            }
        });
        publisher = new iPaqInfosPublisher();
        display = accepted.get();
        // A reply that never comes fails the test with a timeout instead of hanging it.
        display.setSoTimeout(5000);
        fromDisplay = new BufferedReader(new InputStreamReader(display.getInputStream()));
    }

    @AfterEach
    void stop() throws IOException {
        publisher.dispose();
        display.close();
        server.close();
    }

    void assertSent(int x, int y, int width, int height) throws IOException {
        String[] sent = new String[5];
        for (int i = 0; i < sent.length; i++) sent[i] = fromDisplay.readLine();
        assertArrayEquals(new String[] {"selectedAreaUpdated", "" + x, "" + y, "" + width, "" + height}, sent);
    }

    @Test
    void anImageLargerThanTheScreenArrivesWhole() throws Exception {
        start(400, 300);
        assertEquals(400, publisher.graphImage.getWidth(null));
        assertEquals(300, publisher.graphImage.getHeight(null));
        BufferedImage shown = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        shown.getGraphics().drawImage(publisher.graphImage, 0, 0, null);
        // The mask drops alpha, leaving the pixel's index.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 400; x++)
                assertEquals(y * 400 + x, shown.getRGB(x, y) & 0xffffff);
    }

    @Test
    void theServerSetsTheSelectedAreaSizeAndARotationChangesNothing() throws Exception {
        start(2, 2, "selectedAreaSize", "100", "80", "selectedAreaRotated");
        assertEquals(100, publisher.selectedAreaWidth);
        assertEquals(80, publisher.selectedAreaHeight);
    }

    @Test
    void movingTheAreaSendsItCentredOnThePointerAndClampedToTheScreen() throws Exception {
        start(2, 2);
        // The area starts at 0,21, 60x40: frame x 0..60, y 42..82 under the 21 pixels of title.
        publisher.mouseIsPressed(200, 200); // outside the area: the drag moves nothing
        publisher.mouseIsDragged(100, 100);
        publisher.mouseIsReleased();
        publisher.mouseIsMoving(30, 62);    // far from the corner: a drag moves
        publisher.mouseIsPressed(30, 62);   // a press and release with no drag sends nothing
        publisher.mouseIsReleased();
        publisher.mouseIsPressed(30, 62);
        publisher.mouseIsDragged(160, 141);
        publisher.mouseIsReleased();
        // Centred on 160,141: x 160-30 = 130, y 141-21 title-20 = 100.
        assertSent(130, 100, 60, 40);
        publisher.mouseIsPressed(160, 141);
        publisher.mouseIsDragged(300, 260);
        publisher.mouseIsReleased();
        // 270,219 is clamped to 260,200, keeping the 60x40 area inside 320x240.
        assertSent(260, 200, 60, 40);
        publisher.mouseIsPressed(290, 241);
        publisher.mouseIsDragged(5, 5);
        publisher.mouseIsReleased();
        // The far negative position is clamped to 1,1.
        assertSent(1, 1, 60, 40);
    }

    @Test
    void resizingFromTheCornerSendsTheNewSizeAndIgnoresADragBreakingALimit() throws Exception {
        start(2, 2);
        publisher.mouseIsMoving(58, 80);     // 2 pixels from the corner at 60,82: a drag resizes
        publisher.mouseIsPressed(58, 80);
        publisher.mouseIsDragged(119, 141);
        publisher.mouseIsDragged(30, 60);    // under 60x40
        publisher.mouseIsDragged(200, 261);  // 201x220 at y 21 passes the screen's bottom edge
        publisher.mouseIsReleased();
        // Only the first drag's 120x100 survives; the two that break a limit leave it unchanged.
        assertSent(0, 21, 120, 100);
    }

    @Test
    void anImpossibleImageSizeIsRefusedBeforeAnyPixelIsRead() throws Exception {
        start(2, 2);
        // Zero width, negative height, and 70000x70000, whose 4.9 billion pixels overflow an int.
        for (String size : new String[] {"0\n\n5", "5\n\n-1", "70000\n\n70000"}) {
            publisher.in = new BufferedReader(new StringReader("startSending\n" + size + "\n1\n"));
            assertThrows(IOException.class, publisher::listenToSocket);
            // The pixel line after the size is still unread, so the size was refused before any
            // pixel was consumed.
            assertEquals("1", publisher.in.readLine());
        }
    }
}
