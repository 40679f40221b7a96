/*
 * Routes module install requests to one installer held in a static field. install() forwards to
 * it, or reports FAILED when none is set.
 */
package lib.shared.module;

/** Installs optional modules on request, through the installer the app sets. */
public final class ModuleManager {
    public enum Result {
        INSTALLED, FAILED
    }

    public interface Callback {
        void onResult(Result result);
    }

    /** Decides on, and installs, a requested module; the callback may be null. */
    public interface Installer {
        void requestModuleInstall(String module, Callback listener);
    }

    /**
     * Only one installer at a time; setInstaller replaces it, and null removes it.
     */
    private static Installer installer;

    private ModuleManager() {
    }

    public static void setInstaller(Installer moduleInstaller) {
        installer = moduleInstaller;
    }

    /** Asks the app's installer for the module; with no installer set the callback hears FAILED. */
    public static void install(String module, Callback callback) {
        if (installer != null) {
            installer.requestModuleInstall(module, callback);
        } else if (callback != null) {
            callback.onResult(Result.FAILED);
        }
    }
}
