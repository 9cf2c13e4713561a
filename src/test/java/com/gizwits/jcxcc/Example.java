package com.gizwits.jcxcc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prints the body at url, then downloads it into dir: Example url dir
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        String url = args[0];
        String dir = args[1];
        System.out.println(OkHttpHelper.get(url));

        CountDownLatch done = new CountDownLatch(1);
        OkHttpHelper.download(url, dir, new DownloadListener() {
            @Override
            public void onDownloading(float progress) {
                System.out.println("progress: " + progress);
            }

            @Override
            public void onDownloadSuccess(String targetFilePath, long time) {
                System.out.println("saved " + targetFilePath + " in " + time + " ms");
                done.countDown();
            }

            @Override
            public void onDownloadFailed() {
                System.out.println("download failed");
                done.countDown();
            }
        });
        done.await(60, TimeUnit.SECONDS);
        // The dispatcher's threads are not daemons: shut them down so the program ends.
        OkHttpHelper.client().dispatcher().executorService().shutdown();
    }
}
