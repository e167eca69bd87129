/*
 * Runs FileDownloader against a local UpdateServer. The cases are a full three-thread download, a
 * path the server has no file for, and a save path under a plain file.
 */
package com.quamevo.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quamevo.exception.SDErrorException;
import com.quamevo.exception.ServerNoResponseException;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.UpdateServer;

public class FileDownloaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final UpdateServer server = new UpdateServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsEachRangeInItsOwnThread() throws Exception {
        // 100001 bytes does not divide by 3, so the ranges are 33334, 33334 and 33333 bytes.
        byte[] data = new byte[100001];
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(data);
        File served = temp.newFile("served.bin");
        Files.write(served.toPath(), data);
        String url = server.serve("uc.game.example", "served.bin", served);
        server.start();

        // The sub folder does not exist yet, so the constructor has to create it.
        File saved = new File(temp.getRoot(), "sub/saved.bin");
        FileDownloader downloader = new FileDownloader(null, url, saved, 3);
        assertEquals(data.length, downloader.getFileSize());
        AtomicLong progress = new AtomicLong();
        // progress::set keeps the latest total, which must end at the file length.
        assertEquals(data.length, downloader.download(progress::set));
        assertEquals(data.length, progress.get());
        assertTrue(downloader.isDownloadFinished());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // one request for the size, then one for each of the three ranges
        assertEquals(4, server.requests().size());
    }

    @Test(expected = ServerNoResponseException.class)
    public void serverWithoutTheFileGivesNoUsableAnswer() throws Exception {
        server.start();
        // The test expects the missing file to get a non-200 answer, which the constructor turns
        // into ServerNoResponseException.
        new FileDownloader(null, "http://uc.game.example/files/missing.apk", new File(temp.getRoot(), "x"), 1);
    }

    @Test(expected = SDErrorException.class)
    public void folderThatCannotBeCreatedIsRefused() throws Exception {
        File served = temp.newFile("served.bin");
        Files.write(served.toPath(), new byte[10]);
        String url = server.serve("uc.game.example", "served.bin", served);
        server.start();
        File notAFolder = temp.newFile("plain-file");
        // The parent is a regular file, so mkdirs fails and the constructor throws
        // SDErrorException.
        new FileDownloader(null, url, new File(notAFolder, "saved.bin"), 1);
    }
}
