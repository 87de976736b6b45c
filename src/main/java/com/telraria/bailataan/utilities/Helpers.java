/*
 * Static helpers used across the app: message formatting, version extraction, a package check,
 * copying a content URI into a cache temp file, SHA-512 hex digests and debug logging. The
 * temp-file path runs from createTempFileFromUri through getFileExtension and createTempFile to
 * copy. It returns null on any failure rather than throwing. Logging through log is silenced in
 * production mode.
 */
package com.telraria.bailataan.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.configuration.Enumerations;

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

public class Helpers {

    /**
     * Matches the first run of digits with optional dot-separated parts. For example, "Version
     * 2.10.3 ready" yields "2.10.3" and "build 7" yields "7".
     */
    private static final Pattern VERSION_REGEX = Pattern.compile("((\\d+)((\\.\\d+)+)?)");

    public static String format(String pattern, Object... arguments)
    {
        // MessageFormat uses {0}, {1} and so on as placeholders, and a single quote starts quoted
        // text, so a literal apostrophe in a pattern must be doubled.
        MessageFormat messageFormat = new MessageFormat(pattern);
        return messageFormat.format(arguments);
    }

    public static String extractVersion(String text)
    {
        Matcher matcher = VERSION_REGEX.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager)
    {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            // A disabled app is reported as not installed.
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static File createTempFileFromUri(Context context, Uri uri)
    {
        File file;
        try {
            String tempPrefix = "temp";
            // May be null when the resolver or MimeTypeMap knows no extension for this URI.
            String fileExtension = getFileExtension(context, uri);
            file = createTempFile(context, tempPrefix, fileExtension);
        } catch (IOException e) {
            Log.e(Constants.Log.Tag.APPLICATION, "Unable to create image file", e);
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = Files.newOutputStream(file.toPath())) {
            // The temp file already exists at this point and is returned as null to the caller,
            // not deleted.
            if (in == null) {
                Log.e(Constants.Log.Tag.APPLICATION, String.format("Unable save file in %s due to in being null", uri));
                return null;
            }
            copy(in, out);
            // Failures in copying or flushing are caught below and also produce null.
            out.flush();
        } catch (IOException e) {
            Log.e(Constants.Log.Tag.APPLICATION, String.format("Unable save file in %s", uri), e);
            return null;
        }
        return file;
    }

    public static File createTempFile(Context context, String tempPrefix, String fileExtension) throws IOException {
        // Prefixes under three characters are replaced, because File.createTempFile rejects them
        // with IllegalArgumentException.
        if (tempPrefix == null || tempPrefix.length() < 3) {
            tempPrefix = "temp";
        }
        // Adds the missing dot, so "jpg" becomes ".jpg". A value that already contains a dot, such
        // as ".png", is used as given.
        if (fileExtension != null && !fileExtension.isEmpty() && !fileExtension.contains(".")) {
            fileExtension = "." + fileExtension;
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = String.format("%s_%s", tempPrefix, timestamp);
        // File.createTempFile adds its own random digits, so two calls in the same second still
        // get distinct files, and a null extension becomes ".tmp".
        return File.createTempFile(imageFileName, fileExtension, context.getCacheDir());
    }

    public static String sha512(final byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            final byte[] digest = md.digest(data);
            final StringBuilder hexString = new StringBuilder();
            for (final byte d : digest) {
                // Masking with 0xFF turns negative bytes into 0..255, so (byte) -1 becomes "ff".
                // The padding turns 10 into "0a", so every digest gives 128 hex characters.
                final String hex = Integer.toHexString(0xFF & d);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static void log(String tag, String message)
    {
        // Production mode drops every message; other modes log at verbose level.
        if (Constants.applicationMode == Enumerations.ApplicationMode.PRODUCTION) {
            return;
        }
        Log.v(tag, message);
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        // Copies in 8 KiB chunks. read returns -1 only at end of stream, and each partial read is
        // written with its actual length.
        byte[] buf = new byte[8192];
        int length;
        while ((length = source.read(buf)) != -1) {
            target.write(buf, 0, length);
        }
    }

    private static String getFileExtension(Context context, Uri uri)
    {
        ContentResolver contentResolver = context.getContentResolver();
        String mimeType = contentResolver.getType(uri);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(mimeType);
    }
}
