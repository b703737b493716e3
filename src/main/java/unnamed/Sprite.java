/*
 * Represents a positioned object that draws itself on each paint: either an overriding type-1
 * AnimSprite part or a frame from its TileSet, then any playing type-0 parts on top. paint also
 * advances the frame timer unless paused, and updateParts advances the parts' timers and offsets.
 * loadAnimation must run before the body can be drawn, since a null animation skips it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵类(Sprite) - 地图中的场景对象。
 * 每个精灵持有动画和一组粒子, 负责渲染和动画帧更新。
 */
public class Sprite {
    public int posX;                  // 精灵的X位置
    public int posY;                  // 精灵的Y位置
    public int speed = 10;            // 移动速度
    public int mirrorFlags;           // 镜像标志: 位1=水平翻转, 位2=垂直翻转
    private int type;                 // 精灵类型
    public short[] attributes;        // 精灵属性数组
    public int sequenceIndex;         // 当前播放的动画序列索引
    private int frameIndex = 0;       // 当前帧索引
    private int tickCounter = 0;      // 帧计时器
    public int[] stats;               // 精灵属性统计
    public AnimSprite[] parts;        // 粒子数组
    public TileSet animation;      // 动画数据(由ResourceLoader加载)

    public Sprite(int type, int sequence, int mirror) {
        this.type = type;
        this.sequenceIndex = sequence;
        this.mirrorFlags = mirror;
        // 特殊处理: 类型33的某些动画序列使用更高的速度
        if (type == 33 && (sequence == 20 || sequence == 13)) {
            this.speed = 14;
        }
    }

    /** 设置当前动画序列 */
    public final void setSequence(int sequence) {
        // Frame and timer reset only on a real change, so setting the current sequence again does
        // not restart it.
        if (this.sequenceIndex != sequence) {
            this.sequenceIndex = sequence;
            this.frameIndex = 0;
            this.tickCounter = 0;
        }
    }

    /** 绘制精灵(含粒子)，并推进动画帧 */
    public void paint(Graphics g, int offsetX, int offsetY, int tileX, int tileY, int scrollX, int scrollY, boolean paused) {
        AnimSprite spriteRef = null;
        // 查找类型为1且正在播放的粒子, 它取代精灵本体的绘制
        if (this.parts != null) {
            // There is no break, so when several type-1 parts are playing, the last one is drawn.
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i].sourceType == 1 && this.parts[i].isPlaying()) {
                    spriteRef = this.parts[i];
                }
            }
        }
        // Screen position is world position plus offset minus scroll; e.g. posX 100, offsetX 8 and
        // scrollX 60 give drawX 48.
        int drawX = this.posX + offsetX - scrollX;
        int drawY = this.posY + offsetY - scrollY;
        if (spriteRef != null) {
            spriteRef.drawAndAdvance(g, drawX, drawY, paused);
        } else if (this.animation != null && this.sequenceIndex >= 0) {
            // 绘制精灵本体(无粒子覆盖时)
            this.animation.draw(g, 0, this.sequenceIndex, this.frameIndex, drawX, drawY, (this.mirrorFlags & 1) != 0, (this.mirrorFlags & 2) != 0);
            // 更新帧动画
            if (!paused && ++this.tickCounter >= this.animation.sequenceDurations[this.sequenceIndex][this.frameIndex] << 1) {
                this.tickCounter = 0;
                if (++this.frameIndex >= this.animation.sequences[this.sequenceIndex].length) {
                    this.frameIndex = 0;
                }
            }
        }
        // 绘制类型为0的粒子(在上方覆盖)
        paintLayer(g, offsetX, offsetY, scrollX, scrollY, paused);
    }

    /** 绘制类型为0的粒子(覆盖在精灵上方) */
    protected void paintLayer(Graphics g, int offsetX, int offsetY, int scrollX, int scrollY, boolean paused) {
        int drawX = this.posX + offsetX - scrollX;
        int drawY = this.posY + offsetY - scrollY;
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i].sourceType == 0 && this.parts[i].isPlaying()) {
                    this.parts[i].drawAndAdvance(g, drawX, drawY, paused);
                }
            }
        }
    }

    /** 加载动画数据 */
    public void loadAnimation(ResourceLoader loader) {
        // The tile set is looked up by sprite type, not by sequence.
        this.animation = loader.getTileSet(this.type);
    }

    /** 更新粒子动画状态 */
    public void updateParts() {
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                AnimSprite particle = this.parts[i];
                // The counter runs on every call; motion starts only once it passes the delay,
                // and limit counts ticks past that delay.
                if (++particle.age > particle.delay) {
                    particle.started = true;
                    // With delay 5 at age 8, limit is 3, so motion 1 sets offsetY to -78, and
                    // motion 2 with duration 10 sets (10-3)*-26 = -182, which rises toward 0;
                    // other motions leave the offsets alone.
                    int limit = particle.age - particle.delay;
                    // 根据运动类型设置粒子偏移
                    switch (particle.motion) {
                        case 1:
                            particle.offsetX = 0;
                            particle.offsetY = limit * -26;
                            break;
                        case 2:
                            particle.offsetX = 0;
                            particle.offsetY = (particle.duration - limit) * -26;
                            break;
                    }
                }
                // finished turns on once age passes delay plus duration, e.g. at age 16 with delay
                // 5 and duration 10.
                if (particle.age > particle.delay + particle.duration) {
                    particle.finished = true;
                }
            }
        }
    }
}
