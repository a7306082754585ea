/*
 * Static helpers that read text, CSV tables and key-value columns from raw resources, assets and
 * files, and that copy, move, delete, unzip, hash, decrypt and decode files. The CSV parsers split
 * the header and every later line on columnSeparator and map each header name to the cell at the
 * same position. The public file-based readers open a stream, pass it to a private parser and
 * close it afterwards. Many methods catch their own exceptions and return an empty string, null or
 * false, while readKeyValueFile, both readCsv file readers, readCsvFileSkippingRows, moveFile,
 * unzipFile and unzipAsset let I/O exceptions reach the caller. Asset methods other than
 * readAssetText get their context from AppContext.
 */
package com.talsaria.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talsaria.logging.RecordLogger;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
    /**
     * Every parser here passes this value to String.split, so it is treated as a regular
     * expression and characters such as "|" or "." would need escaping. It is public and static,
     * so changing it affects every later parse.
     */
    public static String columnSeparator = ",";
    public static String lineSeparator = "\n";

    private static Map<String, List<Map<String, String>>> tableCache = new HashMap<>();

    /**
     * Reads the resource line by line and joins the lines with no separator, so "a\nb" comes back
     * as "ab". Decoding uses the platform default charset. Any exception is printed, and the text
     * read up to that point is returned.
     */
    public static String readRawResourceText(final Context context, final int resId) {
        final StringBuilder res = new StringBuilder();
        try {
            final InputStream inputStream = context.getResources().openRawResource(resId);
            final BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ( (line = bufReader.readLine()) != null) {
                res.append(line);
            }
            bufReader.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return res.toString();
    }

    /**
     * Joins the asset's lines the same way readRawResourceText does. Only IOException is caught;
     * its message is sent to RecordLogger, and the partial or empty text is returned.
     */
    public static String readAssetText(final Context context, final String assetName) {
        final AssetManager assets = context.getResources().getAssets();
        final StringBuilder res = new StringBuilder();
        try {
            final InputStream inputStream = assets.open(assetName);
            if (inputStream != null) {
                final BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ( (line = bufReader.readLine()) != null) {
                    res.append(line);
                }
                bufReader.close();
            }
        } catch (final IOException e) {
            RecordLogger.log("read_assets_error_" + e.getMessage());
        }
        return res.toString();
    }

    /**
     * Parses UTF-8 CSV in which the first line is the header and the next two lines are discarded
     * before the data starts. Each data line becomes a map from header to cell, and headers past
     * the line's last cell get "". For example, header "id,name,tag" and row "7,cat," give {id=7,
     * name=cat, tag=""}, because split drops trailing empty strings and the padding loop fills the
     * gap. A stream with no lines returns an empty list.
     */
    private static List<Map<String, String>> readCsvSkippingRows(final InputStream inputStream) throws IOException {
        final List<Map<String, String>> result = new ArrayList<>();
        final BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        final String headerLine = bufReader.readLine();

        if (headerLine == null) {
            return result;
        }

        final String[] headers = headerLine.split(columnSeparator);
        // The two lines are skipped without being inspected. If the stream ends here, readLine
        // returns null and the loop below adds no rows.
        bufReader.readLine();
        bufReader.readLine();
        String contentLine;

        while ( (contentLine = bufReader.readLine()) != null) {
            final Map<String, String> row = new HashMap<>();
            final String[] columns = contentLine.split(columnSeparator);
            int col;
            for (col = 0; col < columns.length; ++col) {
                row.put(headers[col], columns[col]);
            }
            for (; col < headers.length; ++col) {
                row.put(headers[col], "");
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Same parsing as readCsvSkippingRows, except that data rows begin on the line right after the
     * header.
     */
    private static List<Map<String, String>> readCsv(final InputStream inputStream) throws IOException {
        final List<Map<String, String>> result = new ArrayList<>();
        final BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        final String headerLine = bufReader.readLine();

        if (headerLine == null) {
            return result;
        }

        final String[] headers = headerLine.split(columnSeparator);
        String contentLine;

        while ( (contentLine = bufReader.readLine()) != null) {
            final Map<String, String> row = new HashMap<>();
            final String[] columns = contentLine.split(columnSeparator);
            int col;
            for (col = 0; col < columns.length; ++col) {
                row.put(headers[col], columns[col]);
            }
            for (; col < headers.length; ++col) {
                row.put(headers[col], "");
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Skips the header line, then maps each line's first cell to the cell at valueColumn, or to ""
     * when the line is too short. With line "k1,a,b", valueColumn 2 gives k1=b and valueColumn 5
     * gives k1="". keyColumn is passed to InputStreamReader as the charset name, so it must name
     * an encoding such as "UTF-8", or the constructor throws UnsupportedEncodingException.
     */
    private static Map<String, String> readKeyValueColumn(final InputStream inputStream, final int valueColumn, @SuppressWarnings("SameParameterValue") final String keyColumn) throws IOException {
        final Map<String, String> result = new HashMap<>();
        final BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, keyColumn));
        final String headerLine = bufReader.readLine();

        if (headerLine == null) {
            return result;
        }

        String contentLine;

        while ( (contentLine = bufReader.readLine()) != null) {
            final String[] columns = contentLine.split(columnSeparator);
            // HashMap.put replaces earlier entries, so when a key repeats, the last line with that
            // key wins.
            result.put(columns[0], valueColumn < columns.length ? columns[valueColumn] : "");
        }
        return result;
    }

    /**
     * Opens the file at filename and hands the stream to readKeyValueColumn, with index as the
     * value column. A missing file raises FileNotFoundException.
     */
    public static Map<String, String> readKeyValueFile(final String filename, final int index, final String keyColumn) throws IOException {
        final File file = new File(filename);
        final InputStream inputStream = new FileInputStream(file);
        final Map<String, String> res = readKeyValueColumn(inputStream, index, keyColumn);
        inputStream.close();
        return res;
    }

    /**
     * Removes a file directly, or removes a directory's children depth-first before the directory
     * itself, because File.delete fails on a directory that is not empty. The results of delete
     * are ignored. A path that is neither a file nor a directory is left alone.
     */
    public static void deleteRecursively(final File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (File file1 : files) {
                    deleteRecursively(file1);
                }
                file.delete();
            }
        }
    }

    /**
     * Moves a regular file into destDir under the same name using File.renameTo, and creates
     * destDir first if needed. It throws FileNotFoundException when destDir cannot be created or
     * the source is missing. It throws IOException when destDir is not a directory, the source is
     * a directory, the target already exists, or the rename fails. renameTo does not copy bytes,
     * so it may fail across filesystems.
     */
    public static void moveFile(final File srcFile, final File destDir) throws IOException {
        if (null == srcFile) {
            throw new NullPointerException("Source must not be null");
        }

        boolean rename = true;

        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        if (!destDir.exists()) {
            throw new FileNotFoundException("Destination directory '" + destDir + "' does not exist [createDestDir=" + true + "]");
        }
        if (!destDir.isDirectory()) {
            throw new IOException("Destination '" + destDir + "' is not a directory");
        }


        final File destFile = new File(destDir, srcFile.getName());
        if (null == srcFile) {
            throw new NullPointerException("Source must not be null");
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' is a directory");
        }
        // An existing target is never overwritten. The caller has to remove it first.
        if (destFile.exists()) {
            throw new IOException("Destination '" + destFile + "' already exists");
        }
        if (destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' is a directory");
        }

        rename = srcFile.renameTo(destFile);
        if (!rename) {
            throw new IOException("Failed to move original file '" + srcFile + "' to destination file '" + destFile + "'");
        }

    }

    /**
     * Deletes every entry in baseDir that filter accepts, going into directories through
     * deleteTree. It returns false when baseDir is not a directory or cannot be listed. It also
     * returns false if any top-level entry survives, but it still tries the remaining entries.
     */
    public static boolean deleteFilesMatching(final File baseDir, final FilenameFilter filter) {
        boolean success = true;
        if (!baseDir.isDirectory()) {
            return false;
        }
        final File[] files = baseDir.listFiles(filter);
        if (files == null) {
            return false;
        }
        for (final File file : files) {
            if (!deleteTree(file)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Extracts each entry of the zip stream under dstDir and creates directories as it goes.
     * Entries whose canonical path falls outside dstDir are skipped. It returns true after the
     * whole archive is read. On any exception it prints the trace and returns false, and files
     * already extracted stay in place. Closing zipFile also closes the stream that was passed in.
     */
    private static boolean unzipStream(final InputStream inputStream, final String dstDir) {
        final File dstFile = new File(dstDir);
        dstFile.mkdirs();

        try {
            // The trailing separator keeps a sibling such as "/data/out2/x" from passing the
            // startsWith test for root "/data/out".
            final String dstRoot = dstFile.getCanonicalPath() + File.separator;
            final ZipInputStream zipFile = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                final String name = zipEntry.getName();
                // Skip entries that would end up outside the target directory.
                if (!new File(dstDir + File.separator + name).getCanonicalPath().startsWith(dstRoot)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    // Directory entry names end in "/", which is dropped here, so "img/" becomes
                    // folder "img".
                    final String folderName = name.substring(0, name.length() - 1);
                    new File(dstDir + File.separator + folderName).mkdirs();
                } else {
                    // ensureFile creates the parent directories and an empty file, and the output
                    // stream then overwrites that file.
                    final File file = ensureFile(dstDir + File.separator + name);

                    final FileOutputStream fileOutputStream = new FileOutputStream(file);

                    final byte[] buff = new byte[1024];
                    int byteReads;
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so this loop copies exactly one entry.
                    while ((byteReads = zipFile.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, byteReads);
                        fileOutputStream.flush();
                    }

                    fileOutputStream.close();
                }
            }

            zipFile.close();
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns deleteTree's result, which only says whether the path itself was deleted.
     */
    public static boolean deleteFile(final String path) {
        return deleteTree(new File(path));
    }

    /**
     * Copies sourcePath to destPath byte for byte after creating destPath's parents. On any
     * exception, destPath is deleted and false is returned, even if that file existed before the
     * call.
     */
    public static boolean copyFile(final String sourcePath, final String destPath) {
        try {

            final File destFile = ensureFile(destPath);

            final InputStream inputStream = new FileInputStream(sourcePath);
            final FileOutputStream outputStream = new FileOutputStream(destFile);

            final byte[] buffer = new byte[1024];
            int bytesReads;
            while ((bytesReads = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesReads);
            }

            inputStream.close();
            outputStream.close();
            return true;
        } catch (final Exception e) {
            new File(destPath).delete();
            return false;
        }
    }

    /**
     * Returns a File for filePath. If nothing exists there, it first creates the parent
     * directories and an empty file. An IOException is printed and the File is still returned, so
     * a later open is where the failure shows up.
     */
    public static File ensureFile(final String filePath) {
        final File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Public overload of the private stream parser, with the same result as readCsvFileSimple.
     */
    public static List<Map<String, String>> readCsv(final String filePath) throws IOException {
        return readCsvFileSimple(filePath);
    }

    /**
     * Parses a file whose header line is followed directly by data rows.
     */
    public static List<Map<String, String>> readCsvFileSimple(final String filePath) throws IOException {
        final File file = new File(filePath);
        final InputStream inputStream = new FileInputStream(file);
        List<Map<String, String>> table = readCsv(inputStream);
        inputStream.close();
        return table;
    }

    /**
     * Parses a file with a header line and two more lines before the data rows.
     */
    public static List<Map<String, String>> readCsvFileSkippingRows(final String filePath) throws IOException {
        final File file = new File(filePath);
        final InputStream inputStream = new FileInputStream(file);
        List<Map<String, String>> table = readCsvSkippingRows(inputStream);
        inputStream.close();
        return table;
    }

    /**
     * Deletes children first and ignores their results. The return value is only whether this path
     * was deleted, which is false if any child remains or the path does not exist.
     */
    private static boolean deleteTree(final File file) {
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (null != files) {
                for (final File subFile : files) {
                    deleteTree(subFile);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies an asset from AppContext to targetPath and returns true only after all bytes are
     * written. On any exception it deletes targetPath, reports the message to EventLogger and
     * returns false.
     */
    public static boolean copyAssetToFile(final String assetName, final String targetPath) {
        try {
            final AssetManager am = AppContext.getContext().getAssets();
            final InputStream inputStream = am.open(assetName);
            if (null != inputStream) {
                final File file = ensureFile(targetPath);

                final OutputStream outputStream = new FileOutputStream(file);
                final byte[] buffer = new byte[1024];
                int bytesReads;
                while ((bytesReads = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesReads);
                }

                outputStream.close();
                inputStream.close();
                return true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            new File(targetPath).delete();
            EventLogger.logException("copy_assets_failed_"+ e.getMessage());
        }
        return false;
    }

    /**
     * Returns the whole file decoded as UTF-8. It returns null when the path is missing, is not a
     * regular file, or an IOException occurs. The buffer is sized from available().
     */
    public static String readFileText(final String filePath) {
        final File file = new File(filePath);
        String text = null;
        try {
            if (file.exists() && file.isFile()) {
                final InputStream inputStream = new FileInputStream(file);
                final int size = inputStream.available();
                final byte[] bytes = new byte[size];
                inputStream.read(bytes);
                inputStream.close();
                text = new String(bytes, "UTF-8");
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * The zip is opened before extraction starts, so a missing file throws FileNotFoundException,
     * while a failure during extraction returns false.
     */
    public static boolean unzipFile(final String zipFilePath, final String dstDir) throws FileNotFoundException {
        return unzipStream(new FileInputStream(zipFilePath), dstDir);
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters, or null if the digest cannot be computed.
     */
    public static String md5(final String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }

        final StringBuilder hex = new StringBuilder();

        for (final byte aHash : hash) {
            // Masking with 0x0F is needed because bytes are signed. For byte 0xAB (-85), the shift
            // sign-extends, and masking gives 0xA then 0xB, which print as "ab".
            hex.append(Integer.toHexString((aHash >> 4) & 0x0F));
            hex.append(Integer.toHexString(aHash & 0x0F));
        }

        return hex.toString();
    }

    /**
     * AssetManager.open throws IOException when the asset is missing, before extraction begins.
     */
    public static boolean unzipAsset(final String assetPath, final String destPath) throws IOException {
        return unzipStream(AppContext.getContext().getAssets().open(assetPath), destPath);
    }

    /**
     * Reads the whole file and passes the bytes to CryptoUtils.decrypt with PictureManager's key.
     * Any exception is printed and reported to EventLogger, and null is returned.
     */
    public static byte[] readDecryptedBytes(final String filePath) {
        try {
            final FileInputStream inputStream = new FileInputStream(filePath);

            ScreenUtils.prepare();
            System.currentTimeMillis();
            final byte[] bytes = CryptoUtils.decrypt(IOUtils.toByteArray(inputStream), PictureManager.getInstance().getKey());

            inputStream.close();
            return bytes;
        } catch (final Exception e) {
            e.printStackTrace();
            EventLogger.logException("fetchStream Exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes an asset into a Bitmap. It returns null on IOException, and also when BitmapFactory
     * cannot decode the data.
     */
    public static Bitmap loadAssetBitmap(final String path) {

        Bitmap bm = null;

        AssetManager am = AppContext.getContext().getResources().getAssets();
        final InputStream is;
        try {
            is = am.open(path);

            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }
}
