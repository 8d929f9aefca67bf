/*
 * Reads and writes lists of text lines in app-private files, optionally gzip-compressed, copies
 * byte or character streams into the cache or files directory, and unpacks zip archives into a
 * work folder under the cache directory. loadString and saveString(Context, ...) form a pair: one
 * line per list element, gzip on disk, read back as UTF-8. unzip extracts only txt, csv and zip
 * entries and recurses into nested zips in the same work folder. deleteR clears a tree. Every
 * method is static synchronized, so all calls through this class run one at a time across threads.
 */
package net.quanotix.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ファイルに書き込む、読み込む系
 */
public class FileAccessUtil {

    public static final String TAG =  FileAccessUtil.class.getName();

    /**
     * hashという名前のgzipファイルの中身を読み込む。
     * @param cx context
     * @return List<String> ファイルの中身
     */
    synchronized public static List<String> loadString(Context cx, String hash) throws FileNotFoundException {
        // Opens the private file named hash, gunzips it and decodes it as UTF-8; this reads what
        // saveString(Context, ...) wrote.
        return getFileStringData(cx, hash, "UTF-8", true);
    }

    /**
     * ファイルの文字データを取得
     * @param cx
     * @param hash
     * @param charSet
     * @param isGzip
     * @return
     * @throws FileNotFoundException
     */
    synchronized public static List<String> getFileStringData(Context cx, String hash, String charSet, boolean isGzip)
            throws FileNotFoundException {
        // Lines are stored without terminators, and an empty file yields an empty list. Any
        // IOException becomes a FileNotFoundException with a fixed message, and lines read so far
        // are dropped. This covers a missing file, a non-gzip file or a corrupt stream.
        List<String> textC = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(hashToISR(cx, hash, charSet, isGzip));
            for (;;) {
                String line = br.readLine();
                if (line == null) break;
                textC.add(line);
            }
            br.close();
        } catch (IOException ie) {
            throw new FileNotFoundException("This text file is not found. Please re-register this text data.");
        }
        return textC;
    }

    /**
     * InputStreamのデータを文字列で返す
     * @param is
     * @param charSet
     * @param isGzip
     * @return
     * @throws FileNotFoundException
     */
    synchronized public static List<String> getFileStringData(InputStream is, String charSet, boolean isGzip)
            throws FileNotFoundException {
        List<String> textC = new ArrayList<String>();
        try {
            // The GZIPInputStream constructor reads the header inside the try, so non-gzip input
            // is also turned into FileNotFoundException. This overload does not close the reader,
            // so closing is is left to the caller.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(isGzip ? new GZIPInputStream(is) : is, charSet)
            );
            for (;;) {
                String line = br.readLine();
                if (line == null) break;
                textC.add(line);
            }
        } catch (IOException ie) {
            throw new FileNotFoundException("This text file is not found. Please re-register this text data.");
        }
        return textC;
    }

    /**
     * ファイル名からInputStreamReaderを返す
     * @param cx context
     * @param hash ユニークID
     * @return ファイルを読み込むInputStreamReader
     */
    synchronized public static InputStreamReader hashToISR(Context cx, String hash, String charSet, boolean isGzip)
            throws IOException {
        // openFileInput looks only in the app's private files directory and throws
        // FileNotFoundException, an IOException, when the name is absent.
        InputStream is = cx.openFileInput(hash);
        // GZIPInputStream reads the gzip header right here, so a file that is not gzip fails
        // before any reader is returned.
        if (isGzip) is = new GZIPInputStream(is);
        return new InputStreamReader(is, charSet);
    }
    /**
     * hashという名前のファイルにgzipで書き込む。
     * @param text
     * @param hash
     */
    synchronized public static void saveString(Context context, List<String> text, String hash){
        try {
            // MODE_PRIVATE replaces any existing file of that name. If the file cannot be opened,
            // the trace is printed and nothing is written.
            saveString(text, context.openFileOutput(hash, Context.MODE_PRIVATE), true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * ファイルにStringを書き込むメルメルメー
     * @param text
     */
    synchronized public static void saveString(List<String> text, OutputStream os, boolean isGzip) {
        // Each element is followed by newLine, so n strings give n lines. A string that itself
        // contains a line break reads back as several lines.
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(
                    isGzip ? new GZIPOutputStream(os) : os));
            for (String str : text) {
                bw.write(str);
                bw.newLine();
            }
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            // Closing the writer also writes the gzip trailer. Without it, a gzip file would be
            // truncated and unreadable. Write and close errors are only printed, so callers get no
            // signal of failure.
            if (bw != null) try {
                bw.flush();
                bw.close();
            } catch (IOException ie) {}
        }
    }

    /**
     * キャッシュ名から対応したファイルのInputStream取得
     * キャッシュが無ければnull。
     * @param context
     * @return
     */
    synchronized public static InputStream getCacheFiles(Context context, String cacheName) {
        // Returns null when no cache file of that name exists. Otherwise the caller gets an open
        // stream and must close it.
        FileInputStream fis = null;
        try {
            File cacheFile = new File(context.getCacheDir(), cacheName);
            if (cacheFile.exists()) fis = new FileInputStream(cacheFile);
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return fis;
    }

    /**
     * InputStreamをキャッシュディレクトリのファイルに書き込む。
     * @param context
     * @param is
     * @param cacheName
     * @throws IOException
     */
    synchronized public static void writeCacheFile(Context context, InputStream is, String cacheName)
            throws IOException {
        // Plain copy into getCacheDir, without compression.
        writeCacheFile(context, is, cacheName, true, false);
    }

    /**
     * InputStreamからファイルに書き込むメソッド。
     * @param is
     * @throws IOException
     */
    synchronized public static void writeFileGzip(Context context, InputStream is, String filename) throws IOException {
        // Copies into getFilesDir and gzip-compresses the bytes.
        writeCacheFile(context, is, filename, false, true);
    }


    /**
     * InputStreamからファイルに書き込むメソッド。
     * @param cx
     * @param is
     * @param filename
     * @throws IOException
     */
    synchronized public static void writeCacheFile(Context cx, InputStream is, String filename, boolean cacheDir, boolean gzip)
            throws IOException {
        // Copies in 1024-byte chunks until read returns -1, replacing any existing file. For
        // example, 2500 bytes take three writes: 1024, 1024 and 452. The input stream is not
        // closed here. Read or write errors propagate after the finally block has closed the
        // output.
        byte[] readByte = new byte[1024];
        OutputStream os = null;
        try {
            File cacheFile = new File( cacheDir ? cx.getCacheDir() : cx.getFilesDir(), filename);
            os = new FileOutputStream(cacheFile);
            // Wrapping after the file is opened means closing os in finally also finishes the gzip
            // trailer.
            if (gzip) os = new GZIPOutputStream(os);
            for (;;) {
                int readByteLength = is.read(readByte);
                if (readByteLength == -1) break;
                os.write(readByte, 0, readByteLength);
            }
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * InputStreamReaderからファイルに書き込む。
     * @param cx
     * @param is
     * @param filename
     * @throws IOException
     */
    synchronized public static void writeCacheFile(Context cx, InputStreamReader is, String filename, boolean cacheDir, boolean gzip)
            throws IOException {
        // Same copy loop as the byte version, but for chars, which OutputStreamWriter encodes with
        // its default charset.
        char[] buff = new char[1024];
        OutputStream os = null;
        OutputStreamWriter osw = null;
        try {
            os = new FileOutputStream(new File(cacheDir ? cx.getCacheDir() : cx.getFilesDir(), filename)); // ファイル名から追記モードは指示なし。
            if (gzip) os = new GZIPOutputStream(os);
            osw = new OutputStreamWriter(os);
            for (;;) {
                int readByteLength = is.read(buff);
                if (readByteLength == -1) break;
                osw.write(buff, 0, readByteLength);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            // The error is printed and then rethrown, so the caller still sees it.
            throw ie;
        } finally {
            // Closing osw also closes the gzip and file streams it wraps. Errors during close are
            // only printed.
            if (osw != null) {
                try {
                    osw.flush();
                    osw.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * 解凍用ワークspace
     * @param cx
     * @return
     */
    synchronized public static File getZipWorkDir(Context cx) {
        // Returns the same path on every call without creating it; unzip(Context, ...) creates the
        // folder when needed.
        return new File(cx.getCacheDir(), "zip");
    }

    /**
     * Zipを解凍用ワークspaceに解凍し、展開したファイルをリストで返す。
     * @param zip
     * @throws IOException
     */
    synchronized public static List<File> unzip(Context cx, File zip) throws IOException {
        File zipDir = getZipWorkDir(cx);
        if (!zipDir.exists()) zipDir.mkdir();
        // Nested archives are extracted into this same folder, so entries with equal names from
        // different archives overwrite each other.
        return unzip(zip, zipDir);
    }


    /**
     * オールインワン。と言いたいが、
     * txt, csv, zip以外は解凍しない。zipは再帰的に解凍する。
     * @param zip
     * @param workDir
     * @throws IOException
     */
    synchronized public static List<File> unzip(File zip, File workDir) throws IOException {
        List<File> successFiles = new ArrayList<File>();
        ZipFile zf = new ZipFile(zip);
        // The trailing separator stops a sibling such as "zip2" from passing the prefix test for
        // "zip". For example, with work folder /cache/zip, an entry named "../x.txt" resolves to
        // /cache/x.txt, fails startsWith("/cache/zip/") and is skipped.
        String workDirPath = workDir.getCanonicalPath() + File.separator;
        for (Enumeration<? extends ZipEntry> ety = zf.entries(); ety.hasMoreElements(); ) {
            ZipEntry ze = ety.nextElement();
            File destTarget = new File(workDir, ze.getName());
            // ワークspaceの外を指すエントリは展開しない
            if (!destTarget.getCanonicalPath().startsWith(workDirPath)) continue;
            // Directory entries are created even when empty but are never added to the result.
            if (ze.isDirectory()) {
                destTarget.mkdirs();
            } else {
                File parent = destTarget.getParentFile();
                if (parent != null) parent.mkdirs();
                // Entries with any other extension are skipped entirely and never reach the
                // returned list.
                boolean isTxt = isThisExSuffix(destTarget.getName(), "txt");
                boolean isCsv = isThisExSuffix(destTarget.getName(), "csv");
                boolean isZip = isThisExSuffix(destTarget.getName(), "zip");
                if (isTxt || isZip || isCsv) {
                    FileOutputStream out = new FileOutputStream(destTarget);
                    InputStream zis = zf.getInputStream(ze);
                    // A 1 MiB buffer is allocated for each extracted file.
                    byte[] buf = new byte[1048576];
                    for (int len = zis.read(buf); len != -1; len = zis.read(buf)) {
                        out.write(buf, 0, len);
                    }
                    zis.close();
                    out.close();
                    // A nested zip is extracted recursively and its files are added in its place.
                    // The nested archive stays on disk but is not listed.
                    if (isZip) {
                        successFiles.addAll(unzip(destTarget, workDir));
                    } else {
                        successFiles.add(destTarget);
                    }
                }
            }
        }
        zf.close();
        return successFiles;
    }

    /**
     * 拡張子はこれすかの判定だぜよ。
     * @param filename
     * @param suffix
     * @return
     */
    synchronized public static boolean isThisExSuffix (String filename, String suffix) {
        // The extension is the text after the last dot and is compared case-insensitively. For
        // example, "a.TXT" matches "txt", "b.tar.gz" yields "gz", a name without a dot gives
        // false, and "c." yields an empty extension.
        int dp = filename.lastIndexOf(".");
        return dp == -1 ? false :
                filename.substring(dp + 1, filename.length()).toLowerCase().equals(suffix.toLowerCase());
    }

    /**
     * 再帰的ファイルの削除。
     * @param fileOrDir
     */
    synchronized public static void deleteR(File fileOrDir) {
        // A missing path does nothing. If deleting a file fails, a RuntimeException naming it is
        // thrown. For a directory, each child is cleared recursively, and f.delete() then removes
        // the emptied subdirectory, with its result ignored. The directory passed in is emptied
        // but not itself deleted.
        if (fileOrDir.exists()) {
            if (fileOrDir.isFile()) {
                if (!fileOrDir.delete()) {
                    throw new RuntimeException("削除に失敗した。" + fileOrDir.getName());
                }
            } else if (fileOrDir.isDirectory()) {
                for (File f : fileOrDir.listFiles()) {
                    deleteR(f);
                    f.delete();
                }
            }
        }
    }

}
