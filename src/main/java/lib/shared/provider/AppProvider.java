package lib.shared.provider;

/** The app side that the SDK is given at start (AppHelper.setAppProvider). */
public class AppProvider {
}
