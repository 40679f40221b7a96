package com.belrazo.mepwl;

/** The app as the manifest names it: WLApplication with its defaults. */
public class MainApplication extends WLApplication {
}
