/*
 * Decodes the file at the path the starting intent carries, once in onCreate, and sets the
 * resulting bitmap on the layout's image view.
 */
package com.zalvofen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.Stick.stck.R;

/**
 * Shows the picture that Home hands on in "selectedImagePath".
 */
public class Editor extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches this layout.
        setContentView(R.layout.activity_editor);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(
                BitmapFactory.decodeFile(getIntent().getStringExtra("selectedImagePath")));
    }
}
