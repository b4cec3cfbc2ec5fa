// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
// The licence server refuses every licence, so no SDK object is ever usable.
package com.gracenote.gnsdk;

import android.content.Context;

public class GnManager {
    public GnManager(Context context, String license, GnLicenseInputMode mode) throws GnException {
        throw new GnException("Licence refused: no licence is valid for this SDK stand-in");
    }

    public void systemEventHandler(IGnSystemEvents handler) {}

    public void delete() {}
}
