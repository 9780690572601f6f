/*
 * Single hook that receives the server code and class id for exitGL.
 */
package com.ef.evc.classroom.main;

public interface IExitGLHandler {
    void exitGL(String evcServerCode, String classId);
}
