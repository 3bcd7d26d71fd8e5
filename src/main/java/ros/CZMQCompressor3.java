/*
 * Compresses one buffer with Deflate as a Callable task, stores the result as a file and records
 * that file on the owning CZeromqEndpoint. call() deflates the whole buffer, computes the
 * percentage of bytes saved, and passes the trimmed output to save. save writes the file and calls
 * addStoredFile, which adds a CZMQStorageBuffer entry to the endpoint's availablefiles and adds
 * the size to totalStoredSize. The task's elapsed time is also written to epm.cm.compressedTime.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;

public class CZMQCompressor3 implements Callable<String> {

    private static final Logger log = Logger.getLogger(CZMQCompressor3.class.getSimpleName());
    /**
     * Created per instance at ROS.compressionLevel, so each task compresses its buffer with a
     * fresh deflater.
     */
    Deflater compresser = new Deflater(ROS.compressionLevel);
    byte[] buff;
    long timeBase;
    int filecount;
    int compressorcount;
    CZeromqEndpoint epm;
    /**
     * Milliseconds spent in the last call(), also copied to epm.cm.compressedTime.
     */
    long compressdiff;

    public CZMQCompressor3(CZeromqEndpoint aepm, byte[] abuff, long atimeBase, int afilecount, int acompressorcount) {
        epm = aepm;
        buff = abuff;
        timeBase = atimeBase;
        filecount = afilecount;
        compressorcount = acompressorcount;
    }

    @Override
    public String call() throws Exception {

        long start = System.currentTimeMillis();
        compresser.setInput(buff);
        compresser.finish();
        // Leaves room for input that grows when deflated. The array is enlarged and deflate is
        // called again until the stream is complete.
        byte[] compressedOutput = new byte[buff.length + 1000];
        int compressedSize = compresser.deflate(compressedOutput);
        // Each pass doubles the array and deflates into the unused tail starting at
        // compressedSize, so earlier output is kept. For example, a 4000-byte buffer starts with a
        // 5000-byte array, which grows to 10000 bytes if more space is needed.
        while (!compresser.finished()) {
            compressedOutput = Arrays.copyOf(compressedOutput, compressedOutput.length * 2);
            compressedSize += compresser.deflate(compressedOutput, compressedSize, compressedOutput.length - compressedSize);
        }
        // Percent of bytes saved, truncated toward zero. 10000 bytes in and 2500 out gives 100 *
        // (1 - 0.25) = 75, while output larger than input is negative: 200 in and 250 out gives
        // -25.
        int compressionRatio = (int) (100 * ((float) (1 - (((float) compressedSize / (float) buff.length)))));
        try {
            // Trims the array to the compressed length so the file holds no unused tail. If saving
            // fails, the error is only logged, no entry is added, and call() still returns
            // normally.
            compressedOutput = Arrays.copyOf(compressedOutput, compressedSize);
            // The time key is timeBase + filecount, so tasks with the same base and different
            // counts get different keys.
            save(timeBase + filecount, compressedOutput, compressionRatio, compressorcount);
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        filecount++;
        compressdiff = System.currentTimeMillis() - start;
        compressorcount = 0;
        // Each finished task overwrites this value, so it holds the duration of the last task to
        // finish.
        epm.cm.compressedTime = compressdiff;
        // Reports timeBase, the incremented filecount and compressorcount, which is 0 at this
        // point.
        return (timeBase + " " + filecount + " " + compressorcount);
    }

    private void addStoredFile(long readepochs, long compNumber, int storedSize, long compressionRatio) {
        // Called only after the file has been moved into place, so availablefiles lists only
        // written files; totalStoredSize grows by the compressed byte count.
        epm.availablefiles.add(new CZMQStorageBuffer(readepochs, compNumber, storedSize, compressionRatio));
        epm.totalStoredSize += storedSize;
    }

    private void save(long thisTopOfMinutefc, byte[] compressedOutput, long compressionRatio, long compressorcount) throws IOException {
        String filename;
        // An empty ZEROMQExpireMessageLocation sends files to resourceLocation/prepos; otherwise
        // that directory is used. The file name comes from CZeromqEndpoint.filename using the time
        // key, the ratio and compressorcount.
        if (epm.ros.ZEROMQExpireMessageLocation.isEmpty()) {
            filename = (String) epm.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount);
        } else {
            filename = epm.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount);
        }
        // write to a temp file first so readers never see a partially written file
        Files.write(Paths.get(filename + ".tmp"), compressedOutput);
        // REPLACE_EXISTING lets an earlier file with the same name be overwritten.
        Files.move(Paths.get(filename + ".tmp"), Paths.get(filename), StandardCopyOption.REPLACE_EXISTING);
        addStoredFile(thisTopOfMinutefc, compressorcount, compressedOutput.length, compressionRatio);
    }
}
