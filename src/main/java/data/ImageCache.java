/*
 * Keeps downloaded images on internal storage in a per-app directory and fetches them over HTTPS
 * only when no cached file exists. download maps a url and a label to a file name through
 * getCacheFile. downloadRemoteFile streams the image to that file, checks that it decodes as a
 * bitmap, and deletes it on any failure. All three methods synchronize on the instance.
 */
package data;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class ImageCache {

    /**
     * %s is filled with appId, giving the app data directory followed by data, the appId and
     * ImageResource.
     */
    public static final String directoryPattern = "" + Environment.getDataDirectory() + File.separator
            + "data" + File.separator + "%s" + File.separator + "ImageResource" + File.separator;
    //This will be a singleton class...
    public static ImageCache instance;
    public String appId;

    public ImageCache(String appId) {
        this.appId = appId;
    }

    /**
     * The first appId passed wins; later calls with a different appId still get the instance built
     * for the first one.
     */
    public static ImageCache getInstance(String appId) {
        if (instance == null) {
            instance = new ImageCache(appId);
        }
        return instance;
    }

    public synchronized File download(String imageUrl, String assetName) throws Exception, MktoException {
        File resourceFile = null;

        // String.valueOf turns a null assetName into the text null, so it passes this check and
        // becomes part of the file name.
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(String.valueOf(assetName))) {

            resourceFile = getCacheFile(imageUrl, String.valueOf(assetName));
            // An existing file is returned as it is, without being downloaded or decoded again.
            if (!resourceFile.exists()) {
                resourceFile = downloadRemoteFile(imageUrl, assetName);
            }
        }
        return resourceFile;
    }

    // file in the image cache directory for the given url and label
    public synchronized File getCacheFile(String url, String label) {

        String directory;
        synchronized (this) {
            directory = String.format(directoryPattern, appId);
        }
        File dir = new File(directory);

        if (!dir.exists()) {
            // mkdir creates only the last directory level, and its result is not checked.
            dir.mkdir();
        }
        // Spaces in the label become underscores, then the url's last path segment is added. For
        // example, label Spring Sale and .../img/banner.png give Spring_Sale_banner.png; any query
        // text after that last slash stays in the name.
        String fileName = label.replace(" ", "_") + "_" + url.substring(url.lastIndexOf("/") + 1);
        return new File(dir, fileName);
    }

    private synchronized File downloadRemoteFile(String imageUrl, String assetName) throws Exception, MktoException {

        File file = getCacheFile(imageUrl, String.valueOf(assetName));
        HttpsURLConnection con = null;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(imageUrl);
            con = (HttpsURLConnection) url.openConnection();
            con.setReadTimeout(Dorderia.getNetworkTimeout());
            con.setConnectTimeout(Dorderia.getNetworkTimeout());
            con.setRequestProperty("User-Agent", "DorderiaSDK 0.8.13");
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.connect();
            file.createNewFile();
            outputStream = new FileOutputStream(file.getAbsolutePath());
            inputStream = con.getInputStream();
            int bytesRead;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read reports the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // flushing output
            outputStream.flush();
            // closing streams
            outputStream.close();
            inputStream.close();
            // Decoding the saved file checks that it is a real image. A non-image reply is deleted
            // and reported, with underscores turned back into spaces in the name.
            if (BitmapFactory.decodeFile(file.getAbsolutePath()) != null) {
                Log.w("MKTO", "Downloaded latest version: " + file.getName());
            } else {
                file.delete();
                throw new MktoException("Corrupted Image " + file.getName().replaceAll("_", " "));
            }
        } catch (Exception e) {
            // A failed or cut-off download leaves no file, so the next call downloads again.
            file.delete();
            throw e;
        } finally {
            // The streams may already be closed above; they are closed here so the failure paths
            // release them too.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return file;
    }
}
