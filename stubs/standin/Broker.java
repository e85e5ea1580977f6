// Stand-in host for the MQTT broker the app and the speaker meet on: the served Moquette broker,
// run in this process on a free loopback port.
package standin;

import io.moquette.broker.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public final class Broker {
    public static final String HOST = "127.0.0.1";
    public final Server server = new Server();

    public static Broker start() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", HOST);
        config.setProperty("port", "0");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("data_path", Files.createTempDirectory("broker").toString());
        Broker broker = new Broker();
        broker.server.startServer(config);
        return broker;
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.stopServer();
    }
}
