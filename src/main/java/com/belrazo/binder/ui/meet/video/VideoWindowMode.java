package com.belrazo.binder.ui.meet.video;

/** How the meeting video is laid out in its owner view. */
public enum VideoWindowMode {
    /** The video fills the owner view. */
    kAVVideoWindowModeNormal
}
