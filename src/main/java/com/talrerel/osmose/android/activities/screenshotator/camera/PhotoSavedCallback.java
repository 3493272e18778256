package com.talrerel.osmose.android.activities.screenshotator.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.talrerel.osmose.android.util.PixmapSaver;

import java.io.File;

/**
 * Callback called by the camera when the picture has been taken.
 */
final class PhotoSavedCallback implements Camera.PictureCallback {

  /** The fragment save the screenshot for. */
  private final CameraFragment fragment;
  /** The file to hold the bitmap. */
  private final File file;

  /**
   * Hidden constructor.
   * @param newFragment the fragment save the screenshot for.
   * @param newFile the file to hold the bitmap.
   */
  private PhotoSavedCallback(final CameraFragment newFragment, final File newFile) {
    this.fragment = newFragment;
    this.file = newFile;
  }

  /**
   * Return a new instance.
   * @param newFragment the fragment save the screenshot for.
   * @param newFile the file to hold the bitmap.
   */
  public static Camera.PictureCallback create(final CameraFragment newFragment, final File newFile) {
    return new PhotoSavedCallback(newFragment, newFile);
  }

  @Override
  public final void onPictureTaken(final byte[] data, final Camera unused) {
    // The field is read when the picture arrives. A rotation between the shot and this callback
    // therefore uses the newer orientation.
    final int displayOrientation = fragment.displayOrientation;
    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
    //Handle rotation
    if (displayOrientation != 0) {
      final Matrix matrix = new Matrix();
      matrix.postRotate(displayOrientation);
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    // The file is written before savePicture, so the picture service reads the finished image.
    PixmapSaver.save(bmp, file);
    fragment.savePicture(file);
    //Restart preview
    fragment.camera.startPreview();
  }

}
