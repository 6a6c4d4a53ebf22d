// Stand-in for CameraX's surface list (published only as .aar).
package surfaces

class SurfaceSet(var useCount: Int)
