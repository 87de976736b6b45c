// Stand-in for the Siren version-check library (stubs/): the languages of its new-version message.
package com.eggheadgames.siren;

public enum SirenSupportedLocales {
    DE("Version {0} ist verfügbar."),
    EN("Version {0} is available."),
    FI("Versio {0} on saatavilla."),
    SV("Version {0} är tillgänglig.");

    final String newVersionMessage;

    SirenSupportedLocales(String newVersionMessage) {
        this.newVersionMessage = newVersionMessage;
    }
}
