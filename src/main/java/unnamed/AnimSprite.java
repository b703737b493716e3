package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of a TileSet for its owning Sprite, tracking the current frame and the
 * ticks spent on it.
 */
public final class AnimSprite {

    public int sourceType;
    private int tileSetId;
    private int sequenceIndex;
    public int delay;
    public int duration;
    public int motion;
    private boolean looping;

    private TileSet animationData = null; // 动画数据
    int age = 0;
    int offsetX = 0;
    int offsetY = 0; // 绘制时的纵向偏移

    private int sequenceFrame = 0; // 动画当前的帧
    private int ticks = 0; // 当前帧已经过的计数
    boolean started = false; // 是否开始播放
    boolean finished = false; // 动画播放完毕
    private Sprite owner; // 播放动画的Sprite

    /**
     * animDef[1] selects the source: 0 looks up GameData.source by animDef[2], 1 shares the
     * owner's animation, and any other value leaves none. [3] is the sequence, [4] the duration,
     * [5] loops when nonzero, [6] the delay and [7] the motion.
     */
    public AnimSprite(int[] animDef, Sprite owner) {
        this.sourceType = animDef[1];
        this.tileSetId = animDef[2];
        this.sequenceIndex = animDef[3];
        this.duration = animDef[4];
        this.looping = animDef[5] != 0;
        this.delay = animDef[6];
        this.motion = animDef[7];
        this.owner = owner;
        if (this.sourceType == 0) {
            animationData = GameData.source.getTileSet(this.tileSetId);
        } else if (this.sourceType == 1) {
            this.animationData = owner.animation;
        }
    }

    /**
     * Draws the current frame, passing bit 0 and bit 1 of the owner's mirrorFlags as the two flip
     * flags, then advances unless paused or without a tile set. Each frame lasts twice its listed
     * duration, so a duration of 3 takes 6 calls.
     */
    public final void drawAndAdvance(Graphics g, int x, int y, boolean paused) {
        if (this.animationData != null) {
            this.animationData.draw(g, 0, this.sequenceIndex, this.sequenceFrame,
                    x, y + this.offsetY,
                    (this.owner.mirrorFlags & 1) != 0,
                    (this.owner.mirrorFlags & 2) != 0);
        }

        if (!paused && this.animationData != null) {
            if (++this.ticks >= this.animationData.sequenceDurations[this.sequenceIndex][this.sequenceFrame] << 1) {
                this.ticks = 0;
                // At the end of the sequence a looping sprite restarts at frame 0; otherwise
                // finished is set.
                if (++this.sequenceFrame >= this.animationData.sequences[this.sequenceIndex].length) {
                    if (this.looping) {
                        this.sequenceFrame = 0;
                    } else {
                        this.finished = true;
                    }
                }
            }
        }
    }

    public final boolean isPlaying() {
        if (!this.started || this.finished) {
            return false;
        }
        return true;
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
