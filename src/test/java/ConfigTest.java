/*
 * Checks that Config picks a client jar and a JDK archive for each operating system by reading the
 * os.name system property when each getter is called. The test sets the property to three values
 * in turn and restores the original afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import main.java.Config;

import org.junit.jupiter.api.Test;

class ConfigTest
{
    @Test
    void eachOperatingSystemGetsItsOwnClientAndJdk()
    {
        String osName = System.getProperty("os.name");
        try
        {
            System.setProperty("os.name", "Windows 10");
            assertEquals(Config.DOWNLOADS_URL + "Zaryx-Client.jar", Config.getClientUrl());
            assertEquals(Config.DOWNLOADS_URL + "jdk-11.zip", Config.getJdkUrl());

            System.setProperty("os.name", "Mac OS X");
            assertEquals(Config.DOWNLOADS_URL + "Zaryx-Client-mac.jar", Config.getClientUrl());
            assertEquals(Config.DOWNLOADS_URL + "jdk-11-mac.zip", Config.getJdkUrl());

            System.setProperty("os.name", "Linux");
            assertEquals(Config.DOWNLOADS_URL + "Zaryx-Client-linux.jar", Config.getClientUrl());
            assertEquals(Config.DOWNLOADS_URL + "jdk-11-linux.zip", Config.getJdkUrl());
        }
        finally
        {
            // Restoring in finally means a failed assertion still leaves the real os.name in place
            // for other tests sharing this JVM.
            System.setProperty("os.name", osName);
        }
    }
}
