package com.zalvofen;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Helper {

    /*
     * A new, uniquely named .jpg file in the public Pictures folder, for the camera to write to
     */
    public static File createImageFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try {
            return File.createTempFile("IMG_", ".jpg", dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
