package com.peltero.libfaceapi;

/**
 * FaceAction's motions plus NONE and LIVE_CHECK. Reordering changes ordinals.
 */
public enum FaceMotion {
    /**
     * 眨眼.
     */
    BLINK,
    /**
     * 张嘴.
     */
    MOUTH,
    /**
     * 摇头.
     */
    HEADYAW,
    /**
     * 点头.
     */
    HEADNOD,
    /**
     * 初始状态.
     */
    NONE,
    /**
     * 静默活体.
     */
    LIVE_CHECK,

    /**
     * 左转头.
     */

    HEADLEFT,

    /**
     * 右转头.
     */

    HEADRIGHT,

    /**
     * 抬头.
     */

    HEADUP,

    /**
     * 低头.
     */

    HEADDOWN,


}
