// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public interface IGnSystemEvents {
    void localeUpdateNeeded(GnLocale locale);

    void listUpdateNeeded(GnList list);

    void systemMemoryWarning(long currentSize, long maxSize);
}
