/*
 * Lets the export presenter drive the dialog: it fixes the export format, shows the begin and end
 * snapshots, toggles their progress wheels, and reads the image size to use.
 */
package com.pelrafen.an.fragment.dialog.mediaExport;

import android.graphics.Bitmap;

import com.pelrafen.an.util.video.mediaExporter.IMediaExporter;

interface IMediaExportFragment {
  void lockFormat(IMediaExporter.Format format);

  void setBeginSnapshot(Bitmap bitmap);

  void setEndSnapshot(Bitmap bitmap);

  void setImageWaiter1(boolean enable);

  void setImageWaiter2(boolean enable);

  int getImageSize();
}
