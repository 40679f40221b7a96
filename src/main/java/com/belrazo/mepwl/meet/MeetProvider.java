package com.belrazo.mepwl.meet;

/** The app's meetings, given to the SDK client at start (MEPClientImpl.setMeetProvider). */
public class MeetProvider {
}
