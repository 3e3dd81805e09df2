/*
 * Downloads one inclusive byte range of a URL into the same offsets of a local file on its own
 * thread, so several threads can fill one file in parts. run requests the range with an HTTP Range
 * header and copies it in 1 KB reads, while callers poll isFinished and getDownloaded; on an error
 * it calls the controller's cancel.
 */
package com.eltatro.integralwall.f;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import com.eltatro.integralwall.download.DownloadController;

public final class DownloadThread extends Thread
{
    private int startPos;
    private int endPos;
    /**
     * Offset of the next byte to write; it starts at startPos and passes endPos once the range is
     * done.
     */
    private int currentPos;

    private File file;
    private URL url;
    private boolean finished = false;
    private ConnectionFactory connectionFactory;
    private DownloadController controller;
    private int downloaded = 0;

    public DownloadThread(URL url, File file, int startPos, int endPos,
            DownloadController controller)
    {
        this.url = url;
        this.file = file;
        this.startPos = startPos;
        this.currentPos = startPos;
        this.endPos = endPos;
        this.controller = controller;
        connectionFactory = new ConnectionFactory();
    }

    public final void run()
    {

        BufferedInputStream bis = null;
        RandomAccessFile fos = null;
        byte[] buf = new byte[1024];
        HttpURLConnection connection = null;
        try
        {
            connection = connectionFactory
                    .openConnection(url.toString());
            connection.setRequestProperty("Range", "bytes=" + startPos + "-"
                    + endPos);
            connection.connect();
            fos = new RandomAccessFile(file, "rw");
            fos.seek(startPos);
            bis = new BufferedInputStream(connection.getInputStream());
            // Stops at end of stream or once currentPos passes endPos; finished is set in either
            // case.
            while (currentPos <= endPos)
            {
                int len = bis.read(buf, 0, 1024);
                if (len == -1)
                {
                    break;
                }
                fos.write(buf, 0, len);
                currentPos = currentPos + len;
                if (currentPos > endPos)
                {
                    // Counts only the bytes up to endPos: with startPos 0, endPos 999 and one
                    // 1024-byte read, currentPos becomes 1024 and 1024 - 25 + 1 = 1000 bytes are
                    // counted.
                    downloaded = len - (currentPos - endPos) + 1 + downloaded;
                }
                else
                {
                    downloaded = len + downloaded;
                }
            }
            this.finished = true;
            bis.close();
            fos.close();
            connection.disconnect();
        }
        catch (Exception e)
        {
        	// On failure finished stays false, and downloaded keeps the bytes counted so far.
        	controller.cancel();
            e.printStackTrace();
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final int getDownloaded()
    {
        return downloaded;
    }

}
