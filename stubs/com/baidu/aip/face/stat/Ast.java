// Stand-in for the Baidu face SDK's usage statistics (outside code): counts hits locally,
// sends nothing.
package com.baidu.aip.face.stat;

public class Ast {
    private static final Ast INSTANCE = new Ast();
    private int hits;

    public static Ast getInstance() {
        return INSTANCE;
    }

    public void faceHit(String type) {
        hits++;
    }
}
