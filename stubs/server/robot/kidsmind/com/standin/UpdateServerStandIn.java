// Stands in for the app's file servers, http://static.example and http://static.media.example:
// each file under stubs/static is served at its path on both hosts, e.g. the update description
// upgrade/kidsrobot/kidsrobot.xml and the APK it names; any other path gets a 404.
package robot.kidsmind.com.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class UpdateServerStandIn {
    private static final String[] HOSTS = {"static.example", "static.media.example"};
    private static final File FILES = new File("stubs/static");

    public UpdateServerStandIn(StandInServer server) throws IOException {
        Path base = FILES.toPath();
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String path = "/" + base.relativize(file).toString().replace(File.separatorChar, '/');
                for (String host : HOSTS) {
                    server.handle(host, path, request -> new StandInServer.Response(200, type(path), Files.readAllBytes(file)));
                }
            });
        }
    }

    private static String type(String path) {
        if (path.endsWith(".xml")) {
            return "text/xml;charset=utf-8";
        }
        return path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }
}
