// Stand-in for the Baidu face SDK's liveness action enum (outside code): the constants
// FaceConfigUtils names.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye,
    Mouth,
    HeadLeft,
    HeadRight,
    HeadLeftOrRight,
    HeadUp,
    HeadDown,
}
