// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

import java.io.File;

public class GnAudioFile {
    public GnAudioFile(File file) {}

    public static boolean isFileFormatSupported(String fileName) { return false; }
}
