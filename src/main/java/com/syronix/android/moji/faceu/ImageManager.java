/*
 * Decodes the PNG frames named in a gift-info config into pooled direct ByteBuffers and hands them
 * out by file path. initWithGiftInfo loads the config through FaceuInfoManager and builds one list
 * of ImageInfo per frame list, keying every entry by its path. initImageLists then starts a
 * DecodeThread that runs a DecodeTask and queues the first threadCount frames of each list.
 * getImageOrDecode returns a decoded entry, either by decoding it inline or by waiting on the
 * background thread, and then moves a window of threadCount frames forward, freeing the frames
 * left behind. Each ImageInfo moves between RunInit, RunDecing, RunOk and RunErr, and its buffers
 * go back to the shared pool on reset.
 */
package com.syronix.android.moji.faceu;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.syronix.android.pngdecode.pngDecodeApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ImageManager {
    
    public interface ErrorListener {
        void onError(int id, String error);
    }

    /**
     * 缓存图片的容器
     */
    private HashMap<String, ImageInfo> imageInfoMap = null;

    /**
     * ImageInfo容器的列表
     */
    private List<Object> imageLists = null;

    /**
     * 缓存上下文
     */
    private Context context;

    /**
     * buffer缓存
     */
    private ByteBufferCache bufferPool = null;

    /**
     * 解码线程
     */
    private DecodeThread decodeThread = null;

    /**
     * 解码任务
     */
    private DecodeTask decodeTask = null;

    /**
     * 线程池
     */
    private ExecutorService executor = null;

    /**
     * 图片列表的组织方式（0：单一列表，1：分组列表）
     */
    private int mode = 0;

    /**
     * 管理器的配置文件
     */
    private FaceuInfoManager config = null;

    /**
     * 内部状态（0：未初始化，1：可用，256：出错）
     */
    private int state = 0;

    /**
     * Notified by onError when set, possibly from the decode thread and outside the manager's
     * lock; when it is null, errors are only logged.
     */
    private ErrorListener errorListener;
    /**
     * 每个列表中预先解码的图片数量
     */
    private int threadCount = 4;

    public ImageManager(Context context) {
        this(context, 4);
    }

    /**
     * threadCount is both how many frames per list are queued at start and the width of the
     * look-ahead window in checkImageList.
     */
    public ImageManager(Context context, int threadCount) {
        this.threadCount = threadCount;
        this.context = context;
        imageInfoMap = new HashMap<>();
        imageLists = new ArrayList<>();
        bufferPool = new ByteBufferCache(ByteBufferCache.AllocMode.DIRECT, 0);
    }
    
    /**
     * A null or empty path counts as missing, so no File is built for it.
     */
    public static boolean fileExists(String filepath) {
        boolean exists;
        if(TextUtils.isEmpty(filepath)) {
            exists = false;
        } else {
            File file;
            if(!(file = new File(filepath)).exists()) {
                exists = false;
            } else {
                exists = true;
            }
        }
        return exists;
    }
    
    public static boolean pathExists(String path) {
        boolean exists;
        if(TextUtils.isEmpty(path)) {
            exists = false;
        } else {
            File file = new File(path);
            exists = file.exists() || file.isDirectory();
        }
    
        return exists;
    }

    /**
     * Clears earlier state first. On any nonzero result (a load error, -17 when no frame lists
     * come back, or an error from initImageLists) it resets again, so a failed call leaves the
     * manager in state 0 with empty containers.
     */
    public int initWithGiftInfo(String giftinfoPath) {
        if (!pathExists(giftinfoPath)) {
            return -19;
        }
        int result = 0;
        this.reset();
        List frameLists = null;
        Log.i("MTImageManager", "initWithFaceUGiftInfo: " + giftinfoPath);
        if (this.config == null) {
            this.config = new FaceuInfoManager();
        }
        FaceuInfoManager infoManager;
        if ((result = (infoManager = this.config).load(giftinfoPath)) != 0) {
            Log.e("MTImageManager", "initWithFaceUGiftInfo: parseLocalConfig err:" + result);
        } else if ((frameLists = infoManager.buildFrameLists()) == null) {
            result = -17;
        } else {
            result = this.initImageLists(frameLists);
        }

        if (result != 0) {
            this.reset();
        }

        return result;
    }
    
    /**
     * Each element must be a List of path strings: its position becomes listIndex and the position
     * inside it becomes index. If a path appears twice, the map keeps only the last ImageInfo,
     * while each list still holds its own entry.
     */
    public int initImageLists(List<Object> imageLists) {
        synchronized(this) {
            if(imageLists == null) {
                return -19;
            } else {
                List frameList;
                for(int listIndex = 0; listIndex < imageLists.size(); ++listIndex) {
                    frameList = (List)imageLists.get(listIndex);
                    ArrayList infoList = new ArrayList();
                    this.imageLists.add(infoList);
                    
                    for(int index = 0; index < frameList.size(); ++index) {
                        String url = (String)frameList.get(index);
                        ImageManager.ImageInfo info = new ImageManager.ImageInfo(url, listIndex, index);
                        this.imageInfoMap.put(url, info);
                        Log.i("xwc", "m_ImageInfoHash.put(): " + url);
                        infoList.add(info);
                    }
                }
    
                int result = 0;
                // The thread and task are created only on the first init. reset keeps them, so
                // later inits reuse the same background thread and queue.
                if(this.decodeThread == null) {
                    this.decodeThread = new DecodeThread();
                    this.decodeTask = new DecodeTask();
                    result = this.decodeThread.addTask(this.decodeTask);
                    if(result != 0) {
                        return result;
                    }
                
                    result = this.decodeThread.startAndWait();
                    if(result != 0) {
                        return result;
                    }
                }
    
                // 每个列表的前 threadCount 张图片先交给解码线程
                for(int index = 0; index < this.threadCount; ++index) {
                    // With the index as the outer loop and the list as the inner one, the queue is
                    // interleaved: with threadCount 4 and lists A of 10 and B of 2 frames, the
                    // order is A0, B0, A1, B1, A2, A3.
                    for(int listIndex = 0; listIndex < this.imageLists.size(); ++listIndex) {
                        frameList = (List)this.imageLists.get(listIndex);
                        if(index < frameList.size()) {
                            ImageManager.ImageInfo info = (ImageManager.ImageInfo)frameList.get(index);
                            // Marked RunDecing before it is queued so that getImageOrDecode waits
                            // for the background result instead of decoding the same frame again.
                            info.runState = RunState.RunDecing;
                            this.decodeTask.enqueue(info);
                        }
                    }
                }
    
                // Mode 1 tells prepareImage and reset that imageLists holds one inner list per
                // group, and state 1 marks the manager usable.
                this.mode = 1;
                this.state = 1;
                return result;
            }
        }
    }
    
    public ImageManager.ImageInfo getImage(String url) {
        return this.getImageOrDecode(url, true);
    }
    
    /**
     * The first test sends the call down the decode path whenever the state is usable, whatever
     * decode says. Only decode false with state 0 or 256 takes the release branch, which returns
     * the entry with its buffers freed and its runState back at RunInit. decode true with an
     * unusable state returns null.
     */
    public ImageManager.ImageInfo getImageOrDecode(String url, boolean decode) {
        ImageInfo image;
        synchronized(this) {
            int result = 0;
            if(decode || this.state != 0 && 256 != this.state) {
                if(this.state != 0 && 256 != this.state) {
                    System.currentTimeMillis();
                    image = this.imageInfoMap.get(url);
                    prepare: {
                        if(image == null) {
                            // onError moves the manager to state 256, so later decoding calls
                            // return null until a new init. This call returns null too, because
                            // result stays 0 and image is null.
                            this.onError(-20482, "image url is invalid:" + url);
                        } else {
                            // RunInit means the frame was never queued or has been freed, so it is
                            // decoded at once on the calling thread while the lock is held.
                            if(image.runState == RunState.RunInit) {
                                try {
                                    result = this.decodeImage(image);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    this.onError(0, "decode image error");
                                    result = -18;
                                    break prepare;
                                }
                            
                                if(result != 0) {
                                    this.onError(result, "decode image error");
                                    break prepare;
                                }
                            } else if(RunState.RunDecing == image.runState) {
                                // 等待解码线程完成这张图片
                                while(image.runState != RunState.RunOk && image.runState != RunState.RunErr) {
                                    // DecodeTask never takes the manager's lock, so the background
                                    // decode can finish while this loop polls. An interrupt ends
                                    // the wait early, and the runState check below then turns an
                                    // unfinished frame into -18.
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        
                            System.currentTimeMillis();
                            // prepareImage runs before the RunOk check, so the window still moves
                            // forward even when this frame failed.
                            result = this.prepareImage(image);
                            if(result == 0) {
                                if(image.runState != RunState.RunOk) {
                                    result = -18;
                                } else {
                                    System.currentTimeMillis();
                                }
                            }
                        }
                    }
                
                    if(result != 0) {
                        // The failed entry goes back to RunInit with its buffer freed, so the next
                        // request for it decodes it again inline.
                        image.reset();
                        this.onError(result, "get image from local error");
                        image = null;
                    }
                    return image;
                }
                return null;
            }
            image = this.imageInfoMap.get(url);
            if(image != null) {
                image.releaseBuffers();
            }
        }
        return image;
    }
    
    /**
     * Walks every other entry of the list in a circle, starting just after the requested one,
     * against the window [index, index + threadCount). Example: with 10 frames, threadCount 4 and
     * a request for index 8, the window is 8 to 12. Entries 9, 0 (as 0 + 10) and 1 (as 11) are
     * inside and are queued if they are in RunInit, while entries 2 to 7 are freed if they are in
     * RunOk.
     */
    private int checkImageList(List<Object> ImageInfoList, ImageManager.ImageInfo ImageInfo) {
        int imageInfoListSize = ImageInfoList.size();
        int start = ImageInfo.index;
        int end = ImageInfo.index + this.threadCount;
    
        // 窗口内未解码的图片加入解码队列，窗口外已解码或出错的图片释放
        for(int i = start + 1; i < start + imageInfoListSize; ++i) {
            int position = i % imageInfoListSize;
            ImageInfo info = (ImageManager.ImageInfo)ImageInfoList.get(position);
            if(info != null) {
                // Failed entries are reset to RunInit wherever they sit, so one inside the window
                // is queued again on a later call, not in this pass.
                if(RunState.RunErr == info.runState) {
                    info.reset();
                } else if(!inRange(info.index, start, end) && !inRange(info.index + imageInfoListSize, start, end)) {
                    if(RunState.RunOk == info.runState) {
                        info.reset();
                    } else if(RunState.RunDecing == info.runState) {
                        // An entry outside the window that is still being decoded is left alone,
                        // because the background decode may still be writing its buffer; only a
                        // log line records it.
                        Log.e("MTImageManager", "checkImageInfoList err state, index" + info.index + " url:" + info.url);
                    }
                } else if(RunState.RunInit == info.runState && this.decodeTask != null) {
                    info.runState = RunState.RunDecing;
                    this.decodeTask.enqueue(info);
                }
            }
        }
    
        return 0;
    
    }
    
    /**
     * In mode 1 the entry's listIndex picks its group. Lists with no more than threadCount entries
     * are never windowed, so all their frames stay decoded once done.
     */
    private int prepareImage(ImageManager.ImageInfo imageInfo) {
        if(imageInfo == null) {
            return -17;
        } else {
            List infoList;
            int listSize;
            if(this.mode == 0) {
                infoList = this.imageLists;
                if(infoList.size() > this.threadCount) {
                    return this.checkImageList(infoList, imageInfo);
                }
            } else if(imageInfo.listIndex < this.imageLists.size()) {
                infoList = (List)this.imageLists.get(imageInfo.listIndex);
                if(infoList != null) {
                    listSize = infoList.size();
                    if(listSize > this.threadCount) {
                        return this.checkImageList(infoList, imageInfo);
                    }
                }
            }
    
            return 0;
        }
    }
    
    /**
     * Returns -23 without touching the entry when the path is not an existing file. It is called
     * both inline from getImageOrDecode under the manager's lock and from DecodeTask on the decode
     * thread.
     */
    public int decodeImage(ImageManager.ImageInfo imageInfo) {
        Log.d("lrf", "priGameProc frame decodeImage url=" + imageInfo.url);
        return !fileExists(imageInfo.url)?-23:(this.decodeImageWithPngDecode(imageInfo));
        
    }
    
    /**
     * result starts at -20481, so both an init failure (handle 0) and a nonzero decode result
     * report that code rather than the decoder's own value. Only a successful decode returns 0 and
     * sets RunOk.
     */
    private int decodeImageWithPngDecode(ImageManager.ImageInfo imageInfo) {
        int result = -20481;
        pngDecodeApi decoder = new pngDecodeApi();
        long handle = decoder.init(imageInfo.url);
        if(0L == handle) {
            Log.e("MTImageManager", "decodeImage: pngDec.init err" + -20481);
        } else {
            imageInfo.width = decoder.width(handle);
            imageInfo.height = decoder.height(handle);
            // Output is taken as 32 bits per pixel in one plane, so a 100x50 frame needs
            // 100*50*32/8 = 20000 bytes.
            imageInfo.bitsPerPixel = 32;
            imageInfo.planes = 1;
            imageInfo.allocBuffer(imageInfo.width * imageInfo.height * imageInfo.bitsPerPixel / 8);
            // The return code of allocBuffer is not read here; a null buffer after the call is
            // what signals failure.
            if(imageInfo.buffer == null) {
                result = -25;
            } else {
                int decodeResult = decoder.decode(handle, imageInfo.buffer, imageInfo.bufferSize, 0);
                if(decodeResult != 0) {
                    Log.e("MTImageManager", "decodeImage: pngDec.decode err:" + decodeResult);
                } else {
                    imageInfo.runState = RunState.RunOk;
                    result = decodeResult;
                }
            }
        }
    
        if(decoder != null) {
            decoder.release(handle);
        }
    
        return result;
    }
    
    public FaceuInfoManager getConfig() {
        return this.config;
    }
    
    /**
     * Sets state 0 under the same lock that getImageOrDecode takes, so decoding requests return
     * null until the next init. The decode thread and its task stay alive; only their queue is
     * emptied.
     */
    public void reset() {
        synchronized(this) {
            this.state = 0;
            if(this.decodeTask != null) {
                this.decodeTask.clearTasks();
            }
        
            if(this.imageLists != null) {
                if(1 == this.mode) {
                    for(int i = 0; i < this.imageLists.size(); ++i) {
                        ((List)this.imageLists.get(i)).clear();
                    }
                }
            
                this.imageLists.clear();
            }
        
            if(this.imageInfoMap != null) {
                this.imageInfoMap.clear();
                Log.i("xwc", " m_ImageInfoHash.clear(): ");
            }
        
            if(this.config != null) {
                this.config.clearData();
            }
        
            if(this.bufferPool != null) {
                this.bufferPool.resetSlots();
            }
        
            this.mode = 0;
        }
    }
    
    /**
     * Unlike reset, this stops and joins the decode thread and drops every container, so the
     * manager is not meant to be used again. The thread is stopped before the task is destroyed so
     * that run can no longer reach the pending list once it is set to null. dispose does not stop
     * the thread a second time, since stopThread has already set the stop-request state.
     */
    public void release() {
        this.reset();
        if(this.decodeThread != null) {
            this.decodeThread.stopThread();
            this.decodeThread.dispose();
            this.decodeThread = null;
        }
    
        if(this.decodeTask != null) {
            this.decodeTask.destroy();
            this.decodeTask = null;
        }
    
        this.imageInfoMap = null;
        this.imageLists = null;
        if(this.config != null) {
            this.config.release();
            this.config = null;
        }
    
        if(this.bufferPool != null) {
            this.bufferPool.destroy();
            this.bufferPool = null;
        }
    
        this.context = null;
    }

    /**
     * The range is half-open: minPos is inside and maxPos is not, so inRange(12, 8, 12) is false.
     */
    public static boolean inRange(int srcPos, int minPos, int maxPos) {
        return srcPos >= minPos && srcPos < maxPos;
    }
    
    /**
     * Always sets state 256, which makes decoding requests in getImageOrDecode return null until a
     * new init sets state 1.
     */
    private int onError(int id, String error) {
        Log.e("MTImageManager", "motifyError id : " + id + ", error : " + error);
        if(this.errorListener != null) {
            this.errorListener.onError(id, error);
        }
    
        this.state = 256;
        return 0;
    }
    
    /**
     * RunNone is held only for a moment in the ImageInfo constructor; entries start in RunInit.
     */
    private enum RunState {
        RunNone,
        RunInit,
        RunDecing,
        RunOk,
        RunErr
    }

    /**
     * An inner class, so its buffer methods use the owning manager's bufferPool. Size and format
     * are filled in by decodeImageWithPngDecode.
     */
    public class ImageInfo {
        public String url;

        public ByteBuffer buffer;

        public int bufferSize;

        public int width;

        public int height;

        public int bitsPerPixel;

        public int planes;

        public int listIndex;

        public int index;

        public ImageManager.RunState runState;

        public Bitmap bitmap;

        public ImageInfo(String url, int listIndex, int index) {
            this.runState = RunState.RunNone;
            this.bitmap = null;
            this.runState = RunState.RunInit;
            this.url = url;
            this.buffer = null;
            this.listIndex = listIndex;
            this.index = index;
        }

        /**
         * Any previous buffer goes back to the pool before a new one of size bytes is taken, so
         * repeated decodes of one entry never hold two buffers. -25 covers both an exception and a
         * null from the pool.
         */
        public int allocBuffer(int size) {
            try {
                if(this.buffer != null) {
                    ImageManager.this.bufferPool.releaseBuffer(this.buffer);
                }

                this.bufferSize = size;
                this.buffer = ImageManager.this.bufferPool.acquireBuffer(this.bufferSize);
            } catch (Exception e) {
                e.printStackTrace();
                return -25;
            }

            if(this.buffer == null) {
                return -25;
            }
            return 0;
        }

        /**
         * Frees the buffer and bitmap and clears the size and format fields, returning the entry
         * to RunInit so it will be decoded again. releaseBuffers below does the same but keeps
         * width, height, bitsPerPixel and planes.
         */
        public int reset() {
            this.runState = RunState.RunInit;
            if(this.buffer != null) {
                ImageManager.this.bufferPool.releaseBuffer(this.buffer);
                this.buffer = null;
            }

            this.bufferSize = 0;
            this.width = 0;
            this.height = 0;
            this.bitsPerPixel = 0;
            this.planes = 0;
            if(this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }

            return 0;
        }

        public int releaseBuffers() {
            this.runState = RunState.RunInit;
            if(this.buffer != null) {
                ImageManager.this.bufferPool.releaseBuffer(this.buffer);
                this.buffer = null;
            }

            this.bufferSize = 0;
            if(this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }

            return 0;
        }
    }

    /**
     * A first-in, first-out queue shared by the caller's thread, which adds entries under this
     * object's lock, and the DecodeThread, which calls run once per pass of its loop.
     */
    private class DecodeTask implements Runnable {
        private List<ImageInfo> pendingTasks;

        public DecodeTask() {
            this.pendingTasks = null;
            this.pendingTasks = new ArrayList<>();
        }

        public int enqueue(ImageManager.ImageInfo info) {
            if(info == null) {
                return -19;
            } else {
                synchronized(this) {
                    this.pendingTasks.add(info);
                    return 0;
                }
            }
        }

        public int clearTasks() {
            synchronized(this) {
                if(this.pendingTasks != null) {
                    this.pendingTasks.clear();
                }

                return 0;
            }
        }

        public void destroy() {
            this.clearTasks();
            this.pendingTasks = null;
        }

        /**
         * Each call takes at most one entry, so one frame is decoded per pass of the thread. The
         * entry is removed under the lock but decoded outside it, so enqueue and clearTasks never
         * wait on a slow decode, and an entry removed just before clearTasks is still decoded.
         */
        @Override
        public void run() {
            ImageManager.ImageInfo info = null;
            synchronized(this) {
                if(this.pendingTasks.size() > 0) {
                    info = this.pendingTasks.remove(0);
                }
            }

            if(info != null) {
                int result;
                try {
                    result = decodeImage(info);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // RunErr lets a waiting getImageOrDecode leave its poll loop, and
                    // checkImageList later resets the entry to RunInit.
                    info.runState = RunState.RunErr;
                    ImageManager.this.onError(0, "decode image error");
                    return;
                }

                if(result != 0) {
                    info.runState = RunState.RunErr;
                    Log.e("MTImageManager", "decodeImageError  image=" + info.url);
                    ImageManager.this.onError(result, "decode image error");
                } else {
                    info.runState = RunState.RunOk;
                }

                Log.d("lrf", "decodeTask run " + info.url + " image.runState=" + info.runState);
            }

        }
    }
}
