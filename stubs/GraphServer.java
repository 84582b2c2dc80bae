// A stand-in for the graph server that the iPAQ display (welneRel.iPaqInfosPublisher) connects to.
// It listens on port 1900, sends the picture named on its command line the way the display reads
// it, copies each line typed on its input to the display and prints each line the display sends.
// Run with: java stubs/GraphServer.java picture.png
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class GraphServer {

    public static void main(String[] args) throws IOException {
        BufferedImage picture = ImageIO.read(new File(args[0]));
        try (ServerSocket server = new ServerSocket(1900); Socket display = server.accept()) {
            PrintWriter toDisplay = new PrintWriter(new BufferedWriter(new OutputStreamWriter(display.getOutputStream())));
            toDisplay.println("startSending");
            toDisplay.println(picture.getWidth());
            toDisplay.println(); // the line the display skips between width and height
            toDisplay.println(picture.getHeight());
            for (int y = 0; y < picture.getHeight(); y++)
                for (int x = 0; x < picture.getWidth(); x++)
                    toDisplay.println(picture.getRGB(x, y) & 0xffffff);
            toDisplay.flush();

            new Thread(() -> {
                try {
                    BufferedReader fromDisplay = new BufferedReader(new InputStreamReader(display.getInputStream()));
                    for (String line; (line = fromDisplay.readLine()) != null; ) System.out.println(line);
                } catch (IOException e) {
                    // the connection is gone
                }
                System.exit(0);
            }).start();

            BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = typed.readLine()) != null; ) {
                toDisplay.println(line);
                toDisplay.flush();
            }
        }
    }
}
