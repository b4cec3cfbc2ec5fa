// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnLocale {
    public GnLocale(GnLocaleGroup group, GnLanguage language, GnRegion region, GnDescriptor descriptor, GnUser user) {}

    public GnLocale(String serialized) {}

    public String serialize() { return ""; }

    public void setGroupDefault() {}

    public void update(GnUser user) throws GnException {}
}
