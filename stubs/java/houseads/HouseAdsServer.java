/*
 * Stand-in for the house-ads server, which can't be had here. It serves the files of one folder
 * (stubs/houseads: AdConfig.json and FullAds/<name>.jpg) over HTTP on 127.0.0.1, 404 for any other
 * path, and keeps the paths asked for. HouseAdsController reaches it through the system property
 * "houseads.url" set to url().
 */
package houseads;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HouseAdsServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public HouseAdsServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.add(path);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
