/*
 * Asks the platform media scanner to index one file: connect opens the connection, the connected
 * callback scans the stored path, and the completion callback disconnects.
 */
package app.display;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

 private MediaScannerConnection scannerConnection;
 private String filePath;

 public MediaScanClient(Context context, String filePath) {

  this.filePath = filePath;
  this.scannerConnection = new MediaScannerConnection(context, this);

 }

 public void connect() {

  this.scannerConnection.connect();

 }

 @Override
 public void onMediaScannerConnected() {

  // A null MIME type lets the scanner infer it from the file extension.
  this.scannerConnection.scanFile(this.filePath, null);

 }

 @Override
 public void onScanCompleted(String path, Uri uri) {

  this.scannerConnection.disconnect();

 }

}
