// Stand-in for the Siren version-check library (stubs/): NONE reports a new version to the listener
// instead of showing a dialog of its own.
package com.eggheadgames.siren;

public enum SirenAlertType {
    NONE
}
