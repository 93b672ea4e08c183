/*
 * Runs one upload by starting ascp as a child process, with arguments from AsperaConfig.command
 * and the password in its environment. Each output line goes to a fresh ProgressExtractor, which
 * reports progress and decides the log level. A line containing "stalled" kills the process and
 * fails the upload. Otherwise success means exit code zero, and any exception yields false.
 */
package com.fenvitor.transport.aspera;

import com.fenvitor.transport.event.ProgressListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * aspera utils.
 */
@Slf4j
public class AsperaUtils {
    private AsperaUtils() {}

    static final String devOrTestPassword = "<DEV_PASSWORD>";
    static final String prodPassword =
            "<PROD_PASSWORD>";

    /**
     * Returns the configured password when non-null, otherwise the fallback constant.
     */
    static String password(String password) {
        if (password != null) {
            return password;
        }
        return prodPassword;
    }

    /**
     * upload
     *
     * @param source local file path
     * @param target  target file path
     * @param multipart multipart
     * @param progressListener progressListener
     * @return true or false
     */
    public static boolean upload(
            Path source,
            Path target,
            AsperaConfig config,
            boolean multipart,
            long size,
            ProgressListener progressListener) {
        log.info("start upload file {} by aspera", source);
        Process p = null;
        try {
            List<String> command = config.command(source,target,multipart);
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout lets the single reader below drain all output, so neither
            // pipe fills and blocks the child.
            pb.redirectErrorStream(true);
            // The password goes through the environment instead of the argument list.
            pb.environment().put("ASPERA_SCP_PASS", password(config.getPassword()));
            p = pb.start();
            // A new extractor per upload, since it keeps the bytes already reported and publishes
            // only deltas.
            ProgressExtractor progressExtractor = new ProgressExtractor();
            try (BufferedReader br =
                         new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line == null || line.trim().length() == 0) {
                        continue;
                    }
                    if (line.contains("stalled")) {
                        log.error("aspera upload stalled by {}", line);
                        // Returning here still runs the finally block, which calls destroy on the
                        // already killed process.
                        p.destroyForcibly();
                        return false;
                    }
                    boolean extracted = progressExtractor.extractProgress(line, progressListener);

                    if (extracted) {
                        log.debug(line);
                    }
                    else {
                        log.info(line);
                    }
                }
            }
            // Reached only after the output hits end of stream, normally when the process exits.
            int exitValue = p.waitFor();
            log.info("the exit value of the subprocess: {}", exitValue);
            return exitValue == 0;
        } catch (Exception ex) {
            log.error("aspera upload error", ex);
        } finally{
            try {
                if(p!=null) {
                    p.destroy();
                }
            }catch (Exception ignored){

            }
        }
        return false;
    }
}
