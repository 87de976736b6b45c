// Stand-in for the Siren version-check library (stubs/): not served by any reachable registry.
package com.eggheadgames.siren;

public interface ISirenListener {
    void onShowUpdateDialog();

    void onLaunchGooglePlay();

    void onSkipVersion();

    void onCancel();

    void onDetectNewVersionWithoutAlert(String message);

    void onError(Exception e);
}
