/*
 * The first call writes a new UUID string to a file, and every call then returns the file's
 * contents. The same id therefore comes back until the app's files are removed.
 */
package com.prirovio.activity;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** This installation's id: a random UUID made on first use and kept in the app's files dir. */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * synchronized, so two threads racing on the first call cannot both write an id.
     */
    public static synchronized String id(Context context) {
        File file = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // The whole file is read; a UUID string is 36 ASCII characters, well within an
                // int.
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // IO failures surface as unchecked exceptions, so callers need no catch.
            throw new RuntimeException(e);
        }
    }
}
