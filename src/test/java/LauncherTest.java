/*
 * Each test drives the launcher end to end. It starts an HTTP server on a free loopback port that
 * serves byte arrays from the files map and logs every requested name. It then runs Main in a
 * child JVM whose user.home is a temporary directory and whose zaryx.downloads points at that
 * server. Between runs, tests change the map to raise remote versions, drop files or serve broken
 * archives. They then check the installed files, the request log and the record left by the
 * downloaded java script.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import main.java.Config;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the launcher as its users do, in a JVM of its own, against a download server on this
 * machine. The JDK it downloads is a bin/java script that records how the client was launched.
 */
class LauncherTest
{
    /**
     * The server holds only the Linux client and JDK names, which Config chooses when os.name is
     * "Linux".
     */
    private static final String CLIENT = "Zaryx-Client-linux.jar";

    @TempDir
    Path home;

    /**
     * Concurrent because server threads read it while the test thread changes it between runs.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Handler threads append names in arrival order while the test thread reads and clears the
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Path launcherHome;
    private Path launchRecord;

    @BeforeEach
    void serveDownloads() throws IOException
    {
        // Port 0 lets the system choose a free port, which run reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Dropping the leading slash turns "/cache.zip" into the map key "cache.zip".
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            byte[] body = files.get(name);
            // A length of -1 sends a 404 with no body; otherwise the exact body length is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        // Resolves Config.PATH_NAME against the same temporary home that run passes as user.home.
        launcherHome = home.resolve(Config.PATH_NAME);
        launchRecord = home.resolve("launched.txt");
        // The script writes its working directory and arguments to a temporary file, then renames
        // it, so awaitLaunch never reads a half-written record.
        files.put("jdk-11-linux.zip", zip("jdk/bin/java",
                "#!/bin/sh\necho \"$PWD $*\" > '" + launchRecord + ".tmp' && mv '" + launchRecord + ".tmp' '" + launchRecord + "'\n"));
        files.put("client-version.txt", text("1"));
        files.put(CLIENT, text("client one"));
        files.put("cache-version.txt", text("1"));
        files.put("cache.zip", cacheZip("cache one"));
    }

    @AfterEach
    void stopServer()
    {
        server.stop(0);
    }

    @Test
    void firstInstallSetsEverythingUpAndLaunchesTheClient() throws Exception
    {
        // A null error means Main must exit with status 0.
        run(null);

        Path java = launcherHome.resolve("java/jdk/bin/java");
        assertTrue(Files.isExecutable(java));
        assertArrayEquals(text("client one"), Files.readAllBytes(launcherHome.resolve("Zaryx.jar")));
        assertEquals("cache one", Files.readString(launcherHome.resolve("cache/main_file_cache.idx1")));
        assertEquals("1", Files.readString(launcherHome.resolve("client-version.dat")));
        assertEquals("1", Files.readString(launcherHome.resolve("cache/cache-version.dat")));
        // The record shows that the client ran in the launcher directory with these heap flags and
        // jar.
        assertEquals(launcherHome + " -Xms512M -Xmx1024M -jar Zaryx.jar", awaitLaunch());
    }

    @Test
    void upToDateRunDownloadsNothingUntilRemoteVersionsRise() throws Exception
    {
        run(null);
        // Clearing here leaves only the second run's requests in the log.
        requests.clear();

        run(null);
        // An up-to-date install fetches the two version files and nothing else: no JDK, client or
        // cache.
        assertEquals(List.of("client-version.txt", "cache-version.txt"), requests);

        files.put("client-version.txt", text("2"));
        files.put(CLIENT, text("client two"));
        files.put("cache-version.txt", text("2"));
        files.put("cache.zip", cacheZip("cache two"));
        // This file is not in the new archive, so its removal shows that the old cache is cleared
        // before extraction.
        Path oldCacheFile = Files.writeString(launcherHome.resolve("cache/main_file_cache.idx2"), "cache one");
        run(null);

        assertFalse(Files.exists(oldCacheFile));

        assertArrayEquals(text("client two"), Files.readAllBytes(launcherHome.resolve("Zaryx.jar")));
        assertEquals("cache two", Files.readString(launcherHome.resolve("cache/main_file_cache.dat")));
        assertEquals("2", Files.readString(launcherHome.resolve("client-version.dat")));
        assertEquals("2", Files.readString(launcherHome.resolve("cache/cache-version.dat")));
    }

    @Test
    void withoutClientVersionTheClientIsComparedByMd5() throws Exception
    {
        // With no remote client version, the launcher must compare the client by MD5.
        files.remove("client-version.txt");
        run(null);
        requests.clear();

        String output = run(null);
        assertTrue(output.contains("Client is already up to date by MD5 fallback."), output);
        // One client request: the download used for the digest comparison, with no reinstall.
        assertEquals(1, Collections.frequency(requests, CLIENT));

        files.put(CLIENT, text("client two"));
        requests.clear();
        run(null);
        // Two requests once the content differs, and the new bytes must end up installed.
        assertEquals(2, Collections.frequency(requests, CLIENT));
        assertArrayEquals(text("client two"), Files.readAllBytes(launcherHome.resolve("Zaryx.jar")));
    }

    @Test
    void nestedCacheIsLiftedAndKeptWhileItsRemoteVersionIsMissing() throws Exception
    {
        // The archive wraps the cache in a folder and adds metadata entries. The cache files must
        // be lifted to the cache root and the metadata left out.
        files.put("cache.zip", zip("__MACOSX/Zaryx Cache/._main_file_cache.dat2", "metadata",
                "Zaryx Cache/.DS_Store", "metadata",
                "Zaryx Cache/main_file_cache.dat", "cache one", "Zaryx Cache/main_file_cache.dat2", "cache one",
                "Zaryx Cache/main_file_cache.idx0", "cache one", "Zaryx Cache/main_file_cache.idx1", "cache one"));
        run(null);

        Path cache = launcherHome.resolve("cache");
        assertEquals("cache one", Files.readString(cache.resolve("main_file_cache.dat2")));
        assertFalse(Files.exists(cache.resolve("__MACOSX")));
        assertFalse(Files.exists(cache.resolve(".DS_Store")));

        // With the remote cache version gone, the installed cache must be kept and cache.zip never
        // requested.
        files.remove("cache-version.txt");
        files.put("cache.zip", cacheZip("cache two"));
        requests.clear();
        run(null);
        assertFalse(requests.contains("cache.zip"));
        assertEquals("cache one", Files.readString(cache.resolve("main_file_cache.dat2")));
    }

    @ParameterizedTest
    @CsvSource({
            "not a zip, Invalid cache zip",
            "escaping entry, Blocked unsafe zip entry: ../escaped.dat",
            "no cache files, Cache extracted but required files are missing",
            "client missing, Download failed. HTTP response code: 404"
    })
    void failureEndsInTheErrorAndNeverLaunches(String fault, String error) throws Exception
    {
        // Each case breaks one download. The default case removes the client so its request gets a
        // 404.
        switch (fault)
        {
            case "not a zip":
                files.put("cache.zip", text("<html>not found</html>"));
                break;
            case "escaping entry":
                files.put("cache.zip", zip("../escaped.dat", "outside"));
                break;
            case "no cache files":
                files.put("cache.zip", zip("readme.txt", "no cache here"));
                break;
            default:
                files.remove(CLIENT);
        }

        run(error);

        // A "../escaped.dat" entry extracted under launcherHome/cache would land at
        // launcherHome/escaped.dat.
        assertFalse(Files.exists(launcherHome.resolve("escaped.dat")));
        // No record means the java script never ran, so nothing was launched.
        assertFalse(Files.exists(launchRecord));
    }

    /**
     * Runs Main until it exits, which must be with 0, or, given an error, until it prints that
     * error and waits at its error dialog, when the run is ended.
     */
    private String run(String error) throws Exception
    {
        // The class path holds the directory or jar containing Config and the commons-codec jar.
        String classPath = location(Config.class) + File.pathSeparator + location(DigestUtils.class);
        // Uses the same java binary that runs the tests.
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-Dzaryx.downloads=http://127.0.0.1:" + server.getAddress().getPort() + "/",
                "-cp", classPath,
                "Main"
        ).redirectErrorStream(true).start();

        // Synchronized, because the reader thread appends while this thread polls indexOf.
        StringBuffer output = new StringBuffer();
        // Draining the merged output stops the child blocking on a full pipe.
        Thread reader = new Thread(() ->
        {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = lines.readLine()) != null)
                {
                    output.append(line).append('\n');
                }
            }
            catch (IOException ignored)
            {
            }
        });
        reader.start();

        long deadline = System.currentTimeMillis() + 60000;
        // Waits until the child exits, 60 seconds pass, or the expected error text appears.
        while (process.isAlive() && System.currentTimeMillis() < deadline
                && (error == null || output.indexOf(error) < 0))
        {
            Thread.sleep(100);
        }
        // Always kills the child, which ends a run left waiting at its error dialog; waiting
        // afterwards makes exitValue valid. A run cut off at the deadline therefore fails the
        // zero-exit check.
        process.destroyForcibly().waitFor();
        // Bounded so that a reader still blocked on the stream cannot hang the test.
        reader.join(5000);

        if (error == null)
        {
            assertEquals(0, process.exitValue(), output.toString());
        }
        else
        {
            assertTrue(output.indexOf(error) >= 0, output.toString());
        }
        return output.toString();
    }

    private String awaitLaunch() throws Exception
    {
        // Polls up to 100 times at 100 ms, about ten seconds. If the record never appears,
        // readString throws.
        for (int i = 0; i < 100 && !Files.exists(launchRecord); i++)
        {
            Thread.sleep(100);
        }
        return Files.readString(launchRecord).trim();
    }

    private static String location(Class<?> type) throws Exception
    {
        // Gives the class-path entry, either a classes directory or a jar, that the class was
        // loaded from.
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    private static byte[] text(String content)
    {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] cacheZip(String content) throws IOException
    {
        // Four cache files, all holding the same content.
        return zip("main_file_cache.dat", content, "main_file_cache.dat2", content,
                "main_file_cache.idx0", content, "main_file_cache.idx1", content);
    }

    /** Entries given as name, content, name, content, ... */
    private static byte[] zip(String... entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            // Reads arguments in pairs; an odd count makes entries[i + 1] throw.
            for (int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(text(entries[i + 1]));
                zip.closeEntry();
            }
        }
        // Read only after the try block closes the stream, so the archive's central directory has
        // been written.
        return bytes.toByteArray();
    }
}
