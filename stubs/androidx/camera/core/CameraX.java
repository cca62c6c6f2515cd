// Stand-in for the CameraX alpha that had CameraX.LensFacing (not served): the app uses only the
// lens facing values, and drives the camera through Camera2.
package androidx.camera.core;

public class CameraX {
    public enum LensFacing { FRONT, BACK }
}
