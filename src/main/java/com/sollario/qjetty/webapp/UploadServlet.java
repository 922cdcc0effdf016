/*
 * Accepts file uploads over HTTP, checks each file against the MD5 and byte length the client puts
 * in the multipart field name, and stores it in a cache folder next to a header file that
 * describes it as an HTTP response. Four upload styles share the same helpers: single-shot
 * multipart posts (doPostList and the calibration-pattern resource), resumable uploads that append
 * verified pieces to one growing file whose name records the verified offset, and numbered parts
 * that a later request merges. GET requests and the make_file_header request let a client ask what
 * is already stored or partly uploaded, so it can skip or resume. Every file item read from a
 * multipart body passes through one shared RateLimiter whose rate is re-read from ConstantData
 * during the copy, and FileProgressListener broadcasts Android intents as the request body is
 * consumed. Most writes go to a temporary or partial file that is synced and then renamed into
 * place, using delete and rename helpers that retry.
 */
package com.sollario.qjetty.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.common.util.concurrent.RateLimiter;
import com.sollario.qjetty.apputils.ConstantData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the four handlers doGetList, doGetResource, doPostResource and doPostList declared by
 * RestServlet. Every handler writes its own JSON reply straight to the response. In the multipart
 * handlers a failure in one item usually becomes an entry in the reply array rather than an HTTP
 * error, so a single request can return a mix of success, overwrite and checkfailed results.
 */
public class UploadServlet extends RestServlet {
    private static final String TAG = "UploadServlet";

    /**
     * Base of the URL written into each header file. The header's own file name is the MD5 of this
     * prefix plus the client path, so the same client path always maps to the same header file,
     * and re-uploading to that path replaces it.
     */
    private static final String STR_URL_PREFIX = "http://localhost:8080/content/";
    /**
     * Values of the result and file_state reply keys. checkfailed means the data or request did
     * not match and the client may resend; server_err means a local file operation failed;
     * overwrite means an older file of the same name was replaced; chunk means a resumable piece
     * was accepted but the file is not yet whole; loss means numbered parts are still missing.
     */
    private static final String STR_STATE_CHECKFAIL = "checkfailed";
    private static final String STR_STATE_SERVER_ERR = "server_err";
    private static final String STR_STATE_OVERWRITE = "overwrite";
    private static final String STR_STATE_SUCCESS = "success";
    private static final String STR_STATE_CHUNK = "chunk";
    private static final String STR_STATE_LOSS = "loss";

    /**
     * JSON keys used in request bodies, in the Upload-Info header and in the per-item reply
     * objects; the reply keys are the contract with the client, so renaming them changes the wire
     * format.
     */
    private static final String STR_KEY_RESULT = "result";
    private static final String STR_KEY_ERR_MSG = "err_msg";
    private static final String STR_KEY_FIELD_NAME = "field_name";
    private static final String STR_KEY_FILE_NAME = "file_name";
    private static final String STR_KEY_CONTENT_TYPE = "content_type";
    private static final String STR_KEY_FILE_SIZE = "file_size";
    private static final String STR_KEY_FILE_STATE = "file_state";
    private static final String STR_KEY_LOSE_PART = "lose_part";

    /**
     * Keys of the Upload-Info header for the numbered-part upload. part_info must be present as a
     * JSON array or the request is answered checkfailed, while total_parts decides which part
     * numbers are accepted and how many the merge expects.
     */
    private static final String STR_KEY_PART_INFO = "part_info";
    private static final String STR_KEY_PART_INDEX = "part_index";
    private static final String STR_KEY_PART_BYTES = "part_bytes";
    private static final String STR_KEY_PART_MD5 = "part_md5";
    private static final String STR_KEY_TOTAL_PARTS = "total_parts";

    /**
     * Keys of the Upload-Info header for the resumable upload: the whole file's byte count, its
     * digest, its content type and the client path used to build its header URL once the file is
     * complete.
     */
    private static final String STR_KEY_TOTAL_BYTES = "total_bytes";
    private static final String STR_KEY_TOTAL_MD5 = "total_md5";
    private static final String STR_KEY_TOTAL_PATH = "total_path";
    private static final String STR_KEY_TOTAL_CONTENT_TYPE = "total_content_type";

    /**
     * Per-file keys of the make_file_header request body, and the two keys, file_header and
     * chunk_length, that this request adds to each object it echoes back.
     */
    private static final String STR_KEY_FILE_PATH = "file_path";
    private static final String STR_KEY_MD5 = "md5";
    private static final String STR_KEY_FILE_HEADER = "file_header";
    private static final String STR_KEY_CHUNK_LENGTH = "chunk_length";

    /** HTTP head keyword  */
    private static final String STR_HEADER_TITLE = "HTTP/1.1 200 OK";
    /**
     * Prefixes of the lines written into a header file; each is followed by its value and the
     * platform line separator, in the order makeHeader writes them after the status line above.
     */
    private static final String STR_HEADER_CONTENT_LENGTH = "Content-Length: ";
    private static final String STR_HEADER_CONTENT_TYPE = "Content-Type: ";
    private static final String STR_HEADER_CURL_FETCH_URL = "Curl-Fetch-URL: ";
    private static final String STR_HEADER_CURL_FINAL_URL = "Curl-Final-URL: ";
    private static final String STR_HEADER_MD5_N_LENGTH = "MD5-n-Length: ";
    /**
     * Request header carrying the Upload-Info JSON for the chunk and chunkedupload resources;
     * without it those branches answer 400 before reading the body.
     */
    private static final String STR_HEADER_UPLOAD_INFO = "Upload-Info";

    /**
     * Resource names accepted by doPostResource. chunk is matched exactly for part uploads, and
     * any other name starting with chunk, apart from chunkedupload which is tested first, is taken
     * as a merge request of the form chunk/<md5_size_parts>/<command>.
     */
    private static final String STR_RESOURCE_CHUNK = "chunk";
    private static final String STR_RESOURCE_CHUNKEDUPLOAD = "chunkedupload";
    private static final String STR_RESOURCE_MAKEHEADER = "make_file_header";
    private static final String STR_RESOURCE_VIDEOWALL_CALIBRATION_PATTERN = "videowall_calibration_pattern";

    /**
     * A client path ending in .smil never counts as already stored in make_file_header, and
     * uploaded .smil files get this content type in their header whatever type the client sent.
     */
    private static final String STR_SMIL_EXTENSION = ".smil";
    private static final String STR_SMIL_MIMETYPE = "application/smil";

    /**
     * Retry policy for headers, deletes and renames. makeHeaderWithRetry makes at most 6 attempts
     * (5 sleeps, 2.5 s in all), while the delete and rename loops test retries <= 5 and so make at
     * most 7 attempts (6 sleeps, 3 s in all).
     */
    private static final int INT_RETRY_COUNT = 5;
    private static final int INT_RETRY_SLEEP_TIME = 500;

    /**
     * Bytes per read from an upload stream; this is also the largest number of permits asked of
     * the rate limiter in one call, since each read acquires exactly the bytes it returned.
     */
    private static final int INT_UPLOAD_BUFF_SIZE = 4096;

    /**
     * One limiter per servlet object, so all uploads this servlet handles at the same time share a
     * single budget. Permits are bytes, so the rate is bytes per second; each item loop sets the
     * rate from ConstantData.sUploadSpeed before streaming.
     */
    private RateLimiter mRateLimiter = RateLimiter.create(ConstantData.sDefaultMaxSpeed);

    /**
     * Hex MD5 of the UTF-8 bytes of s, used to name header files after their URL. Each digest byte
     * becomes two lowercase hex digits; a byte below 0x10, such as 0x0a, gets a leading zero so it
     * reads 0a rather than a, which keeps the result at 32 characters.
     */
    private String MD5(String s) {
        byte[] digest;

        try {
            final byte[] defaultBytes = s.getBytes("UTF-8");
            final MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(defaultBytes);
            digest = algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions become RuntimeException, so a missing algorithm or charset
            // propagates to the caller instead of yielding a partial hash; in makeHeader this
            // lands in its catch and the header is reported as failed.
            throw new RuntimeException("MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported?", e);
        }
        // Capacity two characters per digest byte, 32 for the 16-byte MD5 result.
        final StringBuilder hashString = new StringBuilder(digest.length * 2);
        for (final byte element : digest) {
            if ((element & 0xFF) < 0x10) {
                hashString.append("0");
            }
            hashString.append(Integer.toHexString(element & 0xFF));
        }
        Log.v(TAG, "show str:" + s + " MD5:" + hashString.toString());
        return hashString.toString();
    }

    /**
     * Tests containment by canonical paths, which resolves .. segments and symbolic links before
     * comparing. The separator appended to the folder stops a sibling such as cache2 matching
     * cache, and means the folder itself is not counted as inside. For example cache/../x
     * canonicalises outside cache and returns false. Throws IOException if a canonical path cannot
     * be computed.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Calls makeHeader until it succeeds or retries run out, and returns true only on a success.
     * An InterruptedException from the sleep, or any other exception, ends the loop and returns
     * false. Trace: failures at retries 0 to 4 each sleep 500 ms, and the sixth failure, seen at
     * retries 5, stops the loop.
     */
    private boolean makeHeaderWithRetry(String fileUrl, String fileSize, String fileType, String md5NLen) {
        boolean ret = false;
        int retries = 0;
        try {
            while (true) {
                if(makeHeader(fileUrl, fileSize, fileType, md5NLen)) {
                    ret = true;
                    break;
                } else {
                    Log.e(TAG, "make file header failed:" + fileUrl + " retry:" + retries);
                    if (retries < INT_RETRY_COUNT) {
                        retries++;
                        Thread.sleep(INT_RETRY_SLEEP_TIME);
                    } else {
                        Log.e(TAG, "makeHeader retry failed");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "url:" + fileUrl + " makeHeaderWithRetry exception");
        }
        return ret;
    }

    /**
     * Writes the HTTP-style header file for a stored upload. Both paths are keyed by MD5(fileUrl),
     * so every upload to the same URL rewrites the same header. The text goes to the .tmp file, is
     * flushed and synced, then renamed, so the final header never holds partial content. Returns
     * true only if the rename succeeded and no tmp file remains.
     */
    private boolean makeHeader(String fileUrl, String fileSize, String fileType, String md5NLen) {
        boolean ret = false;
        File header_tmp = new File("/data/jarvis/resource/cache/" + MD5(fileUrl) + ".header.tmp");
        File header = new File("/data/jarvis/resource/cache/" + MD5(fileUrl) + ".header");
        try {
            if (!header_tmp.exists()) {
                // File doesn't exist, create a new file
                header_tmp.createNewFile();

                // Set permissions so that other users can read the file
                header_tmp.setReadable(true, false);
                header_tmp.setWritable(true, false);
                header_tmp.setExecutable(true, false);
            }

            // Opened with append false, so a tmp file left by an earlier failed attempt is
            // overwritten rather than extended; line endings follow the line.separator system
            // property.
            FileOutputStream header_fout = new FileOutputStream(header_tmp, false);
            header_fout.write(STR_HEADER_TITLE.getBytes());
            header_fout.write(System.getProperty("line.separator").getBytes());
            // Content-Length carries the size string exactly as the caller passed it; nothing is
            // parsed or checked here, so callers must pass a decimal byte count.
            header_fout.write((STR_HEADER_CONTENT_LENGTH + fileSize).getBytes());
            header_fout.write(System.getProperty("line.separator").getBytes());
            header_fout.write((STR_HEADER_CONTENT_TYPE + fileType).getBytes());
            header_fout.write(System.getProperty("line.separator").getBytes());
            // The fetch URL and the final URL are both set to fileUrl; this URL is also what names
            // the header file through MD5.
            header_fout.write((STR_HEADER_CURL_FETCH_URL + fileUrl).getBytes());
            header_fout.write(System.getProperty("line.separator").getBytes());
            header_fout.write((STR_HEADER_CURL_FINAL_URL + fileUrl).getBytes());
            header_fout.write(System.getProperty("line.separator").getBytes());
            // md5NLen names the stored data file: md5_size for cache uploads, and the client's
            // file name for calibration uploads, which is how the header points at its content.
            header_fout.write((STR_HEADER_MD5_N_LENGTH + md5NLen).getBytes());
            header_fout.write(System.getProperty("line.separator").getBytes());
            // Write to the disk
            header_fout.flush();
            // sync forces the bytes onto the storage device before the rename, so after a power
            // loss the renamed header is not left empty or cut short.
            header_fout.getFD().sync();

            header_fout.close();
            // ret reflects only the rename; the permission calls that follow do not change it, and
            // they run on the final path even when the rename failed.
            ret = header_tmp.renameTo(header);
            header.setReadable(true, false);
            header.setWritable(true, false);
            header.setExecutable(true, false);

            // In case rename failed and finish this function, delete the tmp file
            if(header_tmp.exists()) {
                // A tmp file still present means the rename did not take place, so the result is
                // forced to false even if renameTo had reported success.
                ret = false;
                if (!header_tmp.delete()) {
                    Log.e(TAG, "Delete header failed");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "makeHeader exception", e);
        }

        return ret;
    }

    /**
     * Replies 200 with a JSON content type and an empty string as the body, whatever the request
     * carries.
     */
    @Override
    void doGetList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String jsonStr = "";

        resp.setContentType("application/json;charset=UTF-8");
        resp.setStatus(200);

        PrintWriter out = resp.getWriter();
        out.println(jsonStr);
    }

    /**
     * Reports what exists for resourceName in three places. A cached file gives fileName and
     * fileLength; a resumable-upload folder named md5_size gives chunkLength, the verified offset
     * taken from the partial file's name; both can appear in one object. Only if neither exists
     * does a name starting with chunk look under the resource folder, listing a directory's
     * entries or describing a single file. Anything else is answered 400.
     */
    @Override
    void doGetResource(HttpServletRequest req, HttpServletResponse resp, String resourceName) throws ServletException, IOException {
        File cachefile = new File("/data/jarvis/resource/cache/" + resourceName);
        // For the resumable case resourceName is expected to be md5_size, the same folder name the
        // chunkedupload branch builds from Upload-Info.
        File chunkedFolder = new File("data/jarvis/resource/chunkedupload/" + resourceName);
        File chunkfile = new File("data/jarvis/resource/" + resourceName);
        boolean bFileExists = false;

        JSONObject resultObj = new JSONObject();
        JSONArray resultArray = new JSONArray();

        if (cachefile.exists()) {
            try {
                resultObj.put("fileName", cachefile.getName());
                resultObj.put("fileLength", cachefile.length());

                bFileExists = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (chunkedFolder.exists() && chunkedFolder.isDirectory()) {
            try {
                // Splitting gives md5 and size; a name without an underscore throws
                // ArrayIndexOutOfBoundsException, which the catch logs, so the reply falls through
                // to the other cases. getChunkedFile creates an empty md5_size_0 file when the
                // folder holds no valid piece, in which case chunkLength is 0.
                String[] splits = resourceName.split("_");
                File chunkedfile = getChunkedFile(splits[0], splits[1]);
                if (chunkedfile != null) {
                    // The third underscore field of the partial file's name is the verified byte
                    // count; for example a file named abc_100_40 reports chunkLength 40.
                    String offset = chunkedfile.getName().split("_")[2];
                    resultObj.put("chunkLength", offset);
                    bFileExists = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "e:" + Log.getStackTraceString(e));
            }
        }

        if (bFileExists) {
            QResponse.responseOk(resp, resultObj.toString());
        } else if (resourceName.startsWith("chunk") && chunkfile.exists()) {

            //start chunk
            if (chunkfile.isDirectory()) {
                // For a numbered-part folder the entries are named md5_length_part, so listing
                // them with their lengths tells the client which parts have already arrived.
                File[] flist = chunkfile.listFiles();
                if (flist != null) {
                    try {
                        for (File f : flist) {
                            JSONObject fileObj = new JSONObject();
                            fileObj.put("fileName", f.getName());
                            fileObj.put("fileLength", f.length());

                            resultArray.put(fileObj);
                        }
                        QResponse.responseOk(resp, resultArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else  {
                // A plain file under the resource folder is described by its own name and length,
                // in the same shape as the cached-file case.
                try {
                    resultObj.put("fileName", chunkfile.getName());
                    resultObj.put("fileLength", chunkfile.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                QResponse.responseOk(resp, resultObj.toString());
            }
            //end chunk

        } else {
            QResponse.responseBadRequest(resp,"un-recognized resource name " + resourceName);
        }
    }

    /**
     * Writes an error reply of the form {result: state, err_msg: errMsg}. server_err maps to
     * status 500 and checkfailed to 200, so clients must read result rather than the status. Any
     * other state is only logged and nothing is written to the response. err_msg is left out when
     * errMsg is null or empty.
     */
    private void responseUploadErr(HttpServletResponse resp, String state, String errMsg) {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put(STR_KEY_RESULT, state);
            resp.setContentType("application/json;charset=UTF-8");

            if (state.equals(STR_STATE_SERVER_ERR)) {
                resp.setStatus(500);
            } else if(state.equals(STR_STATE_CHECKFAIL)) {
                resp.setStatus(200);
            } else {
                Log.e(TAG, "responseUploadErr -- Unknown state:" + state);
                return;
            }

            if(!TextUtils.isEmpty(errMsg)) {
                retObj.put(STR_KEY_ERR_MSG, errMsg);
            }

            PrintWriter out = resp.getWriter();
            out.println(retObj.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Finds the partial file of a resumable upload in chunkedupload/md5_size and returns it,
     * creating an empty md5_size_0 there when none is usable. The third name field is the number
     * of verified bytes; the file itself may be longer if an earlier piece failed midway, which
     * callers undo with resetFileLength. Returns null if the folder is missing, lies outside
     * chunkedupload, or the new file cannot be created.
     */
    File getChunkedFile(String md5, String size) throws IOException {
        File curfile = null;
        File f = null;
        File[] flist = null;
        long offset = 0;
        long curOffset = 0;
        String[] splits = null;

        // The do { } while (false) block lets each failure break straight to the single return.
        do {
            f = new File("data/jarvis/resource/chunkedupload/" + md5 + "_" + size);

            // The containment check runs before listing, so an md5 or size carrying path segments
            // cannot point the scan, and its deletes, at another folder.
            if (!f.isDirectory() || !isInsideFolder(new File("data/jarvis/resource/chunkedupload"), f)) {
                curfile = null;
                break;
            }

            flist = f.listFiles();
            if (flist != null) {
                // Keeps only the valid piece with the largest offset and deletes every other
                // entry, so the folder converges to one file. Entries go when they are not plain
                // files, have fewer than three underscore fields, have a non-numeric offset, or
                // claim more bytes than they hold. Example: abc_100_0 of length 40 and abc_100_40
                // of length 70, in either listing order, leave abc_100_40.
                for (File file : flist) {
                    if (!file.isFile()) {
                        file.delete();
                        continue;
                    }
                    splits = file.getName().split("_");
                    if (splits.length < 3) {
                        file.delete();
                        continue;
                    }
                    try {
                        curOffset = Long.parseLong(splits[2]);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        file.delete();
                        continue;
                    }
                    // curOffset > file.length() means the name promises bytes the file does not
                    // hold. An offset equal to the current best still replaces it, and the earlier
                    // file is deleted.
                    if (curOffset < offset || curOffset > file.length()) {
                        // error file, delete it.
                        file.delete();
                        continue;
                    }
                    if (curfile != null) {
                        // new curfile is larger, delete older one.
                        curfile.delete();
                    }
                    curfile = file;
                    offset = curOffset;
                }
            }

            if (curfile != null) {
                break;
            }

            // If cannot find existed chunk file, create a new one and return.
            curfile = new File("data/jarvis/resource/chunkedupload/" + md5 + "_" + size + "/" + md5 + "_" + size + "_0");
            if (!curfile.exists()) {
                try {
                    curfile.createNewFile();
                } catch (IOException e) {
                    curfile = null;
                    break;
                }
                curfile.setWritable(true, false);
                curfile.setReadable(true, false);
                curfile.setExecutable(true, false);
            }
        } while(false);

        return curfile;
    }

    /**
     * Makes sure chunkedupload/upload_file exists as a directory, creating missing levels with
     * world permissions. The containment check comes first, so nothing is created for a name that
     * canonicalises outside chunkedupload. Returns true when both the upload folder and the
     * per-file folder are directories afterwards; mkdirs failures show up only through those final
     * checks.
     */
    private boolean checkChunkedUploadFolder(String upload_file) throws IOException {
        boolean ret = true;
        File rootFolder = new File("data/jarvis/resource");
        File uploadFolder = new File("data/jarvis/resource/chunkedupload/");
        File file_upload_folder = new File("data/jarvis/resource/chunkedupload/" + upload_file);

        do {
            if (!isInsideFolder(uploadFolder, file_upload_folder)) {
                ret = false;
                break;
            }

            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
                rootFolder.setWritable(true, false);
                rootFolder.setReadable(true, false);
                rootFolder.setExecutable(true, false);
            }

            if (!uploadFolder.exists()) {
                uploadFolder.mkdirs();
                uploadFolder.setWritable(true, false);
                uploadFolder.setReadable(true, false);
                uploadFolder.setExecutable(true, false);
            }

            if (!file_upload_folder.exists()) {
                file_upload_folder.mkdirs();
                file_upload_folder.setWritable(true, false);
                file_upload_folder.setReadable(true, false);
                file_upload_folder.setExecutable(true, false);
            }

            if (!uploadFolder.isDirectory()) {
                ret = false;
                break;
            }

            if (!file_upload_folder.isDirectory()) {
                ret = false;
                break;
            }

        } while (false);

        return ret;
    }

    /**
     * Same steps as checkChunkedUploadFolder for the numbered-part area, where the per-upload
     * folder is named md5_size_parts; containment is checked before any folder is created.
     */
    private boolean checkChunkFolder(String upload_file) throws IOException {
        boolean ret = true;
        File rootFolder = new File("data/jarvis/resource");
        File uploadFolder = new File("/data/jarvis/resource/chunk/");
        File file_upload_folder = new File("/data/jarvis/resource/chunk/" + upload_file);

        do {
            if (!isInsideFolder(uploadFolder, file_upload_folder)) {
                ret = false;
                break;
            }

            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
                rootFolder.setWritable(true, false);
                rootFolder.setReadable(true, false);
                rootFolder.setExecutable(true, false);
            }

            if (!uploadFolder.exists()) {
                uploadFolder.mkdirs();
                uploadFolder.setWritable(true, false);
                uploadFolder.setReadable(true, false);
                uploadFolder.setExecutable(true, false);
            }

            if (!file_upload_folder.exists()) {
                file_upload_folder.mkdirs();
                file_upload_folder.setWritable(true, false);
                file_upload_folder.setReadable(true, false);
                file_upload_folder.setExecutable(true, false);
            }

            if (!uploadFolder.isDirectory()) {
                ret = false;
                break;
            }

            if (!file_upload_folder.isDirectory()) {
                ret = false;
                break;
            }

        } while (false);

        return ret;
    }

    /**
     * Creates the calibration folder and its parent as needed; unlike the other folder checks it
     * starts from false and returns true only when the calibration folder ends up a directory.
     */
    private boolean checkVideowallFolder() {
        boolean ret = false;
        File rootFolder = new File("data/jarvis/videowall");
        File uploadFolder = new File("/data/jarvis/videowall/calibration/");
        do {
            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
                rootFolder.setWritable(true, false);
                rootFolder.setReadable(true, false);
                rootFolder.setExecutable(true, false);
            }

            if (!uploadFolder.exists()) {
                uploadFolder.mkdirs();
                uploadFolder.setWritable(true, false);
                uploadFolder.setReadable(true, false);
                uploadFolder.setExecutable(true, false);
            }

            if (uploadFolder.isDirectory()) {
                ret = true;
                break;
            }
        } while (false);

        return ret;
    }

    /**
     * Ensures the cache folder, which holds finished files and their headers, and the jetty_cache
     * folder, which holds .tmp files while items stream in, both exist as directories. It takes no
     * name, so there is nothing to check for containment.
     */
    private boolean checkUploadFolder() {
        boolean ret = true;
        File rootFolder = new File("data/jarvis/resource");
        File uploadFolder = new File("/data/jarvis/resource/cache/");
        File jetty_cache_folder = new File("/data/jarvis/resource/jetty_cache/");

        do {
            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
                rootFolder.setWritable(true, false);
                rootFolder.setReadable(true, false);
                rootFolder.setExecutable(true, false);
            }

            if (!uploadFolder.exists()) {
                uploadFolder.mkdirs();
                uploadFolder.setWritable(true, false);
                uploadFolder.setReadable(true, false);
                uploadFolder.setExecutable(true, false);
            }

            if (!jetty_cache_folder.exists()) {
                jetty_cache_folder.mkdirs();
                jetty_cache_folder.setWritable(true, false);
                jetty_cache_folder.setReadable(true, false);
                jetty_cache_folder.setExecutable(true, false);
            }

            if (!uploadFolder.isDirectory()) {
                ret = false;
                break;
            }

            if (!jetty_cache_folder.isDirectory()) {
                ret = false;
                break;
            }
        } while(false);

        return ret;
    }

    /**
     * Truncates file to length, discarding bytes written after the last verified offset. It acts
     * only when the file exists and 0 < length < current length: a 70-byte file cut to 40 keeps
     * its first 40 bytes, while length 0 or 70 leaves it unchanged. Offset 0 is handled by callers
     * opening the file without append. Failures are only logged.
     */
    void resetFileLength(File file, long length) {
        do {
            if(!file.exists() || length >= file.length() || length <= 0) {
                break;
            }

            try {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                raf.setLength(length);
                raf.close();
            } catch (Exception e) {
                Log.e(TAG, "resetFileLength failed:" + e);
            }
        } while(false);
    }

    /**
     * Removes folder depth-first, deleting children and recursing into subfolders before the
     * folder itself, because File.delete removes a directory only when it is empty. Called on a
     * plain file it just deletes that file. Individual delete failures are ignored.
     */
    void deleteFolder(File folder) {

        if (folder.isDirectory()) {
            File[] flist = folder.listFiles();
            if (flist != null) {
                for (File f : flist) {
                    if (f.isDirectory()) {
                        deleteFolder(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        folder.delete();
    }

    /**
     * Renames srcFile to dstFile, retrying every 500 ms for up to 7 attempts, and on success gives
     * dstFile world permissions. Returns false after the last failed attempt or on any exception,
     * including an interrupted sleep. An existing dstFile is not removed here, so callers delete
     * the target first.
     */
    boolean renameFileWithRetry(File srcFile, File dstFile) {
        boolean ret = false;
        int retries = 0;
        while (true) {
            try {
                if (!srcFile.renameTo(dstFile)) {
                    if (retries <= INT_RETRY_COUNT) {
                        retries++;
                        Thread.sleep(INT_RETRY_SLEEP_TIME);
                    } else {
                        Log.e(TAG, "File:" + dstFile.getName() + " rename to dstFile retry failed");
                        break;
                    }
                } else {
                    dstFile.setReadable(true, false);
                    dstFile.setWritable(true, false);
                    dstFile.setExecutable(true, false);

                    srcFile.delete();
                    ret = true;
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "File:" + dstFile.getName() + " unexpected failed", e);
                break;
            }
        }

        return ret;
    }

    /**
     * Deletes delFile with the same 7-attempt retry as renameFileWithRetry. Returns false both
     * when the file did not exist and when every attempt failed, so callers that must tell these
     * apart check exists() afterwards, as the part upload and the merge do.
     */
    boolean deleteFileWithRetry(File delFile) {
        boolean ret = false;
        int retries = 0;

        do {
            // Returns false when there is nothing to delete
            if (!delFile.exists()) {
                break;
            }

            while (true) {
                try {
                    if (!delFile.delete()) {
                        if (retries <= INT_RETRY_COUNT) {
                            retries++;
                            Thread.sleep(INT_RETRY_SLEEP_TIME);
                        } else {
                            Log.e(TAG, "delete file " + delFile.getName() + " retry failed");
                            break;
                        }
                    } else {
                        ret = true;
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "delete " + delFile.getName() + " unexpected failed", e);
                    break;
                }
            }
        } while (false);

        return ret;
    }

    /**
     * Dispatches on resourceName to make_file_header, chunkedupload, chunk, a chunk/... merge
     * request or videowall_calibration_pattern. The equals tests for chunkedupload and chunk must
     * stay ahead of the startsWith(chunk) test, or those names would be read as merge requests.
     * Unknown names get 400.
     */
    @Override
    void doPostResource(HttpServletRequest req, HttpServletResponse resp, String resourceName) throws ServletException, IOException {
        Log.v(TAG, "resource name:" + resourceName);

        // Lets a client ask, for a batch of files, which are already stored and how far any
        // resumable upload got. The body is a JSON array of objects with md5, file_size, file_path
        // and content_type; each object comes back with file_header true when a stored copy was
        // found and its header written, and chunk_length set to the verified offset or 0.
        if (resourceName.equals(STR_RESOURCE_MAKEHEADER)) {
            StringBuffer requestBody = QUtils.buildStringBufferFromRequest(req);
            JSONArray jarray = null;
            JSONObject objects = null;
            String str_md5 = null;
            String str_size = null;
            String str_path = null;
            String str_type = null;
            String str_filename = null;
            boolean isHeader = false;
            long totalSize = 0;
            JSONArray retArray = new JSONArray();

            if (requestBody == null) {
                QResponse.responseServerError(resp);
                return;
            }

            // The cache folders are created up front because makeHeader writes into the cache
            // folder.
            if (!checkUploadFolder()) {
                QResponse.responseBadRequest(resp, "create upload folder failed.");
                return;
            }

            try {
                jarray = new JSONArray(requestBody.toString());
                Log.v(TAG, "header:" + jarray.toString());

                for(int i = 0; i < jarray.length(); i++) {
                    isHeader = false;
                    // A missing key makes getString throw JSONException, which ends the loop and
                    // replies through invalidJsonFormat with no partial results.
                    objects = jarray.optJSONObject(i);
                    str_md5 = objects.getString(STR_KEY_MD5);
                    str_size = objects.getString(STR_KEY_FILE_SIZE);
                    str_path = objects.getString(STR_KEY_FILE_PATH);
                    str_type = objects.getString(STR_KEY_CONTENT_TYPE);
                    // Stored files are named md5_size in the cache folder, the same name the
                    // upload handlers give a finished file.
                    str_filename = "/data/jarvis/resource/cache/" + str_md5 + "_" + str_size;

                    Log.v(TAG, STR_KEY_FILE_PATH + ":" + str_path);
                    Log.v(TAG, STR_KEY_FILE_SIZE + ":" + str_size);
                    Log.v(TAG, STR_KEY_MD5 + ":" + str_md5);
                    Log.v(TAG, STR_KEY_CONTENT_TYPE + ":" + str_type);

                    File file = new File(str_filename);
                    // A .smil path always reports file_header false, so the client sends it again
                    // even when a copy is cached.
                    if (str_path.trim().endsWith(STR_SMIL_EXTENSION)) {
                        Log.v(TAG, "SMIL File header check always return false");
                    } else if (file.exists() && isInsideFolder(new File("/data/jarvis/resource/cache/"), file)) {
                        Log.v(TAG, "file exist:" + str_path);
                        // touch refreshes the cached file's modification time; the process is
                        // started but not waited for.
                        Runtime.getRuntime().exec(new String[] {"touch", str_filename});
                        // The header is written for the requested path, so the same cached data
                        // gets a header for each path it is asked for under, without a new upload.
                        // file_header is true only if that header was written.
                        isHeader = makeHeaderWithRetry((STR_URL_PREFIX + str_path).trim(),
                                str_size, str_type, str_md5 + "_" + str_size);
                    }

                    // totalSize sums the declared sizes of the files the client still has to send
                    // and is only logged; a non-numeric file_size is logged and skipped.
                    if (!isHeader) {
                        try {
                            long curSize = Long.parseLong(str_size);
                            totalSize += curSize;
                        } catch(Exception e) {
                            Log.e(TAG, "Calculate file:" + str_path + " size failed", e);
                        }
                    }

                    objects.put(STR_KEY_FILE_HEADER, isHeader);

                    //get chunkedfile if exist.
                    boolean chunkexists = false;
                    File chunkfile;
                    // If an earlier resumable upload of the same md5 and size left a folder, its
                    // verified offset is returned as chunk_length so the client can continue from
                    // there; getChunkedFile may create a fresh md5_size_0 piece, which gives 0.
                    File chunkedFolder = new File("data/jarvis/resource/chunkedupload/" + str_md5 + "_" + str_size);

                    if (chunkedFolder.exists() && chunkedFolder.isDirectory()) {
                        try {
                            chunkfile = getChunkedFile(str_md5, str_size);
                            if (chunkfile != null) {
                                String offset = chunkfile.getName().split("_")[2];
                                objects.put(STR_KEY_CHUNK_LENGTH, offset);
                                chunkexists = true;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "e:" + Log.getStackTraceString(e));
                        }
                    }
                    if (!chunkexists) {
                        objects.put(STR_KEY_CHUNK_LENGTH, 0);
                    }

                    //add to list
                    retArray.put(objects);
                }
                Log.v(TAG, "Total request files size is " + totalSize);
            } catch (JSONException e) {
                QResponse.invalidJsonFormat(resp, requestBody.toString(), e.getMessage());
                return;
            }

            resp.setContentType("application/json;charset=UTF-8");
            resp.setStatus(200);

            PrintWriter out = resp.getWriter();
            out.println(retArray.toString());
        } else if (resourceName.equals(STR_RESOURCE_CHUNKEDUPLOAD)) {
            Log.v(TAG, "chunkedupload");
            boolean isMultipart;
            String upload_info = req.getHeader(STR_HEADER_UPLOAD_INFO);
            String total_md5 = "";
            String total_size = "";
            String total_path = "";
            String total_type = "";

            do {
                if (TextUtils.isEmpty(upload_info)) {
                    Log.e(TAG, "Upload-Info is empty");
                    QResponse.responseBadRequest(resp,"Upload-Info is missing in header for resource:" + resourceName);
                    break;
                }

                try {
                    JSONObject jObj = new JSONObject(upload_info);
                    total_size = jObj.getString(STR_KEY_TOTAL_BYTES);
                    total_md5 = jObj.getString(STR_KEY_TOTAL_MD5);
                    total_type = jObj.getString(STR_KEY_TOTAL_CONTENT_TYPE);
                    total_path = jObj.getString(STR_KEY_TOTAL_PATH);
                    Log.v(TAG, STR_KEY_MD5 + ":" + total_md5 + " size:" + total_size
                            + " type:" + total_type + " path:" + total_path);

                    // The folder name is md5_size of the whole file, the same name that
                    // doGetResource and make_file_header look for.
                    String chunk_filefolder = total_md5 + "_" + total_size;
                    if (!checkChunkedUploadFolder(chunk_filefolder)) {
                        responseUploadErr(resp, STR_STATE_SERVER_ERR, "create chunked upload folder failed.");
                        break;
                    }

                    isMultipart = ServletFileUpload.isMultipartContent(req);
                    JSONArray jarray = new JSONArray();
                    Log.v(TAG, "isMultipart:" + isMultipart);

                    if (isMultipart) {
                        ServletFileUpload upload;
                        FileItemIterator iter;
                        FileItemStream item;
                        InputStream stream;
                        String name;
                        String value;
                        byte[] buffer = new byte[INT_UPLOAD_BUFF_SIZE];
                        long sizeInBytes;

                        upload = new ServletFileUpload();

                        // ServletFileUpload calls the listener as the request body is read, and it
                        // broadcasts progress intents.
                        FileProgressListener listener = new FileProgressListener(getAndroidContext());
                        upload.setProgressListener(listener);

                        try {
                            // getItemIterator streams items in order without buffering them, so
                            // each file item has to be read to its end before the loop asks for
                            // the next one.
                            iter = upload.getItemIterator(req);
                            while (iter.hasNext()) {
                                item = iter.next();

                                // Plain form fields are only logged; they do not affect the
                                // upload.
                                if (item.isFormField()) {
                                    name = item.getFieldName();
                                    value = Streams.asString(item.openStream());
                                    Log.v(TAG, "name:" + name);
                                    Log.v(TAG, "value:" + value);
                                } else {
                                    stream = item.openStream();
                                    String md5Str;
                                    JSONObject resultObj = new JSONObject();
                                    File curFile;
                                    String fieldName;
                                    String fileName;
                                    String type;
                                    int readLength;
                                    String result = STR_STATE_SUCCESS;
                                    boolean isOverWrite = false;
                                    boolean isComplete = false;

                                    // Run again for each item because completing a file deletes
                                    // the whole chunkedupload folder, and a later item in the same
                                    // request would otherwise find no folder.
                                    checkChunkedUploadFolder(chunk_filefolder);
                                    // curFile is the partial file with the highest verified
                                    // offset, or a new md5_size_0.
                                    curFile = getChunkedFile(total_md5, total_size);

                                    fieldName = item.getFieldName();
                                    fileName = item.getName();
                                    type = item.getContentType();

                                    resultObj.put(STR_KEY_FIELD_NAME, fieldName);
                                    Log.v(TAG, STR_KEY_FIELD_NAME + ":" + fieldName);
                                    Log.v(TAG, STR_KEY_FILE_NAME + ":" + fileName);

                                    Log.v(TAG, STR_KEY_CONTENT_TYPE + ":" + type);
                                    // The field name splits into the piece's MD5, its byte length
                                    // and the offset where it starts; fewer than three fields
                                    // aborts the whole request with 400 through
                                    // BadRequestException, dropping the results of earlier items.
                                    String[] splits = fieldName.split("_");

                                    if(splits.length < 3) {
                                        Log.e(TAG, "Unexpected fieldName:" + fieldName);
                                        result = STR_STATE_SERVER_ERR;
                                        resultObj.put(STR_KEY_RESULT, result);
                                        jarray.put(resultObj);
                                        throw new BadRequestException("field name:" + fieldName + " that is not expected for format MD5_FileLength_Offset");
                                    }

                                    long fileSize;
                                    long curOffset;
                                    try {
                                        md5Str = splits[0];
                                        fileSize = Long.parseLong(splits[1]);
                                        curOffset = Long.parseLong(splits[2]);
                                        resultObj.put(STR_KEY_FILE_SIZE, fileSize);

                                        if (curFile != null) {
                                            try {
                                                // The piece must start exactly at the verified
                                                // offset in curFile's name. Any other offset is
                                                // answered checkfailed with the expected offset, so
                                                // the client can resend from there; for example a
                                                // piece at 0 when abc_100_40 exists is refused with
                                                // expected offset 40.
                                                long offset = Long.parseLong(curFile.getName().split("_")[2]);
                                                if (offset != curOffset) {
                                                    resultObj.put(STR_KEY_RESULT, STR_STATE_CHECKFAIL);
                                                    resultObj.put(STR_KEY_ERR_MSG, "Unexpected file offset:" + curOffset + " expected offset:" + offset);
                                                    jarray.put(resultObj);
                                                    continue;
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "Parse current chunked file offset failed");
                                                resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                                resultObj.put(STR_KEY_ERR_MSG, "Unexpected chunked file name:" + curFile.getName());
                                                jarray.put(resultObj);
                                                continue;
                                            }
                                        } else {
                                            Log.e(TAG, "Chunked file is null");
                                            resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                            resultObj.put(STR_KEY_ERR_MSG, "Create Chunked File failed");
                                            jarray.put(resultObj);
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unexpected fieldName format", e);
                                        resultObj.put(STR_KEY_RESULT, STR_STATE_CHECKFAIL);
                                        resultObj.put(STR_KEY_ERR_MSG, "Unexpected fieldName format:" + e.getMessage());
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    // Cuts off any bytes an earlier failed piece left past the
                                    // verified offset, then opens for append; offset 0 instead
                                    // opens without append, which empties the file. Example:
                                    // abc_100_40 holding 55 bytes is cut to 40 before the next
                                    // piece is appended.
                                    resetFileLength(curFile, curOffset);
                                    FileOutputStream fout;
                                    if (curOffset == 0) {
                                        fout = new FileOutputStream(curFile, false);
                                    } else {
                                        fout = new FileOutputStream(curFile, true);
                                    }
                                    sizeInBytes = 0;

                                    MessageDigest md5;
                                    try {
                                        md5 = MessageDigest.getInstance("MD5");
                                    } catch (NoSuchAlgorithmException e) {
                                        Log.e(TAG, "MessageDigest failed", e);
                                        result = STR_STATE_SERVER_ERR;
                                        resultObj.put(STR_KEY_RESULT, result);
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    // The rate comes from ConstantData.sUploadSpeed at the start
                                    // of each item and is compared on every read, so a change
                                    // takes effect within one buffer. acquire blocks until
                                    // readLength permits are free, which holds throughput to the
                                    // configured bytes per second.
                                    double curSpeed = ConstantData.sUploadSpeed;
                                    mRateLimiter.setRate(curSpeed);
                                    // Each buffer is written and fed to the digest in the same
                                    // order, so the hash covers exactly the bytes appended for
                                    // this piece.
                                    while ((readLength = stream.read(buffer)) != -1) {
                                        sizeInBytes += readLength;

                                        if (curSpeed != ConstantData.sUploadSpeed) {
                                            curSpeed = ConstantData.sUploadSpeed;
                                            Log.v(TAG, "upload speed changes, setRate to:" + curSpeed);
                                            mRateLimiter.setRate(curSpeed);
                                        }

                                        mRateLimiter.acquire(readLength);

                                        fout.write(buffer, 0, readLength);
                                        md5.update(buffer, 0, readLength);
                                    }
                                    // Synced before the checks below so the length and the later
                                    // rename reflect data already on disk.
                                    fout.getFD().sync();
                                    fout.close();

                                    // Same hex formatting as MD5(): two lowercase digits per byte,
                                    // zero-padded. It is compared with the field's MD5 as an exact
                                    // string, so the client must send lowercase hex.
                                    byte[] resultByte = md5.digest();
                                    StringBuilder hashString = new StringBuilder(resultByte.length * 2);
                                    for (byte aResultByte : resultByte) {
                                        if ((aResultByte & 0xFF) < 0x10) {
                                            hashString.append("0");
                                        }
                                        hashString.append(Integer.toHexString(aResultByte & 0xFF));
                                    }

                                    Log.v(TAG, "check md5:" + hashString.toString());
                                    // Only this piece is verified here: its byte count and digest
                                    // must both match the field name. What follows depends on the
                                    // partial file's new length compared with total_bytes.
                                    if (sizeInBytes == fileSize && md5Str.equals(hashString.toString())) {
                                        Log.v(TAG, "file check success");

                                        // Move files to a chunked filefolder
                                        if (Long.parseLong(total_size) > curFile.length()) {
                                            File dstFile = new File("data/jarvis/resource/chunkedupload/" + total_md5 + "_" + total_size + "/"
                                                    + total_md5 + "_" + total_size + "_" + curFile.length());
                                            if (!renameFileWithRetry(curFile, dstFile)) {
                                                resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                                resultObj.put(STR_KEY_ERR_MSG, "rename to dst file " + dstFile.getName() + " failed");
                                                jarray.put(resultObj);
                                                continue;
                                            }
                                        } else if (Long.parseLong(total_size) == curFile.length()) { // move the complete file to the cache folder
                                            File dstFile = new File("/data/jarvis/resource/cache/" + total_md5 + "_" + total_size);

                                            if (dstFile.exists()) {
                                                if (!deleteFileWithRetry(dstFile)) {
                                                    resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                                    resultObj.put(STR_KEY_ERR_MSG, "file is lock delete file:" + dstFile.getName() + " failed");
                                                    jarray.put(resultObj);
                                                    continue;
                                                }
                                                isOverWrite = true;
                                            }
                                            if (!renameFileWithRetry(curFile, dstFile)) {
                                                resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                                resultObj.put(STR_KEY_ERR_MSG, "rename to dst file " + dstFile.getName() + " failed");
                                                jarray.put(resultObj);
                                                continue;
                                            }
                                            deleteFolder(new File("data/jarvis/resource/chunkedupload/" + total_md5 + "_" + total_size));
                                            if (!makeHeaderWithRetry((STR_URL_PREFIX + total_path).trim(), total_size,
                                                    total_type, total_md5 + "_" + total_size)) {
                                                resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                                resultObj.put(STR_KEY_ERR_MSG, "make file header failed:" + dstFile.getName());
                                                jarray.put(resultObj);
                                                continue;
                                            }
                                            isComplete = true;
                                        } else {
                                            Log.e(TAG, "Unexpected file length:" + curFile.length());
                                            result = STR_STATE_CHECKFAIL;
                                            resultObj.put(STR_KEY_RESULT, result);
                                            resultObj.put(STR_KEY_ERR_MSG, "unexpected file length:" + curFile.length() + " reset file offset to " + curOffset);
                                            jarray.put(resultObj);
                                            resetFileLength(curFile, curOffset);
                                            continue;
                                        }
                                    } else {
                                        Log.e(TAG, "check file failed, calculate MD5:" + hashString.toString() + " file size:" + sizeInBytes);
                                        Log.e(TAG, "Doesn't match field info MD5:" + md5Str + " file size:" + fileSize);
                                        result = STR_STATE_CHECKFAIL;
                                        resultObj.put(STR_KEY_RESULT, result);
                                        resultObj.put(STR_KEY_ERR_MSG, "check file failed file MD5:" + hashString.toString() + " length:" + sizeInBytes);
                                        jarray.put(resultObj);
                                        resetFileLength(curFile, curOffset);
                                        continue;
                                    }

                                    // result stays success here; file_state is success or
                                    // overwrite once the file is whole, and chunk while more
                                    // pieces are expected.
                                    Log.v(TAG, STR_KEY_RESULT + ":" + result);
                                    resultObj.put(STR_KEY_RESULT, result);
                                    if (isComplete) {
                                        if (isOverWrite) {
                                            resultObj.put(STR_KEY_FILE_STATE, STR_STATE_OVERWRITE);
                                        } else {
                                            resultObj.put(STR_KEY_FILE_STATE, STR_STATE_SUCCESS);
                                        }
                                    } else {
                                        resultObj.put(STR_KEY_FILE_STATE, STR_STATE_CHUNK);
                                    }
                                    jarray.put(resultObj);
                                }
                            }
                        } catch (BadRequestException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            QResponse.responseBadRequest(resp, e.getMessage());
                            break;
                        } catch (JSONException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            responseUploadErr(resp, STR_STATE_CHECKFAIL, e.getMessage());
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, e.getMessage());
                            break;
                        }

                        // Reached only when every item was handled; the reply is the array of
                        // per-item result objects in upload order.
                        resp.setContentType("application/json;charset=UTF-8");
                        resp.setStatus(200);

                        PrintWriter out = resp.getWriter();
                        out.println(jarray.toString());
                    } else {
                        // A body that is not multipart is answered 400.
                        QResponse.responseBadRequest(resp,"un-recognized request for /upload/" + resourceName + " isMultipart = false");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception:" + Log.getStackTraceString(e));
                    responseUploadErr(resp, STR_STATE_CHECKFAIL, e.getMessage());
                }
            } while (false);
        } else if (resourceName.equals(STR_RESOURCE_CHUNK)) {
            Log.v(TAG, "upload chunk");
            boolean isMultipart;
            String upload_info = req.getHeader(STR_HEADER_UPLOAD_INFO);
            String total_md5 = "";
            String total_size = "";
            long total_parts = 0;

            do {
                if (TextUtils.isEmpty(upload_info)) {
                    Log.e(TAG, "Upload-Info is empty");
                    QResponse.responseBadRequest(resp,"Upload-Info is missing in header for resource:" + resourceName);
                    break;
                }

                try {
                    JSONObject jObj = new JSONObject(upload_info);
                    // getJSONArray is used only to require that part_info exists as an array; a
                    // missing or non-array value throws and is answered checkfailed.
                    jObj.getJSONArray(STR_KEY_PART_INFO);
                    total_parts = jObj.getLong(STR_KEY_TOTAL_PARTS);
                    total_size = jObj.getString(STR_KEY_TOTAL_BYTES);
                    total_md5 = jObj.getString(STR_KEY_TOTAL_MD5);

                    Log.v(TAG, "md5:" + total_md5 + " parts:" + total_parts + " size:" + total_size);

                    // The folder name includes total_parts, so the same file split into a
                    // different number of parts uses a separate folder; the merge request parses
                    // this name back.
                    String chunk_filefolder = total_md5 + "_" + total_size + "_" + total_parts;
                    if (!checkChunkFolder(chunk_filefolder)) {
                        responseUploadErr(resp, STR_STATE_SERVER_ERR, "create chunk folder failed.");
                        break;
                    }

                    isMultipart = ServletFileUpload.isMultipartContent(req);
                    JSONArray jarray = new JSONArray();
                    Log.v(TAG, "isMultipart:" + isMultipart);

                    if (isMultipart) {
                        ServletFileUpload upload;
                        FileItemIterator iter;
                        FileItemStream item;
                        InputStream stream;
                        String name;
                        String value;
                        byte[] buffer = new byte[INT_UPLOAD_BUFF_SIZE];
                        long sizeInBytes;

                        // jetty_cache must exist because each part streams into a .tmp file there
                        // before it moves into the part folder.
                        if (!checkUploadFolder()) {
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, "create upload folder failed.");
                            break;
                        }

                        upload = new ServletFileUpload();
                        FileProgressListener listener = new FileProgressListener(getAndroidContext());
                        upload.setProgressListener(listener);
                        try {
                            iter = upload.getItemIterator(req);
                            while (iter.hasNext()) {
                                item = iter.next();

                                if (item.isFormField()) {
                                    name = item.getFieldName();
                                    value = Streams.asString(item.openStream());
                                    Log.v(TAG, "name:" + name);
                                    Log.v(TAG, "value:" + value);
                                } else {
                                    // The item stream is read to its end below before the iterator
                                    // is asked for another item.
                                    stream = item.openStream();
                                    String md5Str;
                                    JSONObject resultObj = new JSONObject();
                                    File dstTmpFile;
                                    String fieldName;
                                    String fileName;
                                    String type;
                                    int readLength;
                                    String result = STR_STATE_SUCCESS;

                                    fieldName = item.getFieldName();
                                    fileName = item.getName();
                                    type = item.getContentType();

                                    resultObj.put(STR_KEY_FIELD_NAME, fieldName);
                                    Log.v(TAG, STR_KEY_FIELD_NAME + ":" + fieldName);
                                    Log.v(TAG, STR_KEY_FILE_NAME + ":" + fileName);

                                    Log.v(TAG, STR_KEY_CONTENT_TYPE + ":" + type);
                                    String[] splits = fieldName.split("_");

                                    if(splits.length < 3) {
                                        Log.e(TAG, "Unexpected fieldName:" + fieldName);
                                        result = STR_STATE_SERVER_ERR;
                                        resultObj.put(STR_KEY_RESULT, result);
                                        jarray.put(resultObj);
                                        throw new BadRequestException("field name:" + fieldName + " that is not expected for format MD5_FileLength_PartNumber");
                                    }

                                    long fileSize;
                                    int partNumber;
                                    try {
                                        md5Str = splits[0];
                                        fileSize = Long.parseLong(splits[1]);
                                        partNumber = Integer.parseInt(splits[2]);
                                        resultObj.put(STR_KEY_FILE_SIZE, fileSize);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unexpected fieldName format", e);
                                        resultObj.put(STR_KEY_RESULT, STR_STATE_CHECKFAIL);
                                        resultObj.put(STR_KEY_ERR_MSG, "Unexpected fieldName format:" + e.getMessage());
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    // The stored name is rebuilt from the parsed numbers, so a
                                    // field part such as 007 is stored with suffix _7, matching
                                    // what the merge later parses.
                                    String dstfileName = md5Str + "_" + fileSize + "_" + partNumber;
                                    // Part numbers count from 0, so with total_parts 4 the valid
                                    // numbers are 0 to 3; a larger one gets checkfailed for this
                                    // item only.
                                    if (partNumber >= total_parts) {
                                        resultObj.put(STR_KEY_RESULT, STR_STATE_CHECKFAIL);
                                        resultObj.put(STR_KEY_ERR_MSG, "file part number is incorrect, filePart:" + partNumber + " totalPart:" + total_parts);
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    if (dstfileName.length() == 0) {
                                        Log.v(TAG, STR_KEY_RESULT + ":" + result);
                                        resultObj.put(STR_KEY_RESULT, result);
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    File jettyCacheFolder = new File("/data/jarvis/resource/jetty_cache/");
                                    File partFolder = new File("/data/jarvis/resource/chunk/" + chunk_filefolder);
                                    // The temp name and the final name are both checked against
                                    // their folders before any file is created, so field values
                                    // carrying path segments are refused with checkfailed.
                                    if (!isInsideFolder(jettyCacheFolder, new File(jettyCacheFolder, dstfileName + ".tmp"))
                                            || !isInsideFolder(partFolder, new File(partFolder, dstfileName))) {
                                        Log.e(TAG, "Unexpected file name:" + dstfileName);
                                        resultObj.put(STR_KEY_RESULT, STR_STATE_CHECKFAIL);
                                        resultObj.put(STR_KEY_ERR_MSG, "Unexpected file name:" + dstfileName);
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    dstTmpFile = new File("/data/jarvis/resource/jetty_cache/" + dstfileName + ".tmp");

                                    // An existing tmp of the same name, for example from an
                                    // interrupted earlier try, is reused and emptied by the
                                    // non-append stream below.
                                    if (!dstTmpFile.exists()) {
                                        dstTmpFile.createNewFile();
                                    }
                                    dstTmpFile.setReadable(true, false);
                                    dstTmpFile.setWritable(true, false);
                                    dstTmpFile.setExecutable(true, false);

                                    FileOutputStream fout = new FileOutputStream(dstTmpFile, false);
                                    MessageDigest md5;
                                    sizeInBytes = 0;

                                    try {
                                        md5 = MessageDigest.getInstance("MD5");
                                    } catch (NoSuchAlgorithmException e) {
                                        Log.e(TAG, "MessageDigest failed", e);
                                        result = STR_STATE_SERVER_ERR;
                                        resultObj.put(STR_KEY_RESULT, result);
                                        jarray.put(resultObj);
                                        continue;
                                    }

                                    // Same rate handling as the other handlers: the shared limiter
                                    // follows ConstantData.sUploadSpeed while this part streams.
                                    double curSpeed = ConstantData.sUploadSpeed;
                                    mRateLimiter.setRate(curSpeed);
                                    while ((readLength = stream.read(buffer)) != -1) {
                                        sizeInBytes += readLength;

                                        if (curSpeed != ConstantData.sUploadSpeed) {
                                            curSpeed = ConstantData.sUploadSpeed;
                                            Log.v(TAG, "upload speed changes, setRate to:" + curSpeed);
                                            mRateLimiter.setRate(curSpeed);
                                        }

                                        mRateLimiter.acquire(readLength);

                                        fout.write(buffer, 0, readLength);
                                        md5.update(buffer, 0, readLength);
                                    }
                                    fout.getFD().sync();
                                    fout.close();

                                    byte[] resultByte = md5.digest();
                                    StringBuilder hashString = new StringBuilder(resultByte.length * 2);
                                    for (byte aResultByte : resultByte) {
                                        if ((aResultByte & 0xFF) < 0x10) {
                                            hashString.append("0");
                                        }
                                        hashString.append(Integer.toHexString(aResultByte & 0xFF));
                                    }

                                    Log.v(TAG, "check md5:" + hashString.toString());
                                    // Length and lowercase hex digest must both match the field
                                    // name before the part is kept.
                                    if (sizeInBytes == fileSize && md5Str.equals(hashString.toString())) {
                                        Log.v(TAG, "file check success");
                                        File dstFile = new File("/data/jarvis/resource/chunk/" + chunk_filefolder + "/" + dstfileName);

                                        // An existing part file with the same name is deleted and
                                        // the result becomes overwrite. deleteFileWithRetry also
                                        // returns false when there was no file, so the exists()
                                        // check separates nothing to delete from a failed delete.
                                        if (deleteFileWithRetry(dstFile)) {
                                            result = STR_STATE_OVERWRITE;
                                        } else if (dstFile.exists()) {
                                            result = STR_STATE_SERVER_ERR;
                                            resultObj.put(STR_KEY_RESULT, result);
                                            resultObj.put(STR_KEY_ERR_MSG, "delete file failed, file:" + dstFile.getName());
                                            jarray.put(resultObj);
                                            continue;
                                        }

                                        // Any other file for the same part number, for example one
                                        // with a different MD5 or length from an earlier attempt,
                                        // is deleted so the merge sees one file per part. The
                                        // suffix test _N matches only names whose last field is
                                        // exactly N, since the underscore must come right before
                                        // the number.
                                        File chunkFolder = new File("/data/jarvis/resource/chunk/" + chunk_filefolder);
                                        File[] flist = chunkFolder.listFiles();
                                        boolean isDelSuccess = true;
                                        if (flist != null) {
                                            for (File aFile : flist) {
                                                if (aFile.getName().endsWith("_" + partNumber)) {
                                                    if (!deleteFileWithRetry(aFile)) {
                                                        isDelSuccess = false;
                                                        resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                                        resultObj.put(STR_KEY_ERR_MSG, "delete same part number chunk failed, file:" + aFile.getName());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!isDelSuccess) {
                                            jarray.put(resultObj);
                                            continue;
                                        }

                                        // The verified tmp file moves into the part folder with
                                        // the retrying rename.
                                        if (!renameFileWithRetry(dstTmpFile, dstFile)) {
                                            resultObj.put(STR_KEY_RESULT, STR_STATE_SERVER_ERR);
                                            resultObj.put(STR_KEY_ERR_MSG, "rename to dst file " + dstFile.getName() + " failed");
                                            jarray.put(resultObj);
                                            continue;
                                        }
                                    } else {
                                        Log.e(TAG, "check file failed, caculate MD5:" + hashString.toString() + " file size:" + sizeInBytes);
                                        Log.e(TAG, "Doesn't match field info MD5:" + md5Str + " file size:" + fileSize);
                                        result = STR_STATE_CHECKFAIL;
                                        resultObj.put(STR_KEY_RESULT, result);
                                        jarray.put(resultObj);
                                        dstTmpFile.delete();
                                        continue;
                                    }

                                    Log.v(TAG, STR_KEY_RESULT + ":" + result);
                                    // result is success, or overwrite when a part file with the
                                    // same name was replaced.
                                    resultObj.put(STR_KEY_RESULT, result);
                                    jarray.put(resultObj);
                                }
                            }
                        } catch (BadRequestException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            QResponse.responseBadRequest(resp, e.getMessage());
                            break;
                        } catch (JSONException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            responseUploadErr(resp, STR_STATE_CHECKFAIL, e.getMessage());
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, e.getMessage());
                            break;
                        }

                        resp.setContentType("application/json;charset=UTF-8");
                        resp.setStatus(200);

                        PrintWriter out = resp.getWriter();
                        out.println(jarray.toString());
                    } else {
                        QResponse.responseBadRequest(resp,"un-recognized request for /upload/" + resourceName + " isMultipart = false");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception:" + Log.getStackTraceString(e));
                    responseUploadErr(resp, STR_STATE_CHECKFAIL, e.getMessage());
                }
            } while (false);
        } else if (resourceName.startsWith(STR_RESOURCE_CHUNK)) {
            // Splitting on / needs at least three segments: the literal chunk, the folder name and
            // the command.
            String[] splits = resourceName.split("/");

            JSONObject retObj = new JSONObject();

            do {
                if(splits.length < 3) {
                    QResponse.responseBadRequest(resp,"un-recognized resource name " + resourceName);
                    break;
                }

                try {
                    StringBuffer requestBody = QUtils.buildStringBufferFromRequest(req);

                    String file_name = splits[1];
                    Log.v(TAG, "file name:" + splits[1]);
                    Log.v(TAG, "command:" + splits[2]);

                    // The folder name is parsed as md5_size_parts; a name with fewer fields or
                    // non-numeric numbers throws, and the outer catch replies server_err.
                    String[] folder_name_splits = file_name.split("_");
                    int total_parts = Integer.parseInt(folder_name_splits[2]);
                    long total_size = Long.parseLong(folder_name_splits[1]);
                    String total_md5 = folder_name_splits[0];
                    // A body without file_path or content_type throws JSONException, which is
                    // answered checkfailed.
                    JSONObject fObj = new JSONObject(requestBody.toString());
                    String total_path = fObj.getString(STR_KEY_FILE_PATH);
                    String total_content_type = fObj.getString(STR_KEY_CONTENT_TYPE);
                    Log.v(TAG, STR_KEY_FILE_PATH + ":" + fObj.getString(STR_KEY_FILE_PATH)
                            + " " + STR_KEY_CONTENT_TYPE + ":" + fObj.getString(STR_KEY_CONTENT_TYPE));
                    File folder = new File("/data/jarvis/resource/chunk/" + file_name);

                    if (!folder.isDirectory()) {
                        QResponse.responseBadRequest(resp,"un-recognized file name " + file_name);
                        break;
                    }

                    File[] flist = folder.listFiles();

                    if (flist == null) {
                        QResponse.responseBadRequest(resp,"un-recognized file name " + file_name);
                        break;
                    }

                    long chunk_size = 0;
                    JSONArray retMissArray = new JSONArray();
                    SparseArray<JSONObject> chunkList = new SparseArray<JSONObject>();

                    // Only names with exactly three underscore fields are indexed, by part number,
                    // with their path and the length declared in the name. A second file with the
                    // same part number replaces the first in the SparseArray; names that fail to
                    // parse are logged and skipped.
                    for (int i = 0; i < flist.length; i++) {
                        String fileName = flist[i].getName();
                        String[] file_splits = fileName.split("_");
                        String filePath = flist[i].getPath();

                        if(file_splits.length == 3) {
                            try {
                                JSONObject chunkObj = new JSONObject();
                                chunkObj.put(STR_KEY_FILE_PATH, filePath);
                                chunkObj.put(STR_KEY_FILE_SIZE, Long.parseLong(file_splits[1]));
                                int part = Integer.parseInt(file_splits[2]);

                                chunkList.put(part, chunkObj);
                            } catch(Exception e) {
                                Log.e(TAG, "parsing file failed e:" + Log.getStackTraceString(e));
                            }
                        }
                    }

                    // Every part from 0 to total_parts - 1 must be present; the sizes summed are
                    // those declared in the file names, not the files' real lengths. Example:
                    // total_parts 3 with files for parts 0 and 2 replies loss with lose_part [1].
                    for (int i = 0; i < total_parts; i++) {
                        if (chunkList.get(i) == null) {
                            retMissArray.put(i);
                        } else {
                            chunk_size += chunkList.get(i).getLong(STR_KEY_FILE_SIZE);
                        }
                    }

                    // The loss reply lists the missing part numbers and leaves the folder in
                    // place, so the client can send just those parts and ask again.
                    if (retMissArray.length() > 0) {
                        retObj.put(STR_KEY_RESULT, STR_STATE_LOSS);
                        resp.setContentType("application/json;charset=UTF-8");
                        resp.setStatus(200);
                        retObj.put(STR_KEY_LOSE_PART, retMissArray);
                        PrintWriter out = resp.getWriter();
                        out.println(retObj.toString());
                        break;
                    }

                    // Declared sizes must add up to total_size exactly; the real merged length is
                    // checked again after copying.
                    if (chunk_size != total_size) {
                        responseUploadErr(resp, STR_STATE_CHECKFAIL, "chunk size is incorrect: current size:"
                                + chunk_size + " expected size:" + total_size);
                        break;
                    }

                    do {
                        FileInputStream fin;
                        FileOutputStream fout;
                        File inputFile;
                        File dstTmpFile = new File("/data/jarvis/resource/jetty_cache/" + total_md5 + "_" + total_size + ".tmp");

                        // A leftover tmp from an earlier merge is removed first; only a tmp that
                        // still exists after the attempts stops the merge.
                        if (!deleteFileWithRetry(dstTmpFile) && dstTmpFile.exists()) {
                            Log.e(TAG, "delete temp file failed");
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, "delete temp file failed:" + dstTmpFile.getName());
                            break;
                        }

                        // Part 0 is renamed into the tmp file instead of copied, so its bytes are
                        // not written a second time; if that rename fails the merge stops with
                        // server_err and the parts stay.
                        File firstChunkFile = new File(chunkList.get(0).getString(STR_KEY_FILE_PATH));

                        if (!renameFileWithRetry(firstChunkFile, dstTmpFile)) {
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, "rename first chunk to temp file failed " + dstTmpFile.getName());
                            break;
                        }

                        // Opened for append so the copies follow part 0's bytes already in the tmp
                        // file.
                        fout = new FileOutputStream(dstTmpFile, true);
                        byte[] buffer = new byte[INT_UPLOAD_BUFF_SIZE];
                        int count;
                        // The remaining parts are appended in ascending part order and each is
                        // deleted once copied; part numbers at or above total_parts are not copied
                        // and go with the folder.
                        for (int i = 1; i < total_parts; i++) {
                            inputFile = new File(chunkList.get(i).getString(STR_KEY_FILE_PATH));
                            fin = new FileInputStream(inputFile);

                            while ((count = fin.read(buffer)) > 0) {
                                fout.write(buffer, 0, count);
                            }
                            fin.close();
                            inputFile.delete();
                        }

                        fout.flush();
                        fout.getFD().sync();
                        fout.close();
                        // The part folder is removed after the copy whatever the length check
                        // below finds, so a merge of the wrong size has to be uploaded again.
                        deleteFolder(folder);

                        // Checks the real merged length, which differs from the declared sum if a
                        // part file's length does not match its name.
                        if (dstTmpFile.length() != total_size) {
                            responseUploadErr(resp, STR_STATE_CHECKFAIL, "file size is incorrect: file size:"
                                    + dstTmpFile.length() + " expected file size:" + total_size);
                            dstTmpFile.delete();
                            break;
                        }

                        Log.v(TAG, "file merge success, file size:" + dstTmpFile.length());
                        boolean isOverWrite = false;
                        // As in the other handlers, an existing cached file of the same name is
                        // deleted first and the reply becomes overwrite.
                        File dstFile = new File("/data/jarvis/resource/cache/" + total_md5 + "_" + total_size);

                        if (dstFile.exists()) {
                            if (!deleteFileWithRetry(dstFile)) {
                                Log.e(TAG, "delete file " + dstFile.getPath() + " failed");
                                responseUploadErr(resp, STR_STATE_SERVER_ERR, "delete file " + dstFile.getPath() + " failed");
                                break;
                            }
                            isOverWrite = true;
                        }

                        if (!renameFileWithRetry(dstTmpFile, dstFile)) {
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, "rename to file " + dstFile.getName() + " failed");
                            deleteFileWithRetry(dstTmpFile);
                            break;
                        }

                        // The header URL is the fixed prefix plus file_path from the body, with
                        // md5_size tying it to the cached data.
                        if (!makeHeaderWithRetry((STR_URL_PREFIX + total_path).trim(), Long.toString(total_size),
                                total_content_type, total_md5 + "_" + total_size)) {
                            responseUploadErr(resp, STR_STATE_SERVER_ERR, "make file header failed:" + total_md5 + "_" + total_size);
                            break;
                        }

                        resp.setContentType("application/json;charset=UTF-8");
                        resp.setStatus(200);

                        PrintWriter out = resp.getWriter();
                        if (isOverWrite) {
                            retObj.put(STR_KEY_RESULT, STR_STATE_OVERWRITE);
                        } else {
                            retObj.put(STR_KEY_RESULT, STR_STATE_SUCCESS);
                        }
                        out.println(retObj.toString());
                    } while(false);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:" + Log.getStackTraceString(e));
                    responseUploadErr(resp, STR_STATE_CHECKFAIL, Log.getStackTraceString(e));
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + Log.getStackTraceString(e));
                    responseUploadErr(resp, STR_STATE_SERVER_ERR, "Unknown error:" + Log.getStackTraceString(e));
                }
            } while(false);

        } else if(resourceName.equals(STR_RESOURCE_VIDEOWALL_CALIBRATION_PATTERN)) {
            Log.d(TAG, "VIDEOWALL_CALIBRATION_PATTERN");
            boolean isMultipart;
            String contentType = req.getContentType();
            byte[] buffer = new byte[INT_UPLOAD_BUFF_SIZE];

            do {
                Log.v(TAG, "contentType:" + contentType);
                isMultipart = ServletFileUpload.isMultipartContent(req);
                JSONArray jarray = new JSONArray();

                if (isMultipart) {
                    ServletFileUpload upload;
                    FileItemIterator iter;
                    FileItemStream item;
                    InputStream stream;
                    String name;
                    String value;
                    long sizeInBytes;

                    if (!checkVideowallFolder()) {
                        QResponse.responseBadRequest(resp, "create upload folder failed.");
                        break;
                    }

                    upload = new ServletFileUpload();
                    FileProgressListener listener = new FileProgressListener(getAndroidContext());
                    upload.setProgressListener(listener);
                    try {
                        iter = upload.getItemIterator(req);
                        while (iter.hasNext()) {
                            item = iter.next();

                            if (item.isFormField()) {
                                name = item.getFieldName();
                                value = Streams.asString(item.openStream());
                                Log.v(TAG, "name:" + name);
                                Log.v(TAG, "value:" + value);
                            } else {
                                stream = item.openStream();
                                String md5Str;
                                JSONObject resultObj = new JSONObject();
                                File dstTmpFile;
                                String fieldName;
                                String fileName;
                                String type;
                                int readLength;
                                String result = STR_STATE_SUCCESS;

                                fieldName = item.getFieldName();
                                fileName = item.getName();
                                type = item.getContentType();

                                resultObj.put(STR_KEY_FIELD_NAME, fieldName);
                                resultObj.put(STR_KEY_FILE_NAME, fileName);
                                resultObj.put(STR_KEY_CONTENT_TYPE, type);
                                Log.v(TAG, STR_KEY_FIELD_NAME + ":" + fieldName);
                                Log.v(TAG, STR_KEY_FILE_NAME + ":" + fileName);
                                Log.v(TAG, STR_KEY_CONTENT_TYPE + ":" + type);
                                String[] splits = fieldName.split("_");

                                // Fewer than two fields aborts the whole request with 400; a
                                // non-numeric length only fails this item, reported as server_err.
                                if(splits.length < 2) {
                                    Log.e(TAG, "Unexpected fieldName:" + fieldName);
                                    result = STR_STATE_SERVER_ERR;
                                    resultObj.put(STR_KEY_RESULT, result);
                                    jarray.put(resultObj);
                                    throw new BadRequestException("filed name:" + fieldName + " that is not expected for format MD5_FileLength");
                                }

                                long fileSize;
                                try {
                                    md5Str = splits[0];
                                    fileSize = Long.parseLong(splits[1]);
                                    resultObj.put(STR_KEY_FILE_SIZE, fileSize);
                                } catch (Exception e) {
                                    Log.e(TAG, "Unexpected fiedlName format", e);
                                    result = STR_STATE_SERVER_ERR;
                                    resultObj.put(STR_KEY_RESULT, result);
                                    jarray.put(resultObj);
                                    continue;
                                }

                                String dstfileName = fileName;

                                // An empty client file name is reported as success with nothing
                                // written.
                                if (dstfileName.length() == 0) {
                                    Log.v(TAG, STR_KEY_RESULT + ":" + result);
                                    resultObj.put(STR_KEY_RESULT, result);
                                    jarray.put(resultObj);
                                    continue;
                                }

                                File calibrationFolder = new File("/data/jarvis/videowall/calibration/");
                                // The client's file name is joined to the calibration folder, so
                                // both the final path and the .tmp path are checked to stay inside
                                // it; a name such as ../x is refused with checkfailed.
                                if (!isInsideFolder(calibrationFolder, new File(calibrationFolder, dstfileName))
                                        || !isInsideFolder(calibrationFolder, new File(calibrationFolder, dstfileName + ".tmp"))) {
                                    Log.e(TAG, "Unexpected file name:" + dstfileName);
                                    result = STR_STATE_CHECKFAIL;
                                    resultObj.put(STR_KEY_RESULT, result);
                                    resultObj.put(STR_KEY_ERR_MSG, "Unexpected file name:" + dstfileName);
                                    jarray.put(resultObj);
                                    continue;
                                }

                                dstTmpFile = new File("/data/jarvis/videowall/calibration/" + dstfileName + ".tmp");

                                if (!dstTmpFile.exists()) {
                                    dstTmpFile.createNewFile();
                                }
                                dstTmpFile.setReadable(true, false);
                                dstTmpFile.setWritable(true, false);
                                dstTmpFile.setExecutable(true, false);

                                // Opened without append, so a tmp left by an earlier attempt is
                                // emptied before this item streams in.
                                FileOutputStream fout = new FileOutputStream(dstTmpFile, false);
                                MessageDigest md5;
                                sizeInBytes = 0;

                                try {
                                    md5 = MessageDigest.getInstance("MD5");
                                } catch (NoSuchAlgorithmException e) {
                                    Log.e(TAG, "MessageDigest failed", e);
                                    result = STR_STATE_SERVER_ERR;
                                    resultObj.put(STR_KEY_RESULT, result);
                                    jarray.put(resultObj);
                                    continue;
                                }

                                // Same rate handling as the other handlers: the shared limiter
                                // follows ConstantData.sUploadSpeed while the item streams.
                                double curSpeed = ConstantData.sUploadSpeed;
                                mRateLimiter.setRate(curSpeed);
                                while ((readLength = stream.read(buffer)) != -1) {
                                    sizeInBytes += readLength;

                                    if (curSpeed != ConstantData.sUploadSpeed) {
                                        curSpeed = ConstantData.sUploadSpeed;
                                        Log.v(TAG, "upload speed changes, setRate to:" + curSpeed);
                                        mRateLimiter.setRate(curSpeed);
                                    }

                                    mRateLimiter.acquire(readLength);

                                    fout.write(buffer, 0, readLength);
                                    md5.update(buffer, 0, readLength);
                                }
                                fout.getFD().sync();
                                fout.close();

                                byte[] resultByte = md5.digest();
                                StringBuilder hashString = new StringBuilder(resultByte.length * 2);
                                for (byte aResultByte : resultByte) {
                                    if ((aResultByte & 0xFF) < 0x10) {
                                        hashString.append("0");
                                    }
                                    hashString.append(Integer.toHexString(aResultByte & 0xFF));
                                }
                                Log.v(TAG, "check md5:" + hashString.toString());

                                // Length and digest must both match the field name; on mismatch
                                // the tmp is deleted and only this item is checkfailed.
                                if (sizeInBytes != fileSize || !md5Str.equals(hashString.toString())) {
                                    Log.e(TAG, "check file failed, caculate MD5:" + hashString.toString() + " file size:" + sizeInBytes);
                                    Log.e(TAG, "Doesn't match field info MD5:" + md5Str + " file size:" + fileSize);
                                    result = STR_STATE_CHECKFAIL;
                                    resultObj.put(STR_KEY_RESULT, result);
                                    jarray.put(resultObj);
                                    dstTmpFile.delete();
                                    continue;
                                }

                                Log.v(TAG, "file check success");
                                File dstFile = new File("/data/jarvis/videowall/calibration/" + dstfileName);

                                // Replaces an existing file by deleting it first, retrying every
                                // 500 ms for up to 7 attempts. result becomes overwrite when a
                                // file was replaced, or server_err when the delete never
                                // succeeded, which also skips the rename and the header.
                                int retries = 0;
                                if (dstFile.exists()) {
                                    while (true) {
                                        if (!dstFile.delete()) {
                                            try {
                                                if (retries <= INT_RETRY_COUNT) {
                                                    Thread.sleep(INT_RETRY_SLEEP_TIME);
                                                    retries++;
                                                } else {
                                                    result = STR_STATE_SERVER_ERR;
                                                    Log.e(TAG, "delete file " + dstFile.getName() + " retry failed");
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                result = STR_STATE_SERVER_ERR;
                                                Log.e(TAG, "delete " + dstFile.getName() + " unexpected failed", e);
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }

                                    if (!result.equals(STR_STATE_SERVER_ERR)) {
                                        result = STR_STATE_OVERWRITE;
                                    }
                                }

                                // Moves the verified tmp into place with the same retry pattern; a
                                // failed rename sets server_err, which skips the header.
                                if (!result.equals(STR_STATE_SERVER_ERR)) {
                                    retries = 0;
                                    while (true) {
                                        if (!dstTmpFile.renameTo(dstFile)) {
                                            try {
                                                if (retries <= INT_RETRY_COUNT) {
                                                    Thread.sleep(INT_RETRY_SLEEP_TIME);
                                                    retries++;
                                                } else {
                                                    result = STR_STATE_SERVER_ERR;
                                                    Log.e(TAG, "File:" + dstTmpFile.getName() + " rename to dstFile retry failed");
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                result = STR_STATE_SERVER_ERR;
                                                Log.e(TAG, "File:" + dstTmpFile.getName() + " unexpected failed", e);
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    dstFile.setReadable(true, false);
                                    dstFile.setWritable(true, false);
                                    dstFile.setExecutable(true, false);
                                }

                                // The header URL path is the optional third field of the field
                                // name followed by the client's file name; for example field
                                // abc_1024_videos with file a.mp4 gives videos/a.mp4. Only the
                                // third field is used, so abc_1024_a_b yields a/ as the folder.
                                if (!result.equals(STR_STATE_SERVER_ERR)) {
                                    String file_path = "";
                                    if(splits.length >= 3) {
                                        file_path = splits[2];
                                        file_path = file_path + File.separator;
                                    }
                                    file_path = file_path + fileName;
                                    if (fileName.trim().endsWith(STR_SMIL_EXTENSION)) {
                                        type = STR_SMIL_MIMETYPE;
                                        resultObj.put(STR_KEY_CONTENT_TYPE, type);
                                    }

                                    // For calibration files the header's MD5-n-Length value is the
                                    // stored file name, and Content-Length is the byte count
                                    // actually received.
                                    if(!makeHeaderWithRetry((STR_URL_PREFIX + file_path).trim(),
                                            Long.toString(sizeInBytes), type, dstfileName)) {
                                        result = STR_STATE_SERVER_ERR;
                                    }
                                }

                                // Removes the tmp in every outcome that reaches this point,
                                // including a failed rename.
                                dstTmpFile.delete();
                                Log.v(TAG, STR_KEY_RESULT + ":" + result);
                                resultObj.put(STR_KEY_RESULT, result);

                                jarray.put(resultObj);
                            }
                        }
                    } catch (BadRequestException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        QResponse.responseBadRequest(resp, e.getMessage());
                        break;
                    } catch (Exception e) {
                        // Any other exception replies 500 through QResponse.responseDetail, unlike
                        // the resumable and part branches, which use responseUploadErr.
                        Log.e(TAG, Log.getStackTraceString(e));
                        QResponse.responseDetail(resp, 500, e.getMessage());
                        break;
                    }

                    // Reached only when every item was handled; the reply is the array of per-item
                    // results.
                    resp.setContentType("application/json;charset=UTF-8");
                    resp.setStatus(200);

                    PrintWriter out = resp.getWriter();
                    out.println(jarray.toString());
                } else {
                    // A body that is not multipart is answered 400.
                    QResponse.responseBadRequest(resp,"un-recognized request for //upload");
                    break;
                }

            } while (false);
        } else {
            QResponse.responseBadRequest(resp,"un-recognized resource name " + resourceName);
        }
    }

    /**
     * Single-shot multipart upload into the cache. Each file item's field name is md5_length with
     * an optional third field used as a subfolder in the header URL; the item streams into
     * jetty_cache/md5_length.tmp, is checked against both values, replaces any cached md5_length
     * and gets a header. The reply is an array of per-item objects with field_name, file_name,
     * content_type, file_size and result.
     */
    @Override
    void doPostList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        boolean isMultipart;
        String contentType = req.getContentType();
        byte[] buffer = new byte[INT_UPLOAD_BUFF_SIZE];

        do {
            Log.v(TAG, "contentType:" + contentType);
            isMultipart = ServletFileUpload.isMultipartContent(req);
            JSONArray jarray = new JSONArray();
            Log.v(TAG, "isMultipart:" + isMultipart);

            if (isMultipart) {
                ServletFileUpload upload;
                FileItemIterator iter;
                FileItemStream item;
                InputStream stream;
                String name;
                String value;
                long sizeInBytes;

                if (!checkUploadFolder()) {
                    QResponse.responseBadRequest(resp, "create upload folder failed.");
                    break;
                }

                upload = new ServletFileUpload();
                FileProgressListener listener = new FileProgressListener(getAndroidContext());
                upload.setProgressListener(listener);
                try {
                    iter = upload.getItemIterator(req);
                    while (iter.hasNext()) {
                        item = iter.next();

                        if (item.isFormField()) {
                            name = item.getFieldName();
                            value = Streams.asString(item.openStream());
                            Log.v(TAG, "name:" + name);
                            Log.v(TAG, "value:" + value);
                        } else {
                            stream = item.openStream();
                            String md5Str;
                            JSONObject resultObj = new JSONObject();
                            File dstTmpFile;
                            String fieldName;
                            String fileName;
                            String type;
                            int readLength;
                            String result = STR_STATE_SUCCESS;

                            fieldName = item.getFieldName();
                            fileName = item.getName();
                            type = item.getContentType();

                            resultObj.put(STR_KEY_FIELD_NAME, fieldName);
                            resultObj.put(STR_KEY_FILE_NAME, fileName);
                            resultObj.put(STR_KEY_CONTENT_TYPE, type);
                            Log.v(TAG, STR_KEY_FIELD_NAME + ":" + fieldName);
                            Log.v(TAG, STR_KEY_FILE_NAME + ":" + fileName);
                            Log.v(TAG, STR_KEY_CONTENT_TYPE + ":" + type);
                            String[] splits = fieldName.split("_");

                            // Fewer than two fields aborts the whole request with 400 and drops
                            // the per-item results; a non-numeric length fails only this item as
                            // server_err.
                            if(splits.length < 2) {
                                Log.e(TAG, "Unexpected fieldName:" + fieldName);
                                result = STR_STATE_SERVER_ERR;
                                resultObj.put(STR_KEY_RESULT, result);
                                jarray.put(resultObj);
                                throw new BadRequestException("filed name:" + fieldName + " that is not expected for format MD5_FileLength");
                            }

                            long fileSize;
                            try {
                                md5Str = splits[0];
                                fileSize = Long.parseLong(splits[1]);
                                resultObj.put(STR_KEY_FILE_SIZE, fileSize);
                            } catch (Exception e) {
                                Log.e(TAG, "Unexpected fiedlName format", e);
                                result = STR_STATE_SERVER_ERR;
                                resultObj.put(STR_KEY_RESULT, result);
                                jarray.put(resultObj);
                                continue;
                            }

                            // The stored name is rebuilt from the first two fields, md5_length, so
                            // make_file_header and doGetResource find the cached file later
                            // whatever name the client gave it.
                            String dstfileName = splits[0] + "_" + splits[1];

                            if (dstfileName.length() == 0) {
                                Log.v(TAG, STR_KEY_RESULT + ":" + result);
                                resultObj.put(STR_KEY_RESULT, result);
                                jarray.put(resultObj);
                                continue;
                            }

                            File jettyCacheFolder = new File("/data/jarvis/resource/jetty_cache/");
                            File cacheFolder = new File("/data/jarvis/resource/cache/");
                            // Field values carrying path segments are refused with checkfailed
                            // before any file is created.
                            if (!isInsideFolder(jettyCacheFolder, new File(jettyCacheFolder, dstfileName + ".tmp"))
                                    || !isInsideFolder(cacheFolder, new File(cacheFolder, dstfileName))) {
                                Log.e(TAG, "Unexpected file name:" + dstfileName);
                                result = STR_STATE_CHECKFAIL;
                                resultObj.put(STR_KEY_RESULT, result);
                                resultObj.put(STR_KEY_ERR_MSG, "Unexpected file name:" + dstfileName);
                                jarray.put(resultObj);
                                continue;
                            }

                            dstTmpFile = new File("/data/jarvis/resource/jetty_cache/" + dstfileName + ".tmp");

                            // An existing tmp is reused and emptied by the non-append stream
                            // below.
                            if (!dstTmpFile.exists()) {
                                dstTmpFile.createNewFile();
                            }
                            dstTmpFile.setReadable(true, false);
                            dstTmpFile.setWritable(true, false);
                            dstTmpFile.setExecutable(true, false);

                            FileOutputStream fout = new FileOutputStream(dstTmpFile, false);
                            MessageDigest md5;
                            sizeInBytes = 0;

                            try {
                                md5 = MessageDigest.getInstance("MD5");
                            } catch (NoSuchAlgorithmException e) {
                                Log.e(TAG, "MessageDigest failed", e);
                                result = STR_STATE_SERVER_ERR;
                                resultObj.put(STR_KEY_RESULT, result);
                                jarray.put(resultObj);
                                continue;
                            }

                            // Same rate handling as the other handlers: the shared limiter follows
                            // ConstantData.sUploadSpeed while the item streams.
                            double curSpeed = ConstantData.sUploadSpeed;
                            mRateLimiter.setRate(curSpeed);
                            while ((readLength = stream.read(buffer)) != -1) {
                                sizeInBytes += readLength;

                                if (curSpeed != ConstantData.sUploadSpeed) {
                                    curSpeed = ConstantData.sUploadSpeed;
                                    Log.v(TAG, "upload speed changes, setRate to:" + curSpeed);
                                    mRateLimiter.setRate(curSpeed);
                                }

                                mRateLimiter.acquire(readLength);

                                fout.write(buffer, 0, readLength);
                                md5.update(buffer, 0, readLength);
                            }
                            fout.getFD().sync();
                            fout.close();

                            byte[] resultByte = md5.digest();
                            StringBuilder hashString = new StringBuilder(resultByte.length * 2);
                            for (byte aResultByte : resultByte) {
                                if ((aResultByte & 0xFF) < 0x10) {
                                    hashString.append("0");
                                }
                                hashString.append(Integer.toHexString(aResultByte & 0xFF));
                            }
                            Log.v(TAG, "check md5:" + hashString.toString());

                            // Both the byte count and the lowercase hex digest must match the
                            // field name; otherwise the tmp is deleted and only this item fails.
                            if (sizeInBytes != fileSize || !md5Str.equals(hashString.toString())) {
                                Log.e(TAG, "check file failed, caculate MD5:" + hashString.toString() + " file size:" + sizeInBytes);
                                Log.e(TAG, "Doesn't match field info MD5:" + md5Str + " file size:" + fileSize);
                                result = STR_STATE_CHECKFAIL;
                                resultObj.put(STR_KEY_RESULT, result);
                                jarray.put(resultObj);
                                dstTmpFile.delete();
                                continue;
                            }

                            Log.v(TAG, "file check success");
                            File dstFile = new File("/data/jarvis/resource/cache/" + dstfileName);

                            // Deleting an existing cached copy first, with up to 7 attempts, lets
                            // the reply say overwrite; if it cannot be deleted, the rename and
                            // header are skipped and the item is server_err.
                            int retries = 0;
                            if (dstFile.exists()) {
                                while (true) {
                                    if (!dstFile.delete()) {
                                        try {
                                            if (retries <= INT_RETRY_COUNT) {
                                                Thread.sleep(INT_RETRY_SLEEP_TIME);
                                                retries++;
                                            } else {
                                                result = STR_STATE_SERVER_ERR;
                                                Log.e(TAG, "delete file " + dstFile.getName() + " retry failed");
                                                break;
                                            }
                                        } catch (Exception e) {
                                            result = STR_STATE_SERVER_ERR;
                                            Log.e(TAG, "delete " + dstFile.getName() + " unexpected failed", e);
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }

                                if (!result.equals(STR_STATE_SERVER_ERR)) {
                                    result = STR_STATE_OVERWRITE;
                                }
                            }

                            // Moves the verified tmp into the cache with the same 7-attempt retry;
                            // a failure sets server_err, which skips the header.
                            if (!result.equals(STR_STATE_SERVER_ERR)) {
                                retries = 0;
                                while (true) {
                                    if (!dstTmpFile.renameTo(dstFile)) {
                                        try {
                                            if (retries <= INT_RETRY_COUNT) {
                                                Thread.sleep(INT_RETRY_SLEEP_TIME);
                                                retries++;
                                            } else {
                                                result = STR_STATE_SERVER_ERR;
                                                Log.e(TAG, "File:" + dstTmpFile.getName() + " rename to dstFile retry failed");
                                                break;
                                            }
                                        } catch (Exception e) {
                                            result = STR_STATE_SERVER_ERR;
                                            Log.e(TAG, "File:" + dstTmpFile.getName() + " unexpected failed", e);
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                dstFile.setReadable(true, false);
                                dstFile.setWritable(true, false);
                                dstFile.setExecutable(true, false);
                            }

                            // The header URL path is the optional folder field plus the client's
                            // file name; a .smil name forces application/smil as both the header's
                            // content type and the reply's content_type.
                            if (!result.equals(STR_STATE_SERVER_ERR)) {
                                String file_path = "";
                                if(splits.length >= 3) {
                                    file_path = splits[2];
                                    file_path = file_path + File.separator;
                                }
                                file_path = file_path + fileName;
                                if (fileName.trim().endsWith(STR_SMIL_EXTENSION)) {
                                    type = STR_SMIL_MIMETYPE;
                                    resultObj.put(STR_KEY_CONTENT_TYPE, type);
                                }

                                // MD5-n-Length is md5_length, the cached file's name, and
                                // Content-Length is the number of bytes received.
                                if(!makeHeaderWithRetry((STR_URL_PREFIX + file_path).trim(),
                                        Long.toString(sizeInBytes), type, dstfileName)) {
                                    result = STR_STATE_SERVER_ERR;
                                }
                            }

                            dstTmpFile.delete();
                            Log.v(TAG, STR_KEY_RESULT + ":" + result);
                            resultObj.put(STR_KEY_RESULT, result);

                            jarray.put(resultObj);
                        }
                    }
                } catch (BadRequestException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    QResponse.responseBadRequest(resp, e.getMessage());
                    break;
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    QResponse.responseDetail(resp, 500, e.getMessage());
                    break;
                }

                resp.setContentType("application/json;charset=UTF-8");
                resp.setStatus(200);

                PrintWriter out = resp.getWriter();
                out.println(jarray.toString());
            } else {
                QResponse.responseBadRequest(resp,"un-recognized request for //upload");
                break;
            }
        } while (false);

    }

    /**
     * Receives ServletFileUpload progress callbacks for one request and turns them into Android
     * broadcasts: an end-of-upload intent once the bytes read equal the content length, otherwise
     * a progress intent with bytes read and total, sent only when another 50 MiB boundary is
     * crossed or 60 seconds have passed since the last one. Each request creates its own listener.
     */
    public class FileProgressListener implements ProgressListener {
        /**
         * Index of the 50 MiB block reached at the last broadcast; the initial -1 makes the first
         * callback, in block 0, always broadcast.
         */
        private long       m50MB         = -1;
        private long mBytes       = -1;
        private int         mCurItem      = -1;
        private long        mContentLength= -1;
        private Context     mContext      = null;
        /**
         * elapsedRealtime of the last progress broadcast, used for the 60-second fallback; it is
         * not updated by the end-of-upload broadcast.
         */
        private long        mStartUpdateTime = -1;

        public FileProgressListener(final Context context) {
            mContext = context;
        }

        @Override
        public void update(final long pBytesRead, final long pContentLength, final int pItems) {
            mBytes = pBytesRead;
            mContentLength = pContentLength;

            // Example: 120 MiB read gives 120 / 50 = 2 whole blocks, so the next progress
            // broadcast is due at 150 MiB or after a minute, whichever comes first.
            final long num50mb = pBytesRead / (50 * 1024 * 1024L);
            final long nowTime = SystemClock.elapsedRealtime();
            // With an unknown length pContentLength is -1, which the byte count never equals, so
            // no end intent is sent for such requests. With a known length the end intent is sent
            // once the whole request body, multipart boundaries included, has been read.
            if (pBytesRead == pContentLength) {
                Log.v(TAG, "upload finish: " + pBytesRead + " bytes");
                mCurItem        = pItems;
                m50MB           = num50mb;

                Intent intent = new Intent();
                intent.setAction(ConstantData.STR_ACTION_END_UPLOAD);
                mContext.sendBroadcast(intent);

            } else if (m50MB == num50mb && ((nowTime - mStartUpdateTime) < 60000L)) {
                // intermediate scenarios
                // nothing to do
            } else {
                // report progress every 50MB or at least once a minute
                mCurItem        = pItems;
                m50MB           = num50mb;
                mStartUpdateTime= nowTime;

                // The progress intent carries bytes read and the total length as extras, so a
                // receiver can compute a percentage; the total is -1 when the length is unknown.
                Intent intent = new Intent();
                intent.setAction(ConstantData.STR_ACTION_START_UPLOAD);
                intent.putExtra(ConstantData.STR_EXTRA_CUR_BYTES, mBytes);
                intent.putExtra(ConstantData.STR_EXTRA_TOTAL_BYTES, mContentLength);
                mContext.sendBroadcast(intent);

                Log.v(TAG, "Currently reading item " + pItems);

                if (pContentLength == -1) {
                    Log.v(TAG, pBytesRead + " bytes have been read.");
                } else {
                    Log.v(TAG, pBytesRead + " of " + pContentLength + " bytes have been read.");
                }
            }
        }
    }

    /**
     * Thrown inside an item loop to abandon the whole request with 400; its message becomes the
     * reply text.
     */
    private class BadRequestException extends Exception
    {
        BadRequestException(String err) {
            super(err);
        }
    }
}
