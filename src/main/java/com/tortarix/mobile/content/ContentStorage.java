package com.tortarix.mobile.content;

import android.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The folder on the device that holds the content files, one file per record.
 */
public class ContentStorage {
    File dir;

    public ContentStorage(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public ContentFile file(String name) {
        return new ContentFile(new File(dir, name));
    }

    /**
     * Writes the stream whole under name; the file appears only once it is complete.
     */
    public ContentFile write(String name, InputStream in) throws IOException {
        File tmp = new File(dir, name + ".part");
        OutputStream out = new FileOutputStream(tmp);
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
        }
        File target = new File(dir, name);
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot store " + target);
        }
        return new ContentFile(target);
    }

    /**
     * One stored file.
     */
    public static class ContentFile {
        File file;

        public ContentFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public InputStream openStream() throws FileNotFoundException {
            return new FileInputStream(file);
        }

        /**
         * The file's bytes in base64, or null when it cannot be read.
         */
        public String getBase64String() {
            try {
                return Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
