/*
 * Holds the permission set requested in one batch: storage read and write, camera, microphone and
 * both location precisions.
 */
package com.bralelin.qsrj;

import android.Manifest;

public class Strings {

    // 存储、相机、录音、定位权限
    public static final String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
}
