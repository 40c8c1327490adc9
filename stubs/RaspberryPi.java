// Stand-in for the Raspberry Pi with the flap and the camera (a device): answers the app's HTTP API
// on this machine. Run: java stubs/RaspberryPi.java <port> <picture file>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RaspberryPi {
    static String flap = "geschlossen";

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] body;
            if (path.equals("/api/klappe/open") || path.equals("/api/klappe/close")) {
                flap = path.endsWith("open") ? "offen" : "geschlossen";
                System.out.println("Klappe " + flap);
                body = ("Klappe " + flap).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/getPicture")) {
                body = Files.readAllBytes(Paths.get(args[1]));
            } else {
                status = 404;
                body = "Nicht gefunden".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Raspberry Pi auf http://127.0.0.1:" + args[0] + ", Klappe " + flap);
    }
}
