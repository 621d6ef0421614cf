/*
 * Holds one row of the check-in log and, when given a file path, prepares a small thumbnail for
 * it. The thumbnail is cached next to the .simg file as a .jpg. An existing cache file is decoded
 * directly; otherwise the .simg contents are decoded, scaled down and written to that .jpg, so
 * later entries for the same file take the quick path.
 */
package app.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.storage.BitmapDecoder;
import app.storage.SimgData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LogEntry {
    public String title;
    public String filePath;
    public Bitmap thumbnail;
    public String date;
    public String rating;
    public int count;
    public String note;
    public int status;

    /**
     * A null filePath skips all file work and leaves thumbnail null; the other fields are assigned
     * the same way in every case.
     */
    public LogEntry(String title, String filePath, String date, String rating, int count, String note, int status, boolean reloading) {
        this.title = title;
        this.filePath = filePath;
        this.thumbnail = null;
        if (filePath != null) {
            try {
                Bitmap tmpBitmap = null;
                // For a path ending in ".simg" this gives the same path ending in ".jpg", which is
                // the cache file checked here and written below.
                String jpgPath = filePath.replace(".simg", ".jpg");
                if ((new File(jpgPath).exists())) { // JPG 파일이 이미 있을 땐..
                    this.thumbnail = BitmapFactory.decodeFile(jpgPath);
                } else { // SimgFile
                    File simgFile = new File(filePath);
                    if ((simgFile.exists()) && (filePath.endsWith(".simg"))) {
                        try {
                            FileInputStream in = new FileInputStream(simgFile);
                            int len = (int) simgFile.length();
                            byte[] fileData = new byte[len];
                            in.read(fileData);
                            in.close();
                            byte[] decoded = SimgData.raw(fileData, len);
                            // The header test marked JPG and PNG runs on the output of
                            // SimgData.raw. A match decodes those bytes directly; anything else is
                            // decoded from SimgData.decodeBase64 applied to the raw file bytes.
                            if (
                                ((-1 == decoded[0]) && (-40 == decoded[1]) && (-1 == decoded[2]) && (-32 == decoded[3])) // JPG
                                    ||
                                    ((-119 == decoded[0]) && (80 == decoded[1]) && (78 == decoded[2]) && (71 == decoded[3]) && (13 == decoded[4]) && (10 == decoded[5]) && (26 == decoded[6]) && (10 == decoded[7])) // PNG
                                ) { // jpg도 있을 수 있다.
                                tmpBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                            } else {
                                tmpBitmap = BitmapDecoder.decodeBitmap(SimgData.decodeBase64(fileData, len));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The cached thumbnail is always 30 by 40 pixels, whatever the source
                        // size. An exception anywhere in this block is printed by the outer catch,
                        // and the remaining fields are still set.
                        this.thumbnail = Bitmap.createScaledBitmap(tmpBitmap, 30, 40, true);

                        // Thumbnail write --- JPG
                        FileOutputStream out = new FileOutputStream(jpgPath);
                        this.thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.close();
                        // createScaledBitmap may return the source bitmap itself, so the source is
                        // recycled only when a separate copy was made.
                        if (tmpBitmap != this.thumbnail) {
                            tmpBitmap.recycle();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.date = date;
        this.rating = rating;
        this.count = count;
        this.note = note;
        this.status = status;
    }
}
