/*
 * File helpers behind a content-addressed asset cache. cacheFiles hashes each file with SHA-1 and
 * stores it as a single-entry zip named <hash>.zip in the hash directory; unpackBundle later
 * rebuilds a bundle from those zips using a path-to-hash map, while extractBundle unpacks a zip
 * stream directly. Both bundle routes fill a randomly named .tmp directory under the assets
 * directory and rename it into place at the end. Zip entry names pass through resolveInside before
 * anything is written, and the hash helpers return lowercase hex built by bytesToHex, or an empty
 * string on failure.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class FileUtils {

    /**
     * Writes inputFile as one zip entry named after its file name, in 1 KB chunks. Closing the
     * resources before returning true finishes the archive; any IOException returns false and may
     * leave a partial outputFile behind.
     */
    public static boolean zipFile(File inputFile, File outputFile) {
        try {
            try (FileOutputStream dest = new FileOutputStream(outputFile);
                 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                 FileInputStream fi = new FileInputStream(inputFile);
                 BufferedInputStream origin = new BufferedInputStream(fi, 1024)) {
                byte[] data = new byte[1024];
                int count;
                ZipEntry entry = new ZipEntry(inputFile.getName());
                out.putNextEntry(entry);
                while ((count = origin.read(data, 0, 1024)) != -1) {
                    out.write(data, 0, count);
                }
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    // Stores every file as <sha1>.zip in the hash directory
    public static void cacheFiles(File input, File workingTmpFile) {
        // Names come from content, so two files with equal bytes map to the same zip.
        if (input.isFile()) {
            String assetHash = sha1File(input);
            File hashDir = AppEnvironment.getInstance().getHashDir();
            File tmpFile = new File(hashDir, StringUtils.randomAlphanumeric(16) + ".tmp");
            File hashFile = new File(hashDir, assetHash + ".zip");
            // An existing <hash>.zip already holds identical bytes, so nothing is rewritten.
            if (hashFile.exists()) { return; }
            // Zipping goes to a random .tmp name that is renamed only after success, so a
            // half-written archive never sits under a hash name; on failure the temp file is
            // removed.
            if (!zipFile(input, tmpFile)) {
                AppLogger.error("FileUtils", "壓縮失敗");
                tmpFile.delete();
                return;
            }
            if (!tmpFile.renameTo(hashFile)) {
                AppLogger.error("FileUtils", "檔案更名失敗");
            }
        }
        else if (input.isDirectory()) {
            // Each file below a directory is cached under its own hash; folder structure is not
            // recorded here, and unpackBundle restores it from the path-to-hash map it receives.
            File[] files = input.listFiles();
            for (File file : files) {
                cacheFiles(file, workingTmpFile);
            }
        }
    }

    /**
     * Copies only when createNewFile actually creates dest; an existing dest is left untouched and
     * false is returned. The bytes move by one channel transfer from offset 0 for inChannel.size()
     * bytes.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            if (dest.createNewFile()) {
                try (FileInputStream in = new FileInputStream(src);
                     FileOutputStream out = new FileOutputStream(dest)) {
                    FileChannel inChannel = in.getChannel();
                    FileChannel outChannel = out.getChannel();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
                return true;
            }
        }
        catch (IOException ignore) { }
        return false;
    }

    /**
     * Decompresses src into dest, overwriting dest, in 1 KB reads. Data without a gzip header
     * raises an IOException, so the method returns false.
     */
    public static boolean gunzipFile(File src, File dest) {
        int buffer = 1024;

        try {
            try (GZIPInputStream gzipIn = new GZIPInputStream(new FileInputStream(src))) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(dest)) {
                    byte[] b_buff = new byte[buffer];
                    int len = 0;
                    while ((len = gzipIn.read(b_buff)) != -1) {
                        fileOutputStream.write(b_buff, 0, len);
                    }
                    fileOutputStream.flush();
                }
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a whole directory tree including the directory itself.
     */
    public static boolean deleteFile(File file) {
        return deleteRecursive(file, false);
    }

    /**
     * A missing path counts as success. Children go first because File.delete removes only empty
     * directories; a failure is remembered but the walk continues, so as much as possible is
     * removed before false is returned. notSelf applies only at the top level and empties the
     * directory while keeping it.
     */
    public static boolean deleteRecursive(File fileOrDirectory, boolean notSelf) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                return fileOrDirectory.delete();
            } else {
                boolean success = true;
                for (File child : fileOrDirectory.listFiles()) {
                    if (!deleteRecursive(child, false)) {
                        success = false;
                    }
                }
                if (!notSelf && !fileOrDirectory.delete()) {
                    success = false;
                }
                return success;
            }

        }
        return true;
    }

    /**
     * Reads the stream to its end without closing it, so the caller keeps ownership, and returns
     * the SHA-512 digest as 128 hex characters, or an empty string on any failure.
     */
    public static String sha512Hex(InputStream inputStream) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");

            byte[] byteArray = new byte[1024];
            int bytesCount = 0;

            try {
                while ((bytesCount = inputStream.read(byteArray)) != -1) {
                    digest.update(byteArray, 0, bytesCount);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            byte[] bytes = digest.digest();
            return bytesToHex(bytes);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (Exception ignore) { }
        return "";
    }

    /**
     * MD5 of the file as 32 hex characters; an empty string if it cannot be read.
     */
    public static String md5File(File file) {
        byte[] b = new byte[1024];
        try {
            try (InputStream inputStream = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                int l = 0;
                while ((l = inputStream.read(b)) != -1) {
                    digest.update(b, 0, l);
                }
                byte[] hash = digest.digest();
                return bytesToHex(hash);
            }
        }
        catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Masking with 0xFF maps a signed byte to 0..255 before formatting, and the loop left-pads to
     * two digits: byte -1 gives "ff", byte 10 gives "a", which is padded to "0a". The result is
     * always twice as long as the input.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder combined = new StringBuilder();
        for (Byte it : hash) {
            StringBuilder hashed = new StringBuilder(Integer.toHexString(it & 0xFF));
            while (hashed.length() < 2) {
                hashed.insert(0, "0");
            }
            combined.append(hashed.toString());
        }
        return combined.toString();
    }

    /**
     * Rebuilds the text line by line with '\n' endings, which turns "\r\n" into "\n", then trims,
     * dropping leading and trailing blank lines and spaces. Uses the default charset and closes
     * the stream.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read).append('\n');
            }
        }
        return sb.toString().trim();
    }

    /**
     * The > 0 check skips the final -1 read and any zero-length read. Returns 40 hex characters or
     * an empty string; cacheFiles names zips by this value and unzipVerified compares against it.
     */
    public static String sha1File(final File file) {
        try {
            try (InputStream inputStream = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] byteArray = new byte[8192];
                int bytesCount = 0;
                while (bytesCount != -1) {
                    bytesCount = inputStream.read(byteArray);
                    if (bytesCount > 0) {
                        digest.update(byteArray, 0, bytesCount);
                    }
                }
                byte[] bytes = digest.digest();
                return bytesToHex(bytes);
            }
        }
        catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Entries are written into a fresh random .tmp directory, and only the final rename exposes
     * them under dir, so dir never holds a half-extracted bundle. zip is not closed here; the
     * caller owns it.
     */
    public static void extractBundle(ZipInputStream zip, String dir) throws Exception {
        String cacheDirectoryPath = StringUtils.randomAlphanumeric(16) + ".tmp";

        File assetsDir = AppEnvironment.getInstance().getAssetsDir();
        File targetDir = new File(assetsDir, dir);
        File cacheDir = new File(assetsDir, cacheDirectoryPath);

        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            if (!cacheDir.mkdir()) {
                throw new Exception("Cannot create assetbundle cache directory");
            }
        }

        extractEntries(zip, cacheDir);

        if (!cacheDir.renameTo(targetDir)) {
            throw new Exception("Cannot rename asset directory");
        }
    }

    // Rebuilds a bundle from the cached hash zips listed under "files"
    public static boolean unpackBundle(JSONObject jsonObject, String pushDir) throws Exception {
        // Each key of "files" is a path inside the bundle and each value the SHA-1 of its content:
        // for {"img/a.png": "<hash>"}, hashDir/<hash>.zip is unpacked to cacheDir/img/a.png. All
        // files are assembled first, then a single rename moves the tree to pushDir.
        String cacheDirectoryPath = StringUtils.randomAlphanumeric(16) + ".tmp";

        File hashDir = AppEnvironment.getInstance().getHashDir();

        File assetsDir = AppEnvironment.getInstance().getAssetsDir();
        File targetDir = new File(assetsDir, pushDir);
        File cacheDir = new File(assetsDir, cacheDirectoryPath);

        JSONObject map = jsonObject.getJSONObject("files");
        if (map != null) {

            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String item = keys.next();
                String hash = map.getString(item);

                // resolveInside rejects keys such as "../x" that would land outside cacheDir;
                // unzipRename creates any needed parent directories.
                unzipRename(new File(hashDir, hash + ".zip"), resolveInside(cacheDir, item));
            }

            if (!cacheDir.renameTo(targetDir)) {
                throw new Exception("Cannot rename asset directory");
            }

            return true;
        }

        return false;
    }

    /**
     * Directory entries are created with mkdirs. A file entry is written only if no file of that
     * name exists yet, so a duplicate name keeps the first copy. Parents are created for file
     * entries whose directory entry is missing or comes later.
     */
    private static void extractEntries(ZipInputStream zip, File targetDirectory) throws IOException {
        ZipEntry ze;
        int size;
        byte[] buffer = new byte[4096];

        while ((ze = zip.getNextEntry()) != null) {
            File file = resolveInside(targetDirectory, ze.getName());

            if (ze.isDirectory()) {
                if ((!file.exists() || !file.isDirectory())) {
                    if (!file.mkdirs()) {
                        throw new IOException("Cannot create dir: " + file.getAbsolutePath());
                    }
                }
                continue;
            }

            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    while ((size = zip.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                }
            }

            zip.closeEntry();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks: with base /a/b and name "../c" the file becomes
     * /a/c, which neither equals /a/b nor starts with "/a/b/", so it throws. Appending the
     * separator stops a sibling such as /a/bc from passing as inside /a/b.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry outside target directory: " + name);
        }
        return file;
    }

    /**
     * Writes every non-directory entry of input to output whatever the entry's own name, logging
     * when the names differ; with several entries each overwrites output and the last one wins.
     * Returns false only when the parent directory cannot be made.
     */
    private static boolean unzipRename(File input, File output) throws IOException {
        int size;
        byte[] buffer = new byte[4096];

        output.getParentFile().mkdirs();
        if (!output.getParentFile().isDirectory()) {
            return false;
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(input))) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) { continue; }

                if (!ze.getName().equals(output.getName())) {
                    AppLogger.error("FileUtils", "Unzip & Rename, from " + ze.getName() + " to " + output.getName());
                }

                try (FileOutputStream fout = new FileOutputStream(output)) {
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                }

                zis.closeEntry();
            }
        }

        return true;
    }

    /**
     * Unpacks input to tmp/<hash>/tmpfile and compares its SHA-1 with hash. The working directory
     * is cleared before use, so leftovers from an earlier run cannot affect the check, and again
     * after hashing. Returns false on a mismatch or an unzip error.
     */
    public static boolean unzipVerified(File input, String hash) {
        File tempDir = AppEnvironment.getInstance().getTmpDir();
        File workingDir = new File(tempDir, hash);
        File workingFile = new File(workingDir, "tmpfile");

        deleteFile(workingDir);
        try {
            if (unzipRename(input, workingFile)) {
                String sha1 = sha1File(workingFile);
                deleteFile(workingDir);

                if (hash.equals(sha1)) {
                    return true;
                }
            }
        }
        catch (IOException e) {
            AppLogger.error("FileUtils", "解壓縮失敗: " + e.getMessage());
        }
        return false;
    }

    /**
     * Writes only when the file did not already exist; an existing file keeps its content. Uses
     * the default charset, and errors are logged rather than thrown.
     */
    public static void writeFile(File file, String content) {
        try {
            if (file.createNewFile()) {
                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);

                osw.write(content);
                osw.close();
            }
        } catch (IOException e) {
            AppLogger.error("Exception", "File write failed: " + e.toString());
        }
    }

}
