// Stand-in for the Baidu face SDK's status enum (outside code). Not the vendor's: only the
// constants the adapter names plus the two this stand-in reports.
package com.baidu.idl.face.platform;

/**
 * The adapter's onRefreshView switches on ordinal(): case 0 goes to onActionSuccess, the cases
 * 11..31 are never reached here (only 6 constants), everything else falls to onTipHint. So the
 * action-done status must stay first; do not reorder.
 */
public enum FaceStatusEnum {
    /** 一个活体动作完成（序号 0 -> onActionSuccess） */
    ActionDone,
    /** 采集完成 */
    OK,
    /** 画面中没有人脸 */
    NoFace,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout,
}
