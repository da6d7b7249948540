// Stand-in for the geo-IP server (freegeoip.net), which can't be had here. It listens on
// http://127.0.0.1:80, where stubs/hosts points the name, and answers GET /json/ with
// {"country_code": …} for the caller's address, from a small table of address ranges ("" when no
// range holds it).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GeoIpServer {
    /** first address, prefix length, country */
    private static final Object[][] RANGES = {
            {"127.0.0.0", 8, "GB"},
            {"3.0.0.0", 8, "US"},
            {"81.0.0.0", 8, "GB"},
    };

    static String countryOf(InetAddress address) throws java.net.UnknownHostException {
        byte[] a = address.getAddress();
        for (Object[] range : RANGES) {
            byte[] first = InetAddress.getByName((String) range[0]).getAddress();
            int bits = (Integer) range[1];
            boolean inside = a.length == first.length;
            for (int i = 0; inside && i < bits; i++)
                inside = ((a[i / 8] ^ first[i / 8]) & (0x80 >> (i % 8))) == 0;
            if (inside)
                return (String) range[2];
        }
        return "";
    }

    public static void start() throws Exception {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/json/", exchange -> {
            // The rest of the path is ignored: freegeoip.net looks up an address named after
            // /json/, but this stub always uses the caller's.
            String country = countryOf(exchange.getRemoteAddress().getAddress());
            // Only country_code is sent, where freegeoip.net also sends fields such as
            // country_name and city.
            byte[] body = ("{\"country_code\":\"" + country + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
