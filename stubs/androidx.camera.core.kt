// Stand-in for CameraX's dynamic range (published only as .aar).
package androidx.camera.core

class DynamicRange(val encoding: Int, val bitDepth: Int)
