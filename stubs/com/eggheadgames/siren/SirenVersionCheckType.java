// Stand-in for the Siren version-check library (stubs/).
package com.eggheadgames.siren;

public enum SirenVersionCheckType {
    IMMEDIATELY
}
