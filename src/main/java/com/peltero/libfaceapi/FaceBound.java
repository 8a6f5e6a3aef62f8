package com.peltero.libfaceapi;

/**
 * Face position and radius in screen coordinates.
 */
public class FaceBound {

    /**
     *  定义人脸在屏幕中的 X 坐标.
     */
    private int mX = -1;
    /**
     *  定义人脸在屏幕中的 Y 坐标.
     */
    private int mY = -1;
    /**
     *  定义人脸在屏幕中的半径.
     */
    private int mRadius = -1;

    /**
     * 构造函数.
     *
     * @param x 人脸在屏幕中的 X 坐标
     * @param y 人脸在屏幕中的 Y 坐标
     * @param r 人脸在屏幕中的半径
     */
    public FaceBound(int x, int y, int r) {
        mX = x;
        mY = y;
        mRadius = r;
    }

    /**
     * 获取人脸在屏幕中的 X 坐标.
     *
     * @return 人脸在屏幕中的 X 坐标
     */
    public final int getX() {
        return mX;
    }

    /**
     * 获取人脸在屏幕中的 Y 坐标.
     *
     * @return 人脸在屏幕中的 Y 坐标
     */
    public final int getY() {
        return mY;
    }

    /**
     * 获取人脸在屏幕中的半径.
     *
     * @return 人脸在屏幕中的半径
     */
    public final int getRadius() {
        return mRadius;
    }

    @Override
    public final String toString() {
        // FaceBound(100, 200, 50) prints "FaceBound[X: 100, Y: 200, Radius: 50]".
        return "FaceBound[X: " + mX
                + ", Y: " + mY
                + ", Radius: " + mRadius + "]";
    }
}
