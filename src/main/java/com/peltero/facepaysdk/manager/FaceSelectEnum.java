/*
 * Two face-engine choices, which FaceSelectManager.setSelect maps to implementation class names.
 */
package com.peltero.facepaysdk.manager;

public enum FaceSelectEnum {

    ST,
    BD

}
