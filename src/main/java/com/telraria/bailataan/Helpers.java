/*
 * Provides static utilities: MessageFormat text formatting, version extraction, package checks,
 * copying a content URI into a cache temp file, SHA-512 hex digests, and mode-gated logging.
 * createTempFileFromUri chains getFileExtension, createTempFile and copy. Failures come back as
 * null or false rather than exceptions, except from createTempFile, and are logged where caught.
 */
package com.telraria.bailataan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Helpers {
    /**
     * Matches digits optionally followed by dot-and-digit groups, with group 1 holding the whole
     * match. "v10.2.3-beta" yields "10.2.3", and "build 7" yields "7".
     */
    private static final Pattern VERSION_REGEX = Pattern.compile("((\\d+)((\\.\\d+)+)?)");

    /**
     * Placeholders are {0}, {1} and so on, and single quotes act as escapes, so a literal
     * apostrophe in the text must be doubled. Numbers are formatted with the default locale's
     * grouping, for example 1234 becomes "1,234".
     */
    public static String format(String text, Object ... objects) {
        return new MessageFormat(text).format(objects);
    }

    public static String extractVersion(String text) {
        final Matcher matcher = VERSION_REGEX.matcher(text);

        // Only the first match is used, so a text with several numbers returns the earliest one.
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * True only when the package exists and is enabled. A missing package lands in the catch block
     * and gives false.
     */
    public static boolean isPackageInstalled(String packageId, PackageManager packageManager) {
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageId, 0);

            return applicationInfo.enabled;
        }
        catch (PackageManager.NameNotFoundException ignored) {

        }

        return false;
    }

    public static File createTempFileFromUri(Context context, Uri uri) {
        File file;

        // Both the MIME type and its extension may be null, which leads createTempFile to fall
        // back to the default ".tmp" suffix.
        final String extension = getFileExtension(context, uri);

        try {
            file = createTempFile(context, "temp", extension);
        }
        catch(IOException error) {
            Log.e(Constants.Log.Tag.APPLICATION, "Unable to create image file", error);

            return null;
        }

        // Try-with-resources closes both streams on every path out of this block, including the
        // early null return.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = Files.newOutputStream(file.toPath())) {

            if (in == null) {
                Log.e(Constants.Log.Tag.APPLICATION, String.format("Unable save file in %s due to in being null", uri));

                return null;
            }

            copy(in, out);

            out.flush();

            return file;
        }
        catch (IOException error) {
            Log.e(Constants.Log.Tag.APPLICATION, String.format("Unable save file in %s", uri), error);

            return null;
        }
    }

    public static File createTempFile(Context context, String prefix, String extension) throws IOException {
        // File.createTempFile rejects prefixes shorter than three characters, so a null or short
        // prefix is replaced.
        if (prefix == null || prefix.length() < 3) {
            prefix = "temp";
        }

        // Adds a leading dot to a bare extension, so "jpg" becomes ".jpg". Values that already
        // contain a dot are kept. A null extension passes through and gets ".tmp", while an empty
        // one gives no suffix.
        if (extension != null && !extension.isEmpty() && !extension.contains(".")) {
            extension = "." + extension;
        }

        // The name is the prefix, an underscore and a timestamp, followed by the random part
        // createTempFile inserts. Locale.US keeps the timestamp digits ASCII.
        return File.createTempFile(
            String.format("%s_%s", prefix, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())),
            extension,
            context.getCacheDir()
        );
    }

    public static String sha512(byte[] bytes) {
        try {
            final MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            final byte[] hash = sha512.digest(bytes);
            final StringBuilder hexStringBuilder = new StringBuilder();

            for (byte byteValue : hash) {
                // Masking with 0xff maps the signed byte to 0–255, so -1 gives "ff" instead of
                // "ffffffff". Values below 16 get a leading zero, for example 10 becomes "0a",
                // which yields 128 hex characters in total.
                String hexString = Integer.toHexString(0xff & byteValue);

                if (hexString.length() == 1) {
                    hexStringBuilder.append('0');
                }

                hexStringBuilder.append(hexString);
            }

            return hexStringBuilder.toString();
        }
        catch (NoSuchAlgorithmException error) {
            // Returns null when the runtime has no SHA-512 provider.
            return null;
        }
    }

    public static void log(String tag, String message) {
        if (Constants.applicationMode == Enumerations.ApplicationMode.PRODUCTION) {
            return;
        }

        Log.v(tag, message);
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        final byte[] buffer = new byte[8192];

        // Writes only the count actually read, so a short final read does not copy stale buffer
        // bytes.
        for (int read; (read = source.read(buffer)) != -1;) {
            target.write(buffer, 0, read);
        }
    }

    private static String getFileExtension(Context context, Uri uri) {
        final String type = context.getContentResolver().getType(uri);

        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }
}
