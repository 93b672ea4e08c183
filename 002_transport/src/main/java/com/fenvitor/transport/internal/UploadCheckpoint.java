package com.fenvitor.transport.internal;

import com.fenvitor.transport.common.utils.ObjectMapperUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;

/**
 * What a multipart upload or ranged download has done so far, kept in a JSON file so that a
 * later call for the same file, size, modify time and part size continues from it.
 */
@Data
class UploadCheckpoint {
    private static final Logger log = LoggerFactory.getLogger(UploadCheckpoint.class);

    private String file;
    private long size;
    private Long modifyTime;
    private long partSize;
    private String uploadId;
    private Set<Integer> completedParts = new HashSet<>();

    boolean matches(String file, long size, Long modifyTime, long partSize) {
        return Objects.equals(this.file, file) && this.size == size
                && Objects.equals(this.modifyTime, modifyTime) && this.partSize == partSize;
    }

    /**
     * The saved checkpoint, or null when there is none or it cannot be read.
     */
    static UploadCheckpoint load(String checkpointFile) {
        if (checkpointFile == null || !new File(checkpointFile).isFile()) {
            return null;
        }
        try {
            return ObjectMapperUtils.objectMapper.readValue(new File(checkpointFile), UploadCheckpoint.class);
        } catch (IOException e) {
            log.warn("ignore unreadable checkpoint {}", checkpointFile, e);
            return null;
        }
    }

    synchronized boolean isCompleted(int part) {
        return completedParts.contains(part);
    }

    /** Bytes of the parts not completed yet. */
    synchronized long remainingBytes() {
        return size - completedParts.stream().mapToLong(part -> Math.min(partSize, size - (part - 1) * partSize)).sum();
    }

    interface PartTask {
        /** Transfers the part; false when it was skipped and is not done. */
        boolean run(int part) throws Exception;
    }

    /**
     * Runs the parts 1..total not completed yet with up to threads at once and marks each part
     * done as its task finishes; returns what the failed tasks threw, in part order.
     */
    List<Throwable> runRemaining(int total, int threads, String checkpointFile, PartTask task)
            throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, total)));
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (int part = 1; part <= total; part++) {
                if (isCompleted(part)) {
                    continue;
                }
                final int partNumber = part;
                futures.add(pool.submit(() -> {
                    if (task.run(partNumber)) {
                        complete(partNumber, checkpointFile);
                    }
                    return null;
                }));
            }
            List<Throwable> failures = new ArrayList<>();
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    failures.add(e.getCause());
                }
            }
            return failures;
        } finally {
            pool.shutdownNow();
        }
    }

    synchronized void complete(int part, String checkpointFile) {
        completedParts.add(part);
        save(checkpointFile);
    }

    synchronized void save(String checkpointFile) {
        if (checkpointFile == null) {
            return;
        }
        Path target = Paths.get(checkpointFile);
        Path temp = Paths.get(checkpointFile + ".saving");
        try {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            ObjectMapperUtils.objectMapper.writeValue(temp.toFile(), this);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warn("save checkpoint {} failed", checkpointFile, e);
        }
    }

    static void delete(String checkpointFile) {
        if (checkpointFile != null) {
            new File(checkpointFile).delete();
        }
    }
}
