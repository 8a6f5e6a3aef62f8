package com.peltero.libfaceapi;

/**
 * Action to prompt. Reordering changes ordinal values.
 */
public enum FaceAction {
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
