package com.nabinbhandari.android.permissions;

/** Stand-in for the runtime-permission library's callback: onGranted runs once all are granted. */
public abstract class PermissionHandler {
    public abstract void onGranted();
}
