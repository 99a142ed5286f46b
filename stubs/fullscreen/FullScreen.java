// Stand-in for the Processing 1 "fullscreen" library, which no registry serves.
// The sketch only declares a field of this type; Processing 4's "--present" does the full screen.
package fullscreen;

public class FullScreen {
}
