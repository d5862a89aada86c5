/*
 * Shows a borderless splash window with a logo and a progress bar, then uses a background
 * SwingWorker to prepare the local install and start the client jar in a separate JVM. The worker
 * runs its steps in order: create the home, cache and Java folders; make sure a java executable
 * exists under the Java folder, downloading and extracting a JDK zip if not; bring the client jar
 * up to date; then bring the cache up to date. The client and cache checks compare a remote
 * version number, with a fallback when that number can't be read. Every download goes through
 * downloadFile, which streams into a .tmp file, moves it into place, and reports progress through
 * the shared readBytes counter, so each caller resets that counter and the bar first. When the
 * worker ends, done() runs on the Swing thread and either starts the client and exits, or shows an
 * error dialog and exits with status 1.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import main.java.Config;

import org.apache.commons.codec.digest.DigestUtils;

public class Main
{
    /**
     * The splash window, which also serves as the parent of the error dialog in done().
     */
    private JFrame frame;
    /**
     * Created on the Swing thread in the constructor and afterwards changed only through
     * SwingUtilities.invokeLater, because the worker runs off that thread.
     */
    private JProgressBar progress;
    /**
     * Running byte total for the download in progress. downloadFile only adds to it, so checkJava,
     * updateClient and checkCache set it to 0 first; otherwise a second download would report the
     * first one's bytes in its percentage.
     */
    private long readBytes;

    public Main() throws Exception
    {
        // These defaults are read when the bar's UI delegate is installed, so they must be set
        // before createProgressBar. The selection colors are the text colors over the unfilled and
        // filled parts, swapped so the label stays readable against each fill.
        UIManager.put("ProgressBar.selectionBackground", Config.FOREGROUND);
        UIManager.put("ProgressBar.selectionForeground", Config.BACKGROUND);
        UIManager.put("ProgressBar.foreground", Config.FOREGROUND);
        UIManager.put("ProgressBar.background", Config.BACKGROUND);

        frame = new JFrame("Zaryx");
        setIconImage(frame);

        progress = createProgressBar();
        JLabel label = createLogoLabel();

        frame.getContentPane().add(label, BorderLayout.NORTH);
        frame.add(progress, BorderLayout.CENTER);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(Config.LOGO_WIDTH, Config.LOGO_HEIGHT);
        frame.setLocationRelativeTo(null);
        // setUndecorated must be called before pack or setVisible make the frame displayable, and
        // a translucent background color such as the one on the next line needs an undecorated
        // frame.
        frame.setUndecorated(true);
        frame.setBackground(new Color(0, 0, 0, 0));
        // pack resizes the window to the preferred sizes of the logo label and the 400x30 bar, so
        // the final size comes from those components.
        frame.pack();
        frame.setVisible(true);

        // Started only after the window is visible, so the constructor returns at once while the
        // Swing thread keeps the program running.
        loadResourcesInBackground();
    }

    private void setIconImage(JFrame frame)
    {
        try
        {
            // requireNonNull turns a missing resource into a NullPointerException, which the catch
            // below prints, so a missing icon doesn't stop startup.
            BufferedImage bi = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("main/resources/Zaryx.png")));
            if (bi != null)
            {
                frame.setIconImage(bi);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private JProgressBar createProgressBar()
    {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setForeground(Config.FOREGROUND);
        progressBar.setBackground(Config.BACKGROUND);
        progressBar.setStringPainted(true);
        progressBar.setString("Initializing...");
        progressBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        progressBar.setPreferredSize(new Dimension(400, 30));
        return progressBar;
    }

    private JLabel createLogoLabel()
    {
        // Unlike the icon, a missing logo throws out of the constructor and so out of main.
        ImageIcon icon = new ImageIcon(
                Objects.requireNonNull(Main.class.getResource("main/resources/zaryxlogo.png"))
        );

        JLabel label = new JLabel(icon);
        label.setBackground(new Color(0, 0, 0, 0));
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

        return label;
    }

    private void loadResourcesInBackground()
    {
        SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                // doInBackground runs on a worker thread, so each status change is queued onto the
                // Swing thread.
                SwingUtilities.invokeLater(() -> progress.setString("Checking folders..."));
                ensureDirectoryExists(new File(Config.HOME_PATH));
                ensureDirectoryExists(new File(Config.CLIENT_CACHE_PATH));
                ensureDirectoryExists(new File(Config.JAVA_PATH));
                // Short pauses keep each status message on screen long enough to be read.
                Thread.sleep(250);

                System.out.println("[LAUNCHER] Operating system: " + Config.getOperatingSystem());

                SwingUtilities.invokeLater(() -> progress.setString("Checking Java environment..."));
                checkJava();
                Thread.sleep(250);

                SwingUtilities.invokeLater(() -> progress.setString("Updating client..."));
                File file = updateClient();

                if (file == null || !file.exists())
                {
                    throw new IOException("Client jar was not downloaded.");
                }

                Thread.sleep(250);

                SwingUtilities.invokeLater(() -> progress.setString("Checking cache..."));
                // checkCache reports failure by throwing, and that exception ends the worker and
                // reaches done() through get().
                checkCache();

                if (file == null || !file.exists())
                {
                    throw new IOException("Client jar was not downloaded.");
                }

                return null;
            }

            @Override
            protected void done()
            {
                try
                {
                    get();

                    // Checks the configured jar path again, not the File returned by updateClient,
                    // before handing it to launch.
                    File clientJar = new File(Config.CLIENT_JAR_PATH);

                    if (!clientJar.exists())
                    {
                        throw new IOException("Client jar was not found: " + clientJar.getAbsolutePath());
                    }

                    // launch ends the JVM with status 0 once the client process has started.
                    launch(clientJar);
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    JOptionPane.showMessageDialog(
                            frame,
                            "Failed to launch Zaryx. Check the console for details.",
                            "Launch Error",
                            JOptionPane.ERROR_MESSAGE
                    );

                    System.exit(1);
                }
            }
        };

        worker.execute();
    }

    /**
     * Keeps the installed cache when its four core files exist and the local and remote versions
     * match (for example local 7, remote 7), or when the remote version can't be read. Otherwise
     * it downloads and checks the zip, removes the old files, extracts, flattens a nested folder
     * and verifies. It throws when any of those checks fails.
     */
    private void checkCache() throws Exception
    {
        File cacheRoot = new File(Config.CLIENT_CACHE_PATH);
        File cacheZip = new File(Config.CACHE_DOWNLOAD_PATH);
        File localVersionFile = new File(Config.LOCAL_CACHE_VERSION_PATH);

        ensureDirectoryExists(cacheRoot);

        int remoteCacheVersion = getRemoteVersion(Config.CACHE_VERSION_URL);
        int localCacheVersion = getLocalVersion(localVersionFile);

        System.out.println("[CACHE] Local version: " + localCacheVersion);
        System.out.println("[CACHE] Remote version: " + remoteCacheVersion);

        // The remote > -1 test stops an unreadable remote version from matching a missing local
        // version file, since both read as -1; that case goes to the next branch.
        if (isCacheInstalled()
                && remoteCacheVersion > -1
                && localCacheVersion == remoteCacheVersion)
        {
            System.out.println("[CACHE] Cache is already up to date.");
            System.out.println("[CACHE] Found: " + Config.REQUIRED_CACHE_FILE);
            return;
        }

        // If the cache is missing and the remote version is unreadable, execution falls through
        // and downloads anyway, but no version is recorded at the end.
        if (isCacheInstalled() && remoteCacheVersion == -1)
        {
            System.out.println("[CACHE] Cache exists, but remote cache version could not be read.");
            System.out.println("[CACHE] Skipping cache download to avoid unnecessary redownload.");
            return;
        }

        if (isCacheInstalled())
        {
            System.out.println("[CACHE] Cache update found. Downloading new cache...");
        }
        else
        {
            System.out.println("[CACHE] Cache missing or incomplete. Downloading fresh cache...");
        }

        System.out.println("[CACHE] URL: " + Config.CACHE_URL);

        // Removes a zip left over from an earlier run before the new download.
        deleteFile(cacheZip);

        readBytes = 0;
        SwingUtilities.invokeLater(() -> progress.setValue(0));
        downloadFile(Config.CACHE_URL, cacheZip, "CACHE");

        if (!cacheZip.exists() || cacheZip.length() <= 0)
        {
            throw new IOException("[CACHE] Cache zip was not downloaded.");
        }

        // A 2xx response can still carry an error page; the signature test catches that, and the
        // preview prints the first 500 bytes for diagnosis.
        if (!isValidZip(cacheZip))
        {
            System.out.println("[CACHE] Downloaded file is not a valid zip.");
            System.out.println("[CACHE] File: " + cacheZip.getAbsolutePath());
            System.out.println("[CACHE] Size: " + cacheZip.length() + " bytes");
            printFilePreview(cacheZip, 500);

            throw new IOException("[CACHE] Invalid cache zip. The server returned something other than the actual zip.");
        }

        // Old files are removed only after the new zip has passed the signature check, so a bad
        // download leaves the existing cache in place. Clearing before extraction keeps files from
        // the old version from mixing with the new ones.
        clearOldCacheFiles();

        unZip("Cache", cacheZip);

        // Runs after extraction because the archive may wrap the cache files in a top-level
        // folder.
        normalizeCacheFolder(cacheRoot);
        deleteFile(cacheZip);

        if (!isCacheInstalled())
        {
            System.out.println("[CACHE] Cache zip extracted, but expected cache files were not found.");
            System.out.println("[CACHE] Expected required file:");
            System.out.println("[CACHE] " + Config.REQUIRED_CACHE_FILE);
            System.out.println("[CACHE] Extracted folder tree:");
            printFolderTree(cacheRoot, 0, 5);

            throw new IOException("[CACHE] Cache extracted but required files are missing.");
        }

        // The version is recorded only when known. After an unknown-version install, the next run
        // with a readable remote version finds a mismatch and downloads again.
        if (remoteCacheVersion > -1)
        {
            writeLocalVersion(localVersionFile, remoteCacheVersion);
        }

        System.out.println("[CACHE] Cache installed successfully.");
    }

    private boolean isCacheInstalled()
    {
        File cacheDir = new File(Config.CLIENT_CACHE_PATH);

        if (!cacheDir.exists())
        {
            return false;
        }

        // All four of these files must exist. Other index files are not checked.
        File mainDat = new File(cacheDir, "main_file_cache.dat");
        File mainDat2 = new File(cacheDir, "main_file_cache.dat2");
        File idx0 = new File(cacheDir, "main_file_cache.idx0");
        File idx1 = new File(cacheDir, "main_file_cache.idx1");

        return mainDat.exists()
                && mainDat2.exists()
                && idx0.exists()
                && idx1.exists();
    }

    /**
     * Searches the whole Java folder for a java executable and downloads the JDK only when none is
     * found. Extraction goes into JAVA_PATH, after which the search is repeated.
     */
    private void checkJava() throws Exception
    {
        ensureDirectoryExists(new File(Config.JAVA_PATH));

        File javaExecutable = findJavaExecutable();

        if (javaExecutable != null && javaExecutable.exists())
        {
            System.out.println("[JAVA] Found Java at: " + javaExecutable.getAbsolutePath());
            return;
        }

        File zipFile = new File(Config.JAVA_DOWNLOAD_PATH);

        readBytes = 0;
        SwingUtilities.invokeLater(() -> progress.setValue(0));

        deleteFile(zipFile);

        System.out.println("[JAVA] Java not found. Downloading bundled JDK...");

        String jdkUrl = Config.getJdkUrl();

        System.out.println("[JAVA] OS: " + Config.getOperatingSystem());
        System.out.println("[JAVA] URL: " + jdkUrl);

        downloadFile(jdkUrl, zipFile, "JAVA");

        if (!zipFile.exists() || zipFile.length() <= 0)
        {
            throw new IOException("[JAVA] JDK zip was not downloaded.");
        }

        if (!isValidZip(zipFile))
        {
            System.out.println("[JAVA] Downloaded JDK file is not a valid zip.");
            System.out.println("[JAVA] File: " + zipFile.getAbsolutePath());
            System.out.println("[JAVA] Size: " + zipFile.length() + " bytes");
            printFilePreview(zipFile, 500);

            throw new IOException("[JAVA] Invalid JDK zip. The server returned something other than the actual zip.");
        }

        unZip("Java", zipFile);
        deleteFile(zipFile);

        javaExecutable = findJavaExecutable();

        if (javaExecutable != null && javaExecutable.exists())
        {
            javaExecutable.setExecutable(true, false);
            System.out.println("[JAVA] Java ready at: " + javaExecutable.getAbsolutePath());
            return;
        }

        System.out.println("[JAVA] JDK was downloaded/extracted, but java was not found.");
        System.out.println("[JAVA] Extracted folder tree:");
        // Prints up to six levels of the extracted tree so the log shows where the archive put its
        // files.
        printFolderTree(new File(Config.JAVA_PATH), 0, 6);

        throw new IOException("[JAVA] java was not found inside extracted JDK.");
    }

    /**
     * Keeps the jar when the local and remote version numbers match. When the remote number can't
     * be read, it keeps the jar if its MD5 equals that of the remote file. Otherwise it downloads
     * the jar straight onto the same path.
     */
    private File updateClient() throws Exception
    {
        ensureDirectoryExists(new File(Config.HOME_PATH));

        File file = new File(Config.CLIENT_JAR_PATH);
        File localVersionFile = new File(Config.LOCAL_CLIENT_VERSION_PATH);

        int remoteClientVersion = getRemoteVersion(Config.CLIENT_VERSION_URL);
        int localClientVersion = getLocalVersion(localVersionFile);

        System.out.println("[CLIENT] Local version: " + localClientVersion);
        System.out.println("[CLIENT] Remote version: " + remoteClientVersion);

        if (file.exists()
                && remoteClientVersion > -1
                && localClientVersion == remoteClientVersion)
        {
            System.out.println("[CLIENT] Client is already up to date.");
            return file;
        }

        String clientUrl = Config.getClientUrl();

        // This fallback reads the whole remote file to hash it, so a mismatch means the jar is
        // fetched twice: once here and once by downloadFile.
        if (file.exists()
                && remoteClientVersion == -1
                && remoteFileMatches(file, clientUrl))
        {
            System.out.println("[CLIENT] Client is already up to date by MD5 fallback.");
            return file;
        }

        readBytes = 0;
        SwingUtilities.invokeLater(() -> progress.setValue(0));

        System.out.println("[CLIENT] Downloading client...");
        System.out.println("[CLIENT] OS: " + Config.getOperatingSystem());
        System.out.println("[CLIENT] URL: " + clientUrl);

        // Because downloadFile writes to a .tmp file and moves it only after a full transfer, a
        // failed download leaves the previous jar in place.
        downloadFile(clientUrl, file, "CLIENT");

        if (!file.exists() || file.length() <= 0)
        {
            throw new IOException("[CLIENT] Client jar was not downloaded.");
        }

        if (remoteClientVersion > -1)
        {
            writeLocalVersion(localVersionFile, remoteClientVersion);
        }

        System.out.println("[CLIENT] Client ready: " + file.getAbsolutePath());
        return file;
    }

    private boolean remoteFileMatches(File localFile, String remoteUrl)
    {
        // Both streams are hashed in full. Any failure to open or read either one returns false,
        // which leads to a fresh download.
        try (InputStream localStream = Files.newInputStream(localFile.toPath());
             InputStream remoteStream = new URL(remoteUrl).openStream())
        {
            String localMd5 = DigestUtils.md5Hex(localStream);
            String remoteMd5 = DigestUtils.md5Hex(remoteStream);

            return localMd5.equalsIgnoreCase(remoteMd5);
        }
        catch (Exception e)
        {
            System.out.println("[CLIENT] Unable to compare client MD5. Redownloading client.");
            return false;
        }
    }

    private void downloadFile(String fileUrl, File destination, String label) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();

        // HttpURLConnection follows redirects only within the same protocol. A redirect between
        // http and https comes back as a 3xx and fails the status check below.
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        // Waits 15 seconds to connect and up to 180 seconds between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(180000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "ZaryxLauncher/1.0");
        connection.setRequestProperty("Accept", "application/zip,application/java-archive,application/octet-stream,*/*");

        // Sends the request. Only 2xx responses continue; any other code throws before a temp file
        // is created.
        int responseCode = connection.getResponseCode();

        if (responseCode < 200 || responseCode >= 300)
        {
            throw new IOException("[" + label + "] Download failed. HTTP response code: " + responseCode);
        }

        long contentLength = connection.getContentLengthLong();
        String contentType = connection.getContentType();

        System.out.println("[" + label + "] Final URL: " + connection.getURL());
        System.out.println("[" + label + "] Content-Type: " + contentType);
        System.out.println("[" + label + "] Content-Length: " + contentLength);

        // JProgressBar works in ints, and an unknown length arrives as -1. Example: a
        // Content-Length of 52,428,800 sets the maximum to 52428800, and the bar's value then
        // tracks raw bytes read.
        if (contentLength > 0 && contentLength <= Integer.MAX_VALUE)
        {
            SwingUtilities.invokeLater(() -> progress.setMaximum((int) contentLength));
        }
        else
        {
            SwingUtilities.invokeLater(() -> progress.setMaximum(100));
        }

        File parent = destination.getParentFile();
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }

        // Download into a temporary file first so a broken transfer never replaces the existing file
        File tempFile = new File(destination.getAbsolutePath() + ".tmp");
        // Clears a .tmp file left behind by an earlier interrupted download.
        deleteFile(tempFile);

        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream()); BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile), 256000))
        {
            byte[] data = new byte[256000];
            int read;

            while ((read = in.read(data, 0, data.length)) != -1)
            {
                readBytes += read;

                // The lambda needs an effectively final copy, and the copy also freezes the count
                // for this chunk, since readBytes keeps changing before the queued update runs.
                long finalReadBytes = readBytes;

                SwingUtilities.invokeLater(() ->
                {
                    if (contentLength > 0)
                    {
                        // Example: 13,107,200 bytes read of 52,428,800 gives 25.00%.
                        double percent = (double) finalReadBytes / contentLength * 100D;
                        progress.setString("Downloading " + label + " - " + String.format("%.2f", percent) + "%");

                        if (finalReadBytes <= Integer.MAX_VALUE)
                        {
                            progress.setValue((int) finalReadBytes);
                        }
                    }
                    else
                    {
                        progress.setString("Downloading " + label + "...");
                    }
                });

                out.write(data, 0, read);
            }
        }

        // The move happens only after the try block has closed and flushed the output. A read
        // failure throws before this line, leaving the .tmp file and the old destination
        // untouched.
        Files.move(tempFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);

        System.out.println("[" + label + "] Downloaded to: " + destination.getAbsolutePath());
        System.out.println("[" + label + "] Downloaded size: " + destination.length() + " bytes");
    }

    private void unZip(String type, File file) throws IOException
    {
        File destinationFolder;

        // Any type other than "Cache", ignoring case, extracts into the Java folder.
        if (type.equalsIgnoreCase("Cache"))
        {
            destinationFolder = new File(Config.CLIENT_CACHE_PATH);
        }
        else
        {
            destinationFolder = new File(Config.JAVA_PATH);
        }

        ensureDirectoryExists(destinationFolder);

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file)))
        {
            ZipEntry zipEntry;

            while ((zipEntry = zis.getNextEntry()) != null)
            {
                if (isIgnoredZipEntry(zipEntry.getName()))
                {
                    zis.closeEntry();
                    continue;
                }

                // An entry that escapes the destination throws and aborts the whole extraction;
                // files already written stay on disk.
                File newFile = safeZipFile(destinationFolder, zipEntry);

                if (zipEntry.isDirectory())
                {
                    newFile.mkdirs();
                }
                else
                {
                    // A file entry can appear without an earlier entry for its folder, so parent
                    // folders are created as needed.
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.exists())
                    {
                        parent.mkdirs();
                    }

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile)))
                    {
                        byte[] buffer = new byte[8192];
                        int length;

                        // ZipInputStream returns -1 at the end of the current entry, not of the
                        // archive, so this loop copies exactly one entry.
                        while ((length = zis.read(buffer)) != -1)
                        {
                            bos.write(buffer, 0, length);
                        }
                    }
                }

                zis.closeEntry();
            }
        }

        System.out.println("[" + type.toUpperCase() + "] Extraction complete.");
    }

    // Rejects entries that would resolve outside the destination folder
    private File safeZipFile(File destinationFolder, ZipEntry zipEntry) throws IOException
    {
        File destinationFile = new File(destinationFolder, zipEntry.getName());

        String destinationDirPath = destinationFolder.getCanonicalPath();
        String destinationFilePath = destinationFile.getCanonicalPath();

        // Both paths are canonical, so "..", "." and symlinks are resolved first. Example: with
        // destination /home/u/cache, the entry "../x" resolves to /home/u/x and is rejected. The
        // appended separator stops /home/u/cache2/x from passing the test, and it also rejects an
        // entry that resolves to the destination itself.
        if (!destinationFilePath.startsWith(destinationDirPath + File.separator))
        {
            throw new IOException("Blocked unsafe zip entry: " + zipEntry.getName());
        }

        return destinationFile;
    }

    private boolean isValidZip(File file)
    {
        // Fewer than 4 bytes can't hold the signature. Only the first four bytes are checked, not
        // the rest of the archive.
        if (file == null || !file.exists() || file.length() < 4)
        {
            return false;
        }

        try (FileInputStream inputStream = new FileInputStream(file))
        {
            byte[] header = new byte[4];
            int read = inputStream.read(header);

            if (read != 4)
            {
                return false;
            }

            // Zip local file header signature "PK\3\4"
            return header[0] == 0x50
                    && header[1] == 0x4B
                    && header[2] == 0x03
                    && header[3] == 0x04;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Does nothing if REQUIRED_CACHE_FILE already exists. Otherwise it finds the first
     * main_file_cache.dat2 depth-first and, if it sits in a subfolder, moves that subfolder's
     * contents up to the cache root. Example: an entry cache/main_file_cache.dat2 extracts into
     * the root's cache folder, whose children then move into the root; the emptied subfolder
     * stays.
     */
    private void normalizeCacheFolder(File cacheRoot)
    {
        File requiredFile = new File(Config.REQUIRED_CACHE_FILE);

        if (requiredFile.exists())
        {
            return;
        }

        File foundDat2 = findFile(cacheRoot, "main_file_cache.dat2");

        if (foundDat2 == null)
        {
            return;
        }

        File actualCacheFolder = foundDat2.getParentFile();

        if (actualCacheFolder == null)
        {
            return;
        }

        if (actualCacheFolder.equals(cacheRoot))
        {
            return;
        }

        System.out.println("[CACHE] Cache files were nested inside:");
        System.out.println("[CACHE] " + actualCacheFolder.getAbsolutePath());
        System.out.println("[CACHE] Moving nested cache files into:");
        System.out.println("[CACHE] " + cacheRoot.getAbsolutePath());

        moveChildren(actualCacheFolder, cacheRoot);
    }

    /**
     * Removes a fixed list of folders and files under the cache root. Anything not named here
     * survives a cache update.
     */
    private void clearOldCacheFiles()
    {
        File cacheRoot = new File(Config.CLIENT_CACHE_PATH);

        deleteDirectory(new File(cacheRoot, "error_logs"));
        deleteDirectory(new File(cacheRoot, "etc"));
        deleteDirectory(new File(cacheRoot, "media_archives"));
        deleteDirectory(new File(cacheRoot, "okhttp"));
        deleteDirectory(new File(cacheRoot, "osrs"));
        deleteDirectory(new File(cacheRoot, "sounds"));
        deleteDirectory(new File(cacheRoot, "sprites"));
        deleteDirectory(new File(cacheRoot, "profiles2"));
        deleteDirectory(new File(cacheRoot, "resource-packs-repository"));
        deleteDirectory(new File(cacheRoot, "screenshots"));
        deleteDirectory(new File(cacheRoot, "cache"));

        deleteFile(new File(cacheRoot, "accounts.dat"));
        deleteFile(new File(cacheRoot, "itemstats.dat"));
        deleteFile(new File(cacheRoot, "main_file_cache.dat"));
        deleteFile(new File(cacheRoot, "main_file_cache.dat2"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx0"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx1"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx2"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx3"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx4"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx5"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx6"));
        deleteFile(new File(cacheRoot, "main_file_cache.idx7"));
        deleteFile(new File(cacheRoot, "version.dat"));
    }

    private void moveChildren(File sourceFolder, File destinationFolder)
    {
        File[] children = sourceFolder.listFiles();

        if (children == null)
        {
            return;
        }

        // Each existing destination is deleted first, whether file or folder. A failed move is
        // logged and the loop goes on with the remaining children.
        destinationFolder.mkdirs();

        for (File child : children)
        {
            File destination = new File(destinationFolder, child.getName());

            if (destination.exists())
            {
                deleteDirectory(destination);
            }

            try
            {
                Files.move(child.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (Exception e)
            {
                System.out.println("[CACHE] Failed to move: " + child.getAbsolutePath());
                e.printStackTrace();
            }
        }
    }

    private File findJavaExecutable()
    {
        File javaFolder = new File(Config.JAVA_PATH);

        if (!javaFolder.exists() || !javaFolder.isDirectory())
        {
            return null;
        }

        String os = System.getProperty("os.name").toLowerCase();
        // Windows needs the .exe name; every other OS name uses plain java.
        String executableName = os.contains("win") ? "java.exe" : "java";

        File javaExecutable = findFile(javaFolder, executableName);

        if (javaExecutable != null && javaExecutable.exists())
        {
            // Extraction through FileOutputStream doesn't keep Unix permission bits, so the found
            // binary gets execute permission for all users before it is run.
            javaExecutable.setExecutable(true, false);
        }

        return javaExecutable;
    }

    /**
     * Depth-first, case-insensitive search that returns the first regular file with the given
     * name. Entries are visited in listFiles order, which the platform doesn't define, so when
     * several matches exist the one returned depends on the file system.
     */
    private File findFile(File folder, String fileName)
    {
        if (folder == null || !folder.exists())
        {
            return null;
        }

        File[] files = folder.listFiles();

        if (files == null)
        {
            return null;
        }

        for (File file : files)
        {
            if (file.isFile() && file.getName().equalsIgnoreCase(fileName))
            {
                return file;
            }

            if (file.isDirectory())
            {
                File found = findFile(file, fileName);

                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }

    private void launch(File file) throws Exception
    {
        File javaFile = findJavaExecutable();

        String javaLoc;

        if (javaFile != null && javaFile.exists())
        {
            javaLoc = javaFile.getAbsolutePath();
        }
        else
        {
            // With no bundled java found, the bare command name relies on the system PATH.
            javaLoc = "java";
        }

        System.out.println("[LAUNCH] Using Java: " + javaLoc);
        System.out.println("[LAUNCH] Launching client: " + file.getAbsolutePath());

        ProcessBuilder pb = new ProcessBuilder(
                javaLoc,
                "-Xms512M",
                "-Xmx1024M",
                "-jar",
                file.getName()
        );

        // The working directory is the jar's folder, which is why only the jar's name is passed
        // after -jar.
        pb.directory(file.getParentFile());
        // The client shares the launcher's console streams. The JVM then exits right after start,
        // and the child process keeps running on its own.
        pb.inheritIO();
        pb.start();

        System.exit(0);
    }

    private void ensureDirectoryExists(File directory) throws IOException
    {
        // Checked first because mkdirs returns false for a path that already exists. An existing
        // plain file at the path also counts as present.
        if (directory.exists())
        {
            return;
        }

        if (!directory.mkdirs())
        {
            throw new IOException("Unable to create directory: " + directory.getAbsolutePath());
        }
    }

    private void deleteFile(File file)
    {
        if (file != null && file.exists())
        {
            // The result of delete is ignored, so a file that can't be removed stays without any
            // error.
            file.delete();
        }
    }

    private void deleteDirectory(File file)
    {
        if (file == null || !file.exists())
        {
            return;
        }

        // Children are deleted before their parent, since a folder must be empty to be deleted.
        // For a plain file listFiles returns null, so this also deletes single files.
        File[] children = file.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                deleteDirectory(child);
            }
        }

        file.delete();
    }

    private void printFolderTree(File folder, int depth, int maxDepth)
    {
        // Example: called with depth 0 and maxDepth 5, it prints the root plus five levels below
        // it.
        if (folder == null || !folder.exists() || depth > maxDepth)
        {
            return;
        }

        StringBuilder prefix = new StringBuilder();

        for (int i = 0; i < depth; i++)
        {
            prefix.append("  ");
        }

        System.out.println(prefix + "- " + folder.getName());

        File[] files = folder.listFiles();

        if (files == null)
        {
            return;
        }

        int shown = 0;

        for (File file : files)
        {
            // Shows at most 40 entries per folder, counting files and folders alike.
            if (shown >= 40)
            {
                System.out.println(prefix + "  ...");
                break;
            }

            if (file.isDirectory())
            {
                printFolderTree(file, depth + 1, maxDepth);
            }
            else
            {
                System.out.println(prefix + "  - " + file.getName());
            }

            shown++;
        }
    }

    private void printFilePreview(File file, int maxChars)
    {
        try (FileInputStream inputStream = new FileInputStream(file))
        {
            // The buffer is sized to the smaller of maxChars and the file length. A single read
            // may fill less than that, so only the bytes read are decoded, using the platform
            // charset.
            byte[] buffer = new byte[Math.min(maxChars, (int) file.length())];
            int read = inputStream.read(buffer);

            if (read > 0)
            {
                String preview = new String(buffer, 0, read);
                System.out.println("[DEBUG] File preview:");
                System.out.println(preview);
            }
        }
        catch (Exception e)
        {
            System.out.println("[DEBUG] Could not read file preview: " + e.getMessage());
        }
    }

    // Skips macOS metadata entries that archivers add to zip files
    private boolean isIgnoredZipEntry(String entryName)
    {
        // Backslashes are converted so entries written with Windows separators are matched the
        // same way. Example: foo\._bar gives the file name ._bar, which is skipped.
        String normalized = entryName.replace("\\", "/");
        String fileName = normalized.substring(normalized.lastIndexOf("/") + 1);

        return normalized.startsWith("__MACOSX/")
                || normalized.contains("/__MACOSX/")
                || fileName.equals(".DS_Store")
                || fileName.startsWith("._");
    }

    /**
     * Reads the first line of the response as an integer. Returns -1 when the line is blank, the
     * URL can't be read or the text isn't a number, and callers treat -1 as unknown.
     */
    private int getRemoteVersion(String versionUrl)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(versionUrl).openStream())))
        {
            String line = reader.readLine();
            if (line == null || line.trim().isEmpty())
            {
                return -1;
            }

            return Integer.parseInt(line.trim());
        }
        catch (Exception e)
        {
            System.out.println("[VERSION] Unable to read remote version from: " + versionUrl);
            return -1;
        }
    }

    private int getLocalVersion(File versionFile)
    {
        // A missing file throws FileNotFoundException, so a first run reads as version -1.
        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile)))
        {
            String line = reader.readLine();
            if (line == null || line.trim().isEmpty())
            {
                return -1;
            }

            return Integer.parseInt(line.trim());
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Overwrites the file with the bare number and no newline. A failed write is only logged, so
     * the next run sees a mismatch and downloads again.
     */
    private void writeLocalVersion(File versionFile, int version)
    {
        try
        {
            File parent = versionFile.getParentFile();
            if (parent != null && !parent.exists())
            {
                parent.mkdirs();
            }

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile)))
            {
                writer.write(String.valueOf(version));
            }

            System.out.println("[VERSION] Wrote local version " + version + " to " + versionFile.getAbsolutePath());
        }
        catch (Exception e)
        {
            System.out.println("[VERSION] Unable to write local version file: " + versionFile.getAbsolutePath());
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("[LAUNCHER] UPDATED VERSION CHECK MAIN IS RUNNING");
        // Builds the window on the main thread, then returns while the worker and the Swing thread
        // carry on.
        new Main();
    }
}
