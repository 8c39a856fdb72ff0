/*
 * Stand-in for the image crop activity library (not served). A small working crop: it reads the
 * image given as the intent's data, cuts the centred square out of it, saves it as a PNG in the
 * cache dir and returns that file's Uri as the result data. Without a readable image it cancels.
 */
package evan.wang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ClipImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent() != null ? getIntent().getData() : null;
        Uri out = uri != null ? clip(uri) : null;
        if (out != null) {
            Intent data = new Intent();
            data.setData(out);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri clip(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            Bitmap src = BitmapFactory.decodeStream(in);
            in.close();
            if (src == null) return null;
            int size = Math.min(src.getWidth(), src.getHeight());
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
            File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".png");
            FileOutputStream os = new FileOutputStream(file);
            square.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            return null;
        }
    }
}
