package jp.dradania.ht.activeauthenticate;

interface IUpdateResultCallback {
    void onUpdateResult(boolean result);
}
