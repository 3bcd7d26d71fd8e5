/*
 * Restarts the service on license acceptance by picking a command from the os.name property. It
 * ends the JVM with exit code 0 when no command applies or one fails.
 */
package ros;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestartHelper {

    private static final Logger log = LogManager.getLogger(RestartHelper.class);

    static String detectedOs() {
        // An absent property yields an empty string, which matches no branch and leads to
        // System.exit.
        return System.getProperty("os.name", "").toLowerCase();
    }

    /** Restarts the service through the OS service manager, or exits the process if that is not possible. */
    public static void restart() {
        String os = detectedOs();
        try {
            if (os.contains("windows")) {
                log.warn("License accepted — restarting ValleTia service (Windows/PowerShell)");
                // The PowerShell process is started but not awaited, so only a failure to launch
                // it reaches the exit fallback.
                Runtime.getRuntime().exec(new String[]{
                    "powershell", "-NonInteractive", "-WindowStyle", "Hidden",
                    "-Command", "Restart-Service ValleTia -Force"
                });
            } else if (os.contains("linux") || os.contains("unix") || os.contains("mac")) {
                log.warn("License accepted — restarting ValleTia service (systemctl)");
                // a host without that service (or without systemd) fails the command: fall back below
                Process p = Runtime.getRuntime().exec(new String[]{"systemctl", "restart", "valletia.service"});
                // Blocks until systemctl finishes; a nonzero code is turned into an exception so
                // the catch below exits the process.
                if (p.waitFor() != 0) {
                    throw new IllegalStateException("systemctl exit code " + p.exitValue());
                }
            } else {
                log.warn("License accepted — unknown OS, restarting via System.exit");
                System.exit(0);
            }
        } catch (Exception e) {
            log.warn("Restart command failed, falling back to System.exit: " + e.getMessage());
            System.exit(0);
        }
    }
}
