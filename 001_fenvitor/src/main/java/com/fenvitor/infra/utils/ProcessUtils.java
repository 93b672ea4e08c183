/*
 * Runs external commands through ProcessBuilder with stderr merged into stdout, and reads that
 * single stream line by line to its end before waiting for the exit code. exec only logs the
 * output and returns the exit code. resolve copies the output to a log file, registers the running
 * process under an order number, captures the text after the first "Xrender Info:" marker and
 * force-kills the process when a line holds "Xrender Kill". unzip collects file names from listing
 * lines. Each method closes its reader and destroys the process in a finally block.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.resolve.ResolveTaskHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtils {

    private ProcessUtils() {
    }

    public static Charset CHARSET_GBK = Charset.forName("GBK");

    public static Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    private static final Logger log = LoggerFactory.getLogger(ProcessUtils.class);

    /**
     * Decodes the output as GBK and adds no environment variables.
     */
    public static int exec(final String[] commandLine) {
        return exec(commandLine, Charset.forName("GBK"), null);
    }

    public static int exec(final String[] commandLine, final Charset charset) {
        return exec(commandLine, charset, null);
    }

    /**
     * Returns the process exit code, or -1 if starting, reading or waiting fails; entries in
     * environment override inherited variables of the same name.
     */
    public static int exec(final String[] commandLine, final Charset charset, Map<String, String> environment) {
        log.info("start execute commandLine {}", Arrays.toString(commandLine));
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        // With stderr merged there is one stream to drain, so neither stream can fill up and stall
        // the child.
        pb.redirectErrorStream(true);
        if (MapUtils.isNotEmpty(environment)) {
            pb.environment().putAll(environment);
            log.info("environment {}", environment);
        }
        Process p = null;
        BufferedReader br = null;
        try {
            p = pb.start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
            String line;
            // The output is read to end of stream before waitFor, so the child never blocks
            // writing to a full pipe while this thread waits.
            while ((line = br.readLine()) != null) {
                log.info(line);
            }
            int waitFor = p.waitFor();
            log.info("the exit value {}", waitFor);
            return waitFor;
        } catch (InterruptedException ex) {
            log.error("occur Interrupted Exception");
            return -1;
        } catch (Exception ex) {
            log.error("execute commandLine error", ex);
            return -1;
        } finally {
            // Runs on every path; after a normal exit, destroy has no running process left to
            // stop.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Returns the text after the first "Xrender Info:" marker, or null if no line has it; the exit
     * code is only logged.
     */
    public static String resolve(final String[] commandLine, Map<String, String> environment, String orderNumber) {
        log.info("start execute commandLine {}", Arrays.toString(commandLine));
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        pb.redirectErrorStream(true);
        if (MapUtils.isNotEmpty(environment)) {
            pb.environment().putAll(environment);
            log.info("environment {}", environment);
        }
        // The log path comes from the environment entry "logFromPlugin". The file is deleted first
        // because the writer below opens with CREATE only, which does not truncate, so a longer
        // earlier log would otherwise leave old lines at the end.
        Path logPath = Paths.get(MapUtils.getString(environment, "logFromPlugin"));
        try {
            logPath.toFile().delete();
        } catch (Exception ignore) {
        }
        String content = null;
        Process p = null;
        BufferedReader br = null;
        try {
            p = pb.start();
            // 按订单号登记进程
            ResolveTaskHolder.add(orderNumber, p);
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), CHARSET_UTF8));
            try (BufferedWriter bw = Files.newBufferedWriter(logPath, CHARSET_UTF8, StandardOpenOption.CREATE)) {
                String line;

                while ((line = br.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                    // Only the first marker line counts. The substring keeps the opening brace, so
                    // "abc Xrender Info:{"k":1}" yields "{"k":1}".
                    if (content == null) {
                        int index = line.indexOf("Xrender Info:{");
                        if (index > -1) {
                            content = line.substring(index + "Xrender Info:".length());
                        }
                    }
                    // Checked on every line, even after content is found; reading goes on until
                    // the stream ends.
                    int index = line.indexOf("Xrender Kill");
                    if (index > -1) {
                        p.destroyForcibly();
                    }
                }
                bw.flush();
            }
            int waitFor = p.waitFor();
            log.info("the exit value {}", waitFor);
        } catch (Exception ex) {
            log.error("execute commandLine error", ex);
            // On failure, the content found so far, possibly null, is still returned.
            return content;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return content;
    }

    /**
     * Decodes output as GBK and appends to files each line of the form "- name" whose name does
     * not end in a backslash. "- a\b.txt" adds "a\b.txt", while "- a\" is skipped. The list must
     * be mutable and keeps the names added before a failure that returns -1.
     */
    public static int unzip(final String[] commandLine, final List<String> files) {
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        pb.redirectErrorStream(true);
        Process p = null;
        BufferedReader br = null;
        try {
            p = pb.start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), CHARSET_GBK));
            String line;
            while ((line = br.readLine()) != null) {
                log.info(line);
                if (line.startsWith("- ") && !line.endsWith("\\")) {
                    files.add(line.substring(2));
                }
            }
            int waitFor = p.waitFor();
            log.info("unzip the exit value {}", waitFor);
            return waitFor;
        } catch (InterruptedException ex) {
            log.error("unzip occur Interrupted Exception");
            return -1;
        } catch (Exception ex) {
            log.error("unzip execute commandLine error", ex);
            return -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
    }


}
