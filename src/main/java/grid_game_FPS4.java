/*
 * Renders a trail of textured square planes in 3D, each one fixed at the position and rotation the
 * controls held on the frame it was made. When the sketch starts, draw runs a calibration phase.
 * Each frame it rebuilds the plane array one slot larger, renders it and averages the frame rate,
 * then fixes the plane count and fills every slot with the current pose. A control image then
 * shows until space is pressed, after which drawPlanes runs every frame. Arrow keys move and WASD
 * rotate; when USE_SERIAL is set, serial packets set the same flags.
 */
import fullscreen.FullScreen;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

public class grid_game_FPS4 extends PApplet {

float x, y;
float size = 40;
PImage img = new PImage();
final boolean USE_SERIAL = false;
Serial myPort;
/**
 * Each serial packet is numInputs + 1 bytes, the size passed to myPort.buffer, so serialEvent
 * fires once per packet.
 */
int numInputs = 14;
String controlString;

float ang;

boolean mapSwitch = true;

boolean upKey, downKey, leftKey, rightKey,
    upKey2, downKey2, leftKey2, rightKey2,
    backKey, forwardKey,
    zoomInKey, zoomOutKey;
int xRotate = 0, yRotate = 0,
    xMove = 0, yMove = 0, zMove = -100,
    mapSize = 450, level = 0,
    planeIndex = 0;

int minPlanes = 250, maxPlanes = 1000;
int numPlanes = minPlanes;
/**
 * Ring buffer of past poses, with planeIndex as the slot that is overwritten next.
 */
Plane[] planes;

int yUpperLimit, xUpperLimit;
int xLowerLimit, yLowerLimit;

int zoom = 400;

boolean calibrating = true;

ControlScreen controlScreen = new ControlScreen();

// fps calcs
int drawTime = 0;
int programStartTime;

PFont fontLarge;

FullScreen fs;

int fpsAve;

public static void main(String args[]) {
    PApplet.main(new String[] { "--present", "grid_game_FPS4" });
}

public void settings() {
    size(displayWidth, displayHeight - 1, OPENGL);
}

public void setup() {
    noCursor();
    // The drawable area is the screen height minus zoom, and xUpperLimit keeps the screen's aspect
    // ratio: a 1920 by 1079 canvas gives yUpperLimit 679 and xUpperLimit 1208, and the pose starts
    // at the centre of that area.
    yUpperLimit = height - zoom;
    xUpperLimit = (int) ( yUpperLimit*( (float)width / height) );
    xLowerLimit = 0;
    yLowerLimit = 0;
    xMove = xUpperLimit / 2;
    yMove = yUpperLimit / 2;
    xRotate = -20;

    img = loadImage("hermannGrid.png");
    noStroke();
    controlScreen.init();

    fontLarge = loadFont("Bitsumishi-48.vlw");
    programStartTime = millis();
    // Calibration starts from a single plane and grows by one each frame.
    numPlanes = 1;

    if (USE_SERIAL) {
        myPort = new Serial(this, Serial.list()[0], 9600);
        myPort.buffer(numInputs + 1);
    }
}

public void draw() {

    if (calibrating) {
        calibrate();    
    } else {
        if (controlScreen.is_active())
        {
            controlScreen.display();
        }
        
        else {
            drawPlanes();
        }
    }
}

public void drawPlanes() {

    background(255, 0.00f, 0.00f);
    noCursor();
    // The eye sits at (h/2)/tan(30°) from the centre, the distance at which a 60° field of view
    // spans exactly yUpperLimit, so the area clamped in calcPosition fills the view.
    camera(xUpperLimit/2.0f, yUpperLimit/2.0f, (yUpperLimit/2.0f) / tan(PI/6), 
             xUpperLimit/2.0f, yUpperLimit/2.0f, 0.0f, 
            0, 1, 0);

    if (calibrating) {
        drawCalibratingText();    
    }

    calcPosition();

    ambientLight(15, 255,255);

    // During calibration no pose is recorded; while running, the newest pose overwrites the slot
    // at planeIndex, which wraps to 0 once it reaches numPlanes.
    if (!calibrating) {
        if (planeIndex < numPlanes) {
            planes[planeIndex] = new Plane( xMove, yMove, zMove, xRotate,yRotate);
        }
        else { 
            planeIndex = 0;
            planes[planeIndex] = new Plane( xMove, yMove, zMove, xRotate,yRotate);
        } 
    }
    // Every slot is drawn once, from planeIndex up to the end and then from 0 up to planeIndex.
    // During calibration planeIndex always equals numPlanes - 1 (1 and 2 on the second frame, 2
    // and 3 on the third), so both loops stay inside the array.
    for (int planeIndex2= planeIndex; planeIndex2 < numPlanes; planeIndex2++) {
        planes[planeIndex2].drawPlane();
    }
    for (int i =0; i < planeIndex; i++) {
        planes[i].drawPlane();
    }
    planeIndex++;

    // These flags are set after calcPosition has run, so they take effect on the next frame and
    // mapSize overshoots by one: it swings between -1 and 481.
    if (mapSwitch) { 
        zoomInKey=true;
        zoomOutKey=false;
    }
    else { 
        zoomInKey=false;
        zoomOutKey=true;
    }
    
    if (mapSize <=0) { mapSwitch = false; }
    else if (mapSize >=480) { mapSwitch = true; }
}

public void initPlanes() {
  for (int i=0; i < numPlanes; i++) {
    planes[i] = new Plane( xMove, yMove, zMove, xRotate,yRotate);
  }
}

/**
 * Each held flag moves its value by one unit per frame. Only xMove and yMove are clamped, to the
 * drawable area; rotations, zMove and mapSize are unbounded here.
 */
public void calcPosition () {
    if (upKey) {
        xRotate++;
    }
    if (downKey) {
        xRotate--;
    }
    if (leftKey) {
        yRotate++;
    }
    if (rightKey) {
        yRotate--;
    }
    if (upKey2) {
        yMove--;
    }
    if (downKey2) {
        yMove++;
    }
    if (leftKey2) {
        xMove--;
    }
    if (rightKey2) {
        xMove++;
    }
    if (backKey) {
        zMove--;
    }
    if (forwardKey) {
        zMove++;
    }
    if (zoomInKey) {
        mapSize--;
    }
    if (zoomOutKey) {
        mapSize++;
    }
    if (xMove >= xUpperLimit) {
        xMove = xUpperLimit;
    } else if (xMove <= xLowerLimit) {
        xMove = xLowerLimit;
    }
    if (yMove >= yUpperLimit) {
        yMove = yUpperLimit;
    } else if (yMove <= yLowerLimit) {
        yMove = yLowerLimit;
    }

}

/**
 * Spins in a busy loop until delay milliseconds pass, blocking the sketch thread the whole time.
 */
public void myWait(int delay) { 
    int end = millis() + delay;
    while (millis() < end) {
    }
}

public int calcFPS() {
    // FPS stuff
    int fps = (int) (1000.00f / ( millis() - drawTime ));
    println(fps);
    drawTime = millis();

    return fps;
}

public void calibrate() { 
    // calibrate number of planes
    calibratePlaneInit();
    drawPlanes();
    fpsAve = fpsAverage( calcFPS() );
    // Stops once the average drops below 45 with more than minPlanes planes, or when maxPlanes is
    // reached. It returns before numPlanes++, so planeIndex then equals numPlanes and the first
    // running frame wraps it to 0.
    if ( (fpsAve < 45 && numPlanes > minPlanes) || numPlanes  >= maxPlanes ) {
        println("Num planes : " + numPlanes);
        initPlanes();
        calibrating = false;
        return;
    }
    numPlanes++;
}

public void drawCalibratingText() {
    noStroke();
    fill(255);
    textFont(fontLarge, 48);
    text("CALIBRATING...", 100, 100);
}

int fpsArraySize = 5;
int[] fpsArray = new int[fpsArraySize];
int fpsIndex = 0;
/**
 * Keeps a five-entry circular history. The slots start at zero, so the first averages are diluted:
 * a first reading of 60 returns 12. Integer division truncates the result.
 */
public int fpsAverage(int fps) { 
    fpsArray[fpsIndex] = fps;
    
    fpsIndex = (fpsIndex + 1) % fpsArraySize;

    int sum = 0;
    for (int k=0; k < fpsArraySize; k++) { 
        sum += fpsArray[k];
    }

    return sum / fpsArraySize;
}  
  
public void calibratePlaneInit() {
    // initialize planes to calibrate with
    planes = new Plane[numPlanes];

    for (int i=0; i < numPlanes; i++) {
        // Index i doubles as position and rotation angle, and a coordinate past its limit folds
        // back inside it: with yUpperLimit 679, i = 700 gives 679 - 21 = 658.
        int xLocation = i, yLocation = i;
        if (xLocation > xUpperLimit) {
            xLocation = xUpperLimit - (xLocation % xUpperLimit);
        }
        if (yLocation > yUpperLimit) {
            yLocation = yUpperLimit - (yLocation % yUpperLimit);
        }
        planes[i] = new Plane( xLocation, yLocation, zMove, i, i);
    }
}

  /**
   * Arrow keys set the movement flags and WASD set the rotation flags; keyReleased clears the same
   * flags.
   */
  public void keyPressed() {
    if (key == CODED) {
      if (keyCode == UP) {
        upKey2 = true;
      } else if (keyCode == DOWN) {
        downKey2 = true;
      } else if (keyCode == LEFT) {
        leftKey2 = true;
      } else if (keyCode == RIGHT) {
        rightKey2 = true;
      }
    }
    else if (key == 'w') {
      upKey = true;
    }
    else if (key == 's') {
      downKey = true;
    }
    else if (key == 'a') {
      leftKey = true;
    }
    else if (key == 'd') {
      rightKey = true;
    }
  }

  public void keyReleased() {
    if (key == CODED) {
      if (keyCode == UP) {
        upKey2 = false;
      } else if (keyCode == DOWN) {
        downKey2 = false;
      } else if (keyCode == LEFT) {
        leftKey2 = false;
      } else if (keyCode == RIGHT) {
        rightKey2 = false;
      }
    }
    else if (key == 'w') {
      upKey = false;
    }
    else if (key == 's') {
      downKey = false;
    }
    else if (key == 'a') {
      leftKey = false;
    }
    else if (key == 'd') {
      rightKey = false;
    }
  }

  public void serialEvent(Serial port)
  {  
    byte buff[] = new byte[numInputs+1];
    myPort.readBytes(buff);

    if (buff != null) {  

      // Buffer bytes 4 to 7 drive rotation and bytes 0 to 3 drive movement, and any byte other
      // than ASCII '1' counts as released.
      controlString = new String(buff);

      // ASCII '1' marks a pressed input
      int charOne = '1';

      // up direction
      if (buff[6] == charOne) {
        upKey = true;
      }
      else {
        upKey = false;
      }

      // right direction
      if (buff[4] == charOne) {
        rightKey = true;
      }
      else {
        rightKey = false;
      }

      // down direction
      if (buff[7] == charOne) {
        downKey = true;
      }
      else {
        downKey = false;
      }

      // left direction
      if (buff[5] == charOne) {
        leftKey = true;
      }
      else {
        leftKey = false;
      }

      // up direction (second one)
      if (buff[1] == charOne) {
        upKey2 = true;
      }
      else {
        upKey2 = false;
      }

      // right direction (second one)
      if (buff[0] == charOne) {
        rightKey2 = true;
      }
      else {
        rightKey2 = false;
      }

      // down direction (second one)
      if (buff[3] == charOne) {
        downKey2 = true;
      }
      else {
        downKey2 = false;
      }

      // left direction (second one)
      if (buff[2] == charOne) {
        leftKey2 = true;
      }
      else {
        leftKey2 = false;
      }

      // send a byte back to the controller
      myPort.write('A');
    }
  }

class ControlScreen { 
    PImage controlsImg;
    boolean active = true;

    public void ControlScreen() {
    }

    public void init() { 
        controlsImg = loadImage("controls.png");
    }

    public void display() { 
        // camera() with no arguments restores the default view, so the image is centred in screen
        // pixels.
        camera();
        background(255.00f, 0.00f, 0.00f);

        int x = (  width - controlsImg.width) / 2;
        int y = (  height  - controlsImg.height) / 2;
        image(controlsImg, x, y);

        // key holds the most recently pressed key, so this check passes on any frame where space
        // was the last key typed.
        if (key == ' ') { 
            active = false;
        }
    }

    public boolean is_active() { 
        return active;
    }
}

class Plane {  
    int shiftX, shiftY, shiftZ, xRotate, yRotate;

    Plane(int shiftX, int shiftY, int shiftZ, int xRotate, int yRotate) {
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.shiftZ = shiftZ;
        this.xRotate = xRotate;
        this.yRotate = yRotate;
    }

    public void drawPlane() { 
        pushMatrix();
        // Translation is applied before the rotations, so the square turns about its own centre:
        // first about X, then about Y.
        translate( shiftX , shiftY , shiftZ );
        rotateX(radians(xRotate));
        rotateY(radians(yRotate));

        int halfSize = 75;
        beginShape(QUADS);
        texture(img);

        // The square lies in its local XZ plane with sides of 2 * halfSize. Texture coordinates
        // run from 0 to mapSize, so mapSize sets how much of the texture spans the quad.
        vertex( halfSize, 0,  -1*halfSize, 0,  0);
        vertex(-1*halfSize, 0,  -1*halfSize, mapSize, 0);
        vertex(-1*halfSize,0,  halfSize, mapSize, mapSize);
        vertex(halfSize,0, halfSize, 0, mapSize);

        endShape();
        popMatrix();
    }
}

}
