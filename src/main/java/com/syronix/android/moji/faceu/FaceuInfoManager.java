/*
 * Loads an animated effect from a directory holding a JSON "config" file and per-layer frame
 * images, and works out which frame of each layer to show for each of up to five faces. load reads
 * the config, parseConfig fills the texture list, the cover names and the per-face enabled and
 * playCounts tables, and buildFrameLists then turns every frame into a full file path. At render
 * time, updateTime measures the time since the last frame switch and getCurrentFrames asks
 * getFrameIndex for each layer. getFrameIndex advances play counts, switches off expression layers
 * when they finish, and when music is set, follows the playback clock and starts the MediaPlayer.
 * resetAll, clearData and release stop the music and reset or drop the loaded state.
 */
package com.syronix.android.moji.faceu;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FaceuInfoManager {
    private String rootDir = null;

    /**
     * One entry per non-null config texture, in config order; its position is the texture
     * (expression) index used throughout, and most getters wrap indexes past the end by modulo.
     */
    List<TextureInfo> textures = null;
    /**
     * Per texture, a List<String> of full frame paths, held as Object so readers must cast; it
     * stays empty until buildFrameLists succeeds.
     */
    private List<Object> frameImages = null;
    /**
     * Cover values collected from all textures; hasCover matches a texture's imageName against
     * them.
     */
    private List<String> coverNames = null;
    private AssetManager assetManager = null;
    /**
     * Indexed [faceIndex 0..4][textureIndex]; the five rows are created in the constructor but
     * stay null until parseConfig sizes them to the config's texture count.
     */
    private int[][] playCounts;
    private boolean[][] enabled;
    private boolean loaded = false;

    private String name; // FaceU名字
    private String effectId; // FaceU ID
    private int type; // FaceU类型
    private int loopCount;
    /**
     * defaultFps is a static field, so it is set before any instance exists: 1000 / 28 gives 35 ms
     * by integer division. A value of 0 would mean one frame per getFrameIndex call.
     */
    private long frameInterval = FaceuInfoManager.defaultFps != 0 ? 1000 / FaceuInfoManager.defaultFps : 0L; // 两帧间间隔
    /**
     * Stays 0 until the first updateTime call, which only records the clock.
     */
    private long lastUpdateTime;
    /**
     * Set by the strict comparison in parseConfig, so on a tie the first texture with the largest
     * frame count wins.
     */
    private int maxFrameTextureIndex;

    // 音乐相关：
    private String musicPath;
    private MediaPlayer mediaPlayer;
    /**
     * 0 means playback has not started; getFrameIndex starts the music when it sees 0, and
     * stopMusic puts it back to 0.
     */
    private long musicStartTime;
    /**
     * Effect-wide fallback fps for music sync, used when a texture has no framerate of its own.
     */
    private int framerate;

    private int actionType;

    private int fabbyType;

    private String instructions;
    private int seFaceCount;

    /**
     * Returns 0 on success, -65553 if the config can't be read, parseConfig's code if parsing
     * fails, or -65556 if a frame image is missing. Lines are joined with no separator because
     * readLine drops line endings, which JSON allows.
     */
    public int load(String effectPath) {
        String config  = "";
        int ret = 0;
        try {
            String configpath = joinPath(effectPath, "config");
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(configpath));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                config += line;
            bufReader.close();
            inputReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = -65553;
            return ret;
        }

        // Must be set before parseConfig, which builds the particle path from it, and before
        // buildFrameLists.
        rootDir = effectPath;

        ret = parseConfig(config);
        if (ret != 0) {
            return ret;
        }

        // Built into a separate list, so a failed file check leaves frameImages as it was.
        List<Object> builtFrameImages = buildFrameLists();
        if (builtFrameImages == null) {
            ret = -65556;
        } else {
            frameImages = builtFrameImages;
        }
        return ret;
    }

    /**
     * Returns null when there are no textures or any frame file is missing, and returns the
     * current list unchanged when it is already filled. Paths are
     * rootDir/imageName/imageName+frame+".png": rootDir "/e", imageName "hat", frame 3 gives
     * "/e/hat/hat3.png".
     */
    public List<Object> buildFrameLists() {
        if (textures.isEmpty()) {
            return null;
        }
        if (!frameImages.isEmpty()) {
            return frameImages;
        }
        int textureCount = getTextureCount();
        List<Object>  tmpFrameImages = new ArrayList<>();
        for (int textureIndex = 0; textureIndex < textureCount; textureIndex ++) {
            List<String> frameList = new ArrayList<>();
            tmpFrameImages.add(frameList);
            for (int frameId = 0; frameId < getFrameCount(textureIndex); frameId ++) {
                String fullImgPath = rootDir + "/" + getImageName(textureIndex, frameId) + "/" + getImagePath(textureIndex, frameId);
                if (!ImageManager.fileExists(fullImgPath)) {
                    Log.e("MTFaceUInfoManager", "getGiftUrlListArray file not exist:" +  fullImgPath);
                    return null;
                }
                frameList.add(fullImgPath);
            }
        }

        return tmpFrameImages;
    }

    /**
     * Milliseconds measured by the latest updateTime; getFrameIndex turns it into whole frame
     * steps on every call until updateTime changes it.
     */
    long frameDelta;

    // 更新距上次换帧的时间差
    public void updateTime(){
        if (frameInterval == 0) {
            return;
        }

        if (0 != lastUpdateTime) {
            long currentTime = System.currentTimeMillis();
            long delta = currentTime - lastUpdateTime;
            frameDelta = delta;
            if (delta > frameInterval){
                lastUpdateTime = currentTime;
            }
        } else {
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    // 获取当前需要显示的各图层资源路径
    public List<String> getCurrentFrames(int faceuIndex) {
        if (textures.size() == 0) {
            return null;
        }

        if (frameImages == null || loaded) {
            return null;
        }
        // This local hides the textures field for the rest of the method.
        List<String> textures = new ArrayList<>();
        for (int textureIndex = 0; textureIndex < frameImages.size(); ++textureIndex){
            List<String> frames = (List<String>) frameImages.get(textureIndex);
            int tmpFaceuIndex = getFrameIndex(faceuIndex, textureIndex);
            if (frames != null) {
                textures.add(frames.get(tmpFaceuIndex % frames.size()));
            }
        }
        return textures;
    }

    public int getSeFaceCount() {
        return seFaceCount;
    }

    public String getMusicFullPath() {
        return joinPath(rootDir, musicPath);
    }

    /**
     * Per-layer settings copied from a TextureBean in parseConfig; introCount is already forced to
     * 0 when it exceeds frameCount.
     */
    private class TextureInfo {
        private int frameCount;
        private int introCount = 0;
        private int framerate;
        private int radiusType;
        private int radius;
        private int midType;
        private int scaleType;
        private float scaleRatio;
        private int anchorOffsetX;
        private int anchorOffsetY;
        private int asizeOffsetX;
        private int asizeOffsetY;
        private int faceCount;
        private String imageName;
        private String cover;
        public float midX;
        public float midY;
        private int efaceIndex;
        private int expressionType;
        private int foreground; // 1：前景
        private int particle; // 1：粒子
        private int notScale;
    }

    /**
     * Fixes the face count at five; the per-texture rows are allocated by parseConfig, so per-face
     * methods need a successful load first.
     */
    public FaceuInfoManager() {
        textures = new ArrayList<>();
        frameImages = new ArrayList<>();
        coverNames = new ArrayList<>();
        playCounts = new int[5][];
        enabled = new boolean[5][];
    }

    public int getActionType() {
        return actionType;
    }

    private boolean needsMask;

    public boolean isNeedsMask() {
        return needsMask;
    }

    private String joinPath(String base, String extra) {
        return base + "/" + extra;
    }

    public String getParticlePath() {
        return particlePath;
    }

    private String particlePath;

    public int getFabbyType() {
        return fabbyType;
    }

    public String getInstructions() {
        return instructions;
    }

    /**
     * Unlike the getters below, no modulo wrap: both indexes must be in range.
     */
    public boolean isEnabled(int faceIndex, int expressionIndex) {
        return enabled[faceIndex][expressionIndex];
    }

    public boolean isParticle(int expressionIndex) {
        return textures.get(expressionIndex).particle == 1;
    }

    /**
     * Runs only when none of this face's expression layers is still on. It then switches them off,
     * which also turns cover layers back on, and clears the intro play counts.
     */
    public void resetTexture(int faceIndex){
        if (!isAnyEnabled(faceIndex)) {
            setEnabled(faceIndex, false);
            resetPlayCount(faceIndex);
        }
    }

    /**
     * A layer counts as covered when its imageName equals any texture's cover value; indexes past
     * the end wrap by modulo.
     */
    public boolean hasCover(int tex_index) {
        int index = tex_index;
        if (tex_index >= textures.size()) {
            index = tex_index % textures.size();
        }
        return coverNames.contains(textures.get(index).imageName);
    }

    /**
     * Loops over frameImages, so it returns false until buildFrameLists has filled it; only layers
     * with expression type 1 are checked.
     */
    public boolean isAnyEnabled(int faceIndex) {
        boolean result = false;
        for (int expressionIndex = 0; expressionIndex < frameImages.size(); expressionIndex ++) {
            if (getExpressionType(expressionIndex) == 1) {
                result |= enabled[faceIndex][expressionIndex];
            }
        }
        return result;
    }

    /**
     * Expression layers without an intro are set directly. Layers with an intro are only switched
     * on, and only when their count is 0 or less, so a running intro is not restarted; they switch
     * off by themselves in getFrameIndex. Covered layers then get the opposite value, which also
     * wins when a layer is both.
     */
    public void setEnabled(int faceIndex, boolean isEnable) {
        for (int expressionIndex = 0; expressionIndex < frameImages.size(); expressionIndex ++) {
            if (getExpressionType(expressionIndex) == 1) {
                if (getIntroCount(expressionIndex) == 0) {
                    enabled[faceIndex][expressionIndex] = isEnable;
                } else {
                    if (isEnable) {
                        if (playCounts[faceIndex][expressionIndex] <= 0) {
                            enabled[faceIndex][expressionIndex] = isEnable;
                        }
                    }
                }
            }
            if (hasCover(expressionIndex)) {
                enabled[faceIndex][expressionIndex] = !isEnable;
            }
        }
    }

    /**
     * Only intro layers are cleared here; expression layers without an intro reset themselves in
     * getFrameIndex when they finish.
     */
    public void resetPlayCount(int faceIndex) {
        for (int expressionIndex = 0; expressionIndex < frameImages.size(); expressionIndex ++) {
            if (getExpressionType(expressionIndex) == 1 && getIntroCount(expressionIndex) > 0) {
                playCounts[faceIndex][expressionIndex] = 0;
            }
        }
    }

    /**
     * Returns 0 for disabled layers. Otherwise the count comes from the time step, the music
     * clock, and the intro rule, in that order.
     */
    public int getFrameIndex(int faceIndex, int textureIndex) {
        if (!isEnabled(faceIndex, textureIndex)) {
            return 0;
        }

        int playCount;
        if (frameInterval != 0) {
            long frameDelta = this.frameDelta;
            // Uses a strict comparison: with frameDelta 80 and interval 35, the loop runs twice
            // (80, 45, then 10), and exactly 35 would not advance.
            while (frameDelta > frameInterval) {
                frameDelta -= frameInterval;
                playCounts[faceIndex][textureIndex] ++;
            }
            playCount = playCounts[faceIndex][textureIndex];
        } else {
            // Post-increment: the caller gets the count before this call's step.
            playCount = playCounts[faceIndex][textureIndex] ++;
        }

        int introCount = getIntroCount(textureIndex);
        if (getExpressionType(textureIndex) == 1) {
            // A finished expression layer is switched off; without an intro its count goes back to
            // 0 so the next trigger starts over, while intro layers keep their count.
            if (playCount >= getFrameCount(textureIndex)) {
                enabled[faceIndex][textureIndex] = false;
                if (introCount == 0) {
                    playCounts[faceIndex][textureIndex] = 0;
                }
            }
        }
        if (hasMusic()) {
            // fps comes from the texture, then the effect, then 30.
            int fps = textures.get(textureIndex).framerate;
            if (fps == 0) {
                fps = framerate;
            }
            if (fps == 0) {
                fps = 30;
            }
            // 有音乐时按播放时长对齐帧
            int frameCount = getFrameCount(textureIndex);
            // For example, fps 25 gives 40 ms per frame, so 1000 ms elapsed gives frame 25, which
            // is 5 for a 10-frame layer. This frame replaces the counted one.
            int musicFrame = (int) (((System.currentTimeMillis() - musicStartTime) / (1000 / fps)) % frameCount);
            playCount = musicFrame;
            // While the start time is 0, the elapsed value above is meaningless, so playback is
            // started here and frame 0 is shown.
            if (0 == musicStartTime) {
                startMusic();
                playCount = 0;
            }
        }
        // The first introCount frames play once; after the first full pass, only frames
        // introCount..frameCount-1 repeat. With music the count is always below frameCount, so
        // this block never changes it.
        if (introCount != 0) {
            int frameCount = getFrameCount(textureIndex);
            boolean loopPlayEntered = (playCount / frameCount) == 0;
            if (!loopPlayEntered) {
                // After clamping, this means introCount equals frameCount: the layer plays once,
                // then switches off and holds its last frame.
                if (introCount >= frameCount) {
                    enabled[faceIndex][textureIndex] = false;
                    playCounts[faceIndex][textureIndex] = frameCount - 1;
                } else if (playCount % frameCount < introCount) {
                    // Steps the stored counter past the intro range. With 10 frames, intro 4 and a
                    // counter of 12, it reads 12 and 13, stops at 14, and leaves the counter at
                    // 15.
                    do {
                        playCount = playCounts[faceIndex][textureIndex]++;
                    } while(playCount % frameCount < introCount);
                }
            }
        }

        return playCount;
    }

    private boolean hasMusic() {
        // Treats an empty musicPath, or one ending in that file name, as no music.
        return !TextUtils.isEmpty(musicPath) && !musicPath.endsWith("aaa.mp3");
    }

    private static int defaultFps = 28;

    /**
     * The first call creates the player and, on completion, seeks to elapsed % duration, so
     * looping audio keeps matching the clock used for frames. Errors from setDataSource, prepare
     * or start are only printed, but the start time is already set, so frames still follow the
     * clock. Later calls reset the clock and play from 0.
     */
    public synchronized void startMusic() {
        if (null == mediaPlayer) {
            musicStartTime = System.currentTimeMillis();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo((int) ((System.currentTimeMillis() - musicStartTime) % mp.getDuration()));
                        mp.start();
                    }
                });
            try {
                mediaPlayer.setDataSource(getMusicFullPath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            musicStartTime = System.currentTimeMillis();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    /**
     * Clearing the start time makes the next getFrameIndex on a music effect start playback again.
     */
    public synchronized void stopMusic() {
        musicStartTime = 0;
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Zeroes every count for all five faces, switches expression layers off and covered layers on,
     * then stops the music.
     */
    public void resetAll() {
        for (int faceIndex = 0; faceIndex < 5; ++faceIndex) {
            for (int i = 0; i < textures.size(); ++i)
                playCounts[faceIndex][i] = 0;
            setEnabled(faceIndex, false);
        }
        stopMusic();
    }

    /**
     * Returns -65554 for an empty config and -65555 for any exception while parsing, such as
     * malformed JSON or a missing texture array.
     */
    private int parseConfig(String config) {
        int ret = 0;
        if (config.isEmpty()) {
            ret = -65554;
            return ret;
        }

        try {
            FaceuConfigBean faceuConfigBean = new FaceuConfigBean();
            faceuConfigBean = new Gson().fromJson(config, FaceuConfigBean.class);
            name = faceuConfigBean.Name;
            effectId = faceuConfigBean.ID;
            type = faceuConfigBean.Type;
            loopCount = faceuConfigBean.loop;
            musicPath = faceuConfigBean.music;
            framerate = faceuConfigBean.framerate;
            actionType = faceuConfigBean.actiontype;
            fabbyType = faceuConfigBean.fabbytype;
            instructions = faceuConfigBean.instructions;
            seFaceCount = faceuConfigBean.sefacecount;

            // Rows are sized to the full config list, including null entries, which get no
            // TextureInfo.
            for (int faceIndex = 0; faceIndex < 5; ++faceIndex) {
                enabled[faceIndex] = new boolean[faceuConfigBean.texture.size()];
                playCounts[faceIndex] = new int[faceuConfigBean.texture.size()];
            }
            int maxFrameCount = 0;
            for (int i = 0; i < faceuConfigBean.texture.size(); ++i) {
                TextureInfo textureInfo = new TextureInfo();
                TextureBean textureBean = faceuConfigBean.texture.get(i);
                if (textureBean != null) {
                    textureInfo.frameCount = textureBean.mframeCount;
                    textureInfo.introCount = textureBean.mIntroCount;
                    // An intro longer than the animation is dropped and treated as no intro.
                    if (textureBean.mIntroCount > textureBean.mframeCount) {
                        textureInfo.introCount = 0;
                    }
                    textureInfo.framerate = textureBean.framerate;
                    textureInfo.radiusType = textureBean.radius_Type;
                    textureInfo.radius = textureBean.mradius;
                    textureInfo.midType = textureBean.mid_Type;
                    textureInfo.scaleType = textureBean.scale_Type;
                    textureInfo.scaleRatio = textureBean.scale_ratio;
                    textureInfo.anchorOffsetX = textureBean.anchor_offset_x;
                    textureInfo.anchorOffsetY= textureBean.anchor_offset_y;
                    textureInfo.asizeOffsetX = textureBean.asize_offset_x;
                    textureInfo.asizeOffsetY = textureBean.asize_offset_y;
                    textureInfo.faceCount = textureBean.mfaceCount;
                    textureInfo.imageName = textureBean.imageName;
                    textureInfo.cover = textureBean.cover;
                    if (!TextUtils.isEmpty(textureInfo.cover)){
                        coverNames.add(textureInfo.cover);
                    }
                    textureInfo.midX = textureBean.mid_x;
                    textureInfo.midY = textureBean.mid_y;
                    textureInfo.efaceIndex = textureBean.efaceindex;
                    textureInfo.expressionType = textureBean.expressiontype;
                    textureInfo.foreground = textureBean.foreground;
                    textureInfo.notScale = textureBean.notscale;
                    textureInfo.particle = textureBean.particle;
                    for (int faceIndex = 0; faceIndex < 5; ++faceIndex) {
                        playCounts[faceIndex][i] = 0;
                        // Expression layers start hidden until triggered; all others start
                        // visible.
                        if (textureInfo.expressionType == 1) {
                            enabled[faceIndex][i] = false;
                        } else {
                            enabled[faceIndex][i] = true;
                        }
                    }

                    if (textureInfo.particle == 1) {
                        // The last particle texture wins; the path points at its frame 0 image.
                        particlePath = rootDir + "/" + textureInfo.imageName + "/" + textureInfo.imageName + "0.png";
                    }

                    // Any layer whose midType is not 2 or 4 turns this on, and only clearData
                    // turns it off.
                    if (textureInfo.midType != 2 && textureInfo.midType != 4){
                        needsMask = true;
                    }
                    textures.add(textureInfo);
                    if (maxFrameCount < textureBean.mframeCount) {
                        maxFrameCount = textureBean.mframeCount;
                        maxFrameTextureIndex = i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -65555;
        }

        return ret;
    }

    public int getTextureCount(){
        return textures.size();
    }

    /**
     * The assert runs only when assertions are enabled. Indexes at or above the size wrap, e.g.
     * size 3 with index 7 reads entry 1; negative indexes are not wrapped.
     */
    public int getAnchorOffsetX(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).anchorOffsetX;
    }

    public int getAnchorOffsetY(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).anchorOffsetY;
    }

    public int getAsizeOffsetX(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).asizeOffsetX;
    }

    public int getAsizeOffsetY(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).asizeOffsetY;
    }

    public int getMidType(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).midType;
    }

    public int getScaleType(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).scaleType;
    }

    public float getScaleRatio(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).scaleRatio;
    }

    // 获取资源帧数
    public int getFrameCount(int textureIndex){
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).frameCount;
    }

    public float getMidX(int textureIndex){
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).midX;
    }

    public float getMidY(int textureIndex){
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).midY;
    }

    public int getEfaceIndex(int textureIndex){
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).efaceIndex;
    }

    /**
     * The value 1 marks the layers that setEnabled, resetTexture and getFrameIndex treat as
     * triggered, run-to-end layers.
     */
    public int getExpressionType(int textureIndex){
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).expressionType;
    }

    public boolean isForeground(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).foreground == 1;
    }

    public boolean isNotScale(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).notScale == 1;
    }

    /**
     * No wrap here: imageName + index + ".png", e.g. "hat" and 0 give "hat0.png".
     */
    public String getImagePath(int textureIndex, int imageIndex){
        String fileName = textures.get(textureIndex).imageName + imageIndex +".png";
        return fileName;
    }

    /**
     * imageIndex is ignored; all of a layer's frames share one folder named after imageName.
     */
    public String getImageName(int textureIndex, int imageIndex) {
        return textures.get(textureIndex).imageName;
    }

    public int getIntroCount(int textureIndex) {
        assert !(textures.size() == 0);
        int index = textureIndex;
        if (textureIndex >= textures.size()) {
            index = textureIndex % textures.size();
        }
        return textures.get(index).introCount;
    }

    /**
     * Empties the lists but keeps the enabled and playCounts arrays, which parseConfig replaces.
     * With frameImages empty again, a later load rebuilds the frame paths.
     */
    public void clearData(){
        stopMusic();
        if (frameImages != null) {
            for (int i = 0; i < frameImages.size(); i++){
                ((List<String>)frameImages.get(i)).clear();
            }
            frameImages.clear();
        }
        if (textures != null){
            textures.clear();
        }
        if (coverNames != null) {
            coverNames.clear();
        }
        loaded = false;
        particlePath = null;
        needsMask = false;
    }

    /**
     * Nulls the collections, so after this the instance can't be loaded or queried again.
     */
    public void release() {
        clearData();
        textures = null;
        frameImages = null;
        coverNames = null;
        rootDir = null;
        assetManager = null;
    }
}
