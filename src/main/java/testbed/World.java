package testbed;

import Jama.Matrix;

import interfaces.AutopilotConfig;
import interfaces.AutopilotFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import shared.CustomMath;

/**
 * Represents a geometric space with a drone and any number of cubes in it.
 * For each instance of the {@link World#update} method, the time
 * passed within the world is given by <em>T = 1/100</em> seconds.
 * A timer will call the {@link World#update} method to progressively
 * advance time in the world, when <em>f</em> {@link World#update} calls
 * are made per second, the world seems to progress within time at a rate
 * <em>100 * f %</em>. The {@link World#setTimeRate} method can also be used
 * to increase the actual speed of time in the world.
 *
 */
public class World implements AutopilotConfig {

  // STATE-VARIABLES:

  // The object in charge of rendering the world.
  protected Renderer renderer;
  // The counter used for auto-generating distinct cube names.
  private int idCounter = 1;
  // The moving drone within the world.
  public Drone drone = null;
  // All the cubes currently in the world.
  public ArrayList<Cube> cubes = new ArrayList<>();

  // The cube that is currently selected in the world.
  public Cube selectedCube = null;
  // Simply defines the size of the cubes in the world, should not be changed.
  protected static final double cubeSize = 1;
  // The maximum height the camera can reach away from the world.
  private static final int maxCameraHeight = 1000;

  // The rate of time in the world compared to the actual rate of time.
  public double timeRate = 0;
  // The time passed in the world, in seconds.
  protected double time = 0;
  // The current real time, in seconds.
  private double realTime = 0;
  // The remaining world time until the next update is performed.
  private double timeUntilUpdate;
  // The period between each update call.
  protected static final double updatePeriod = .01;
  // The maximum number of periods that may be skipped per update call.
  private static final int maxPeriodsPerUpdate = 10;

  // The display's updates per second, can be rendered for display.
  public int displayUPS = -1;
  // The moment in real time at which the last displayUPS update has occured.
  private double displayUPSStart = -1;
  // The amount of current updates passed within the current update start.
  private int displayUPSUpdates = 0;

  // The granularity of the hueIndex-th color in the HSV scale.
  private int granularity = 0;

  /**
   * An index increasing over time to choose a diverse
   * color for each cube as it is generated. The range
   * is given by [ 0, 2^{@link World#granularity} ].
   * Only odd indices are valid, the others are skipped.
   */
  private int hueIndex = 1;

  // MUTABLE SIMULATION CONSTANTS:

  // The vertical acceleration direction and size of gravity.
  private double gravity = 9.81;
  // The x-y distance between the wing (in meters).
  private double wingX = .5;
  // The y-z distance between the drone's center of mass and the tail (in m).
  private double tailSize = .5;
  // The mass of the engine (in kg).
  private double engineMass = .25;
  // The mass of each of the two wings (in kg).
  private double wingMass = .25;
  // The mass of the tail (in kg).
  private double tailMass = .125;
  // Maximum thrust of the engine (in Newton).
  private double maxThrust = 5;
  // The maximum angle of attack before a crash (in radians).
  private double maxAOA = Math.toRadians(30);
  // The lift/AOA slope (in kg / degrees).
  private double wingLiftSlope = .1;
  // The lift/AOA slope (in kg / degrees).
  private double horStabLiftSlope = .05;
  // The lift/AOA slope (in kg / degrees).
  private double verStabLiftSlope = .05;
  /* CAMERA ATTRIBUTES: */
  // The horizontal angle of view.
  private float cameraHorAngle = (float) Math.toRadians(120);
  // The vertical angle of view.
  private float cameraVerAngle = (float) Math.toRadians(120);
  // The number of pixel columns in the camera view.
  private int cameraWidth = 200;

  // MISCELLANEOUS:

  /**
   * Whether the drone should use the new way of computing its Euler angles.
   */
  protected boolean useNewEulerAngles = true;

  // UPDATED VALUES:

  // The total drone's mass computed from all the individual parts' masses.
  protected double droneMass;
  // The inertia matrix, and its inverse, for the drone's body.
  protected Matrix inertiaMatrix, inertiaMatrixInv;

  /**
   * Getting the world in action.
   */
  public World() {
    renderer = new Renderer(Renderer.RendererType.AUTOPILOT, null);
    // Initializes renderer's reference to the world.
    renderer.setWorld(this);
    // Fills droneMass and both inertia matrices, which are otherwise unset until a mass setter
    // runs.
    updateDroneMass();
  }

  /**
   * Method to delete the world, removes the drone, etc.
   */
  public void destroy() {
    removeDrone();
    if (renderer != null && renderer.cameraDrawable != null)
      renderer.cameraDrawable.destroy();
  }

  /**
   * Generates an update to the computations in the world
   * according to the real time passed. A maximum number of
   * updates is imposed to prevent freezes due to update overflow.
   */
  public void generateUpdates() {
    // A realTime near zero marks the first call, so the clock is started here and the first update
    // waits one full period instead of catching up on time since the epoch.
    if (realTime < CustomMath.epsilon) {
      realTime = System.nanoTime() / 1e9;
      timeUntilUpdate = updatePeriod;
    }
    double newRealTime = System.nanoTime() / 1e9;
    // timeRate scales real seconds into world seconds. With the default rate of 0, no updates ever
    // run until setTimeRate is called.
    double timeStep = (newRealTime - realTime) * timeRate;
    realTime = newRealTime;
    // Limits the number of updates performed per call.
    timeUntilUpdate = Math.max(timeUntilUpdate - timeStep,
        -maxPeriodsPerUpdate * updatePeriod);
    updateDisplayUPS();
    // Each pass consumes one updatePeriod of world time. The clamp above caps the backlog at 10
    // periods, so one call runs at most 11 updates. For example, a 0.5 s stall at rate 1 is cut to
    // -0.1, and the loop then runs at -0.1, -0.09, ..., 0.
    while (timeUntilUpdate <= 0) {
      updateDisplayUPS();
      displayUPSUpdates++;
      update();
      timeUntilUpdate += updatePeriod;
    }
  }

  /**
   * Method taking care of displayUPS and displayUPSUpdates.
   */
  private void updateDisplayUPS() {
    // The counting window is one real second. When it expires, the count from the finished window
    // becomes displayUPS and counting restarts. A negative start means no window has been opened
    // yet.
    if (displayUPSStart < 0 || displayUPSStart < System.nanoTime() / 1e9 - 1) {
      displayUPSStart = System.nanoTime() / 1e9;
      displayUPS = displayUPSUpdates;
      displayUPSUpdates = 0;
    }
  }

  /**
   * Moves the drone and performs some related calculations and updates.
   * Called according to {@link World#timeRate}.
   */
  public void update() {
    // Initialization before the first update:
    if (drone != null && time < CustomMath.epsilon) {
      // Runs only on the first update, while world time is still zero, so the autopilot gets an
      // image and its initial inputs before the drone moves for the first time.
      drone.updateImage();
      drone.updateOutputs(drone.autopilot.simulationStarted(this, drone));
    }

    // The in-world time advances.
    time += updatePeriod;

    // If a drone has been added:
    if (drone != null) {
      // The drone is advanced in time.
      try {
        // Motion comes first, so collisions and the camera image below use the new position.
        drone.advanceTime(updatePeriod);
      } catch (Drone.AOAExceededException e) {
        // If the AOA is exceeded, the position is invalid
        // and cannot be used to draw or check collisions.
        removeDrone();
      }
    }

    // If the drone still exists.
    if (drone != null) {
      // Collision detection on every individual cube.
      for (int i = 0; i < cubes.size(); i++) {
        // norm2 is the Euclidean distance, so any cube whose centre is closer than 4 units to the
        // drone counts as hit and is removed.
        if (cubes.get(i).pos.minus(drone.pos).norm2() < 4) {
          removeCube(cubes.get(i));
          // Removing an element shifts the later ones down one index, so the same index is
          // examined again.
          i--;
        }
      }

      // The image is refreshed after cube removal, so hit cubes no longer appear in what the
      // autopilot sees.
      drone.updateImage();
      drone.updateOutputs(drone.autopilot.timePassed(drone));
    }
  }

  /**
   * Adds a drone to this world.
   *
   * @param socket Whether a local autopilot should be added or a socket should
   *               wait for one to connect from the outside.
   * @param port   The port at which the new drone should listen for
   *               incoming connections
   */
  protected void addDrone(boolean socket, int port) {
    if (socket) {
      try {
        // accept blocks this thread until one client connects. The listener is then closed, so
        // only that single connection is served.
        Socket clientSocket;
        try (ServerSocket serverSocket = new ServerSocket(port)) {
          clientSocket = serverSocket.accept();
        }
        drone = new Drone(this, new AutopilotStub(clientSocket));
      } catch (IOException e) {
        e.printStackTrace();
        // On failure the current drone reference is left as it was.
        return;
      }
    } else
      drone = new Drone(this, AutopilotFactory.createAutopilot());
  }

  /**
   * Removes the drone from this world.
   */
  protected void removeDrone() {
    if (drone != null) {
      if (drone.autopilot != null) {
        // The autopilot is told the simulation ended before the drone is detached from the world.
        drone.autopilot.simulationEnded();
      }
      drone.setWorld(null);
      drone = null;
    }
  }

  /**
   * Generates cubes randomly at different 3D positions within a sphere.
   *
   * @param center Vector object including the position of the sphere's center.
   * @param radius The distance from the sphere's center to its boundaries.
   * @param amount The number of cubes to generate in the sphere.
   * @param safe   If true, tries to guarantee no cube would be
   *               stuck within another one or too close to the drone.
   */
  protected void generateCubesInSphere(Matrix center, double radius,
                                       int amount, boolean safe) {
    // A generator of random numbers.
    Random rand = new Random();
    // The number of cubes to be generated.
    int left = amount;
    // Counts the number of failed attempts.
    int failCount = 0;

    // Generates cubes randomly until the required amount has been reached.
    while ((failCount++) < 10000 && left > 0) {
      // Vector representing the 3D position of the new cube.
      Matrix pos = CustomMath.vector(.5 - rand.nextDouble(), .5 - rand.nextDouble(),
          .5 - rand.nextDouble());
      // Rejection sampling: points are drawn in a unit cube centred on the origin, and only those
      // inside radius 0.5 are kept, which gives a uniform spread over the ball.
      if (pos.norm2() > .5) {
        continue;
      }
      // Scaling by 2 * radius maps the ball of radius 0.5 onto the requested radius around center.
      pos = center.plus(pos.times(2 * radius));

      // Checks that the proposed position is valid:
      boolean success = true;
      if (safe) {
        // Checks that the new cube coordinates do not have their
        // cube already occupied, i.e., that the distance between the new
        // cube's location and all existing cubes' locations is of at least
        // one single-coordinate unit on all coordinate axes.
        for (Cube cube : cubes) {
          Matrix distance = cube.pos.minus(pos);
          double maxDist = 0;
          for (int i = 0; i < 3; i++)
            maxDist = Math.max(maxDist, Math.abs(distance.get(i, 0)));
          // This is the largest per-axis gap (Chebyshev distance). Below cubeSize, the two unit
          // cubes would overlap.
          if (maxDist < cubeSize) {
            success = false;
            break;
          }
        }
        // Checks that the drone does not occupy the very space of the cube.
        if (drone != null && pos.minus(drone.pos).norm2() < 4)
          success = false;
      }

      // If the new cube is in a valid location, adds it to the world,
      // and resets the fail counter for the next cube to generate.
      if (success) {
        // The attempt limit counts consecutive failures only. The loop gives up after 10000 failed
        // tries in a row for one cube.
        failCount = 0;
        left--;
        addCube(pos);
      }
    }
    // A shortfall is reported here instead of being treated as an error.
    if (left > 0)
      System.out.println("Could not find a suitable cube position, only generated "
          + (amount - left) + " cubes.");
  }

  /**
   * Generates cubes randomly such that drone does not have to cross the
   * whole airspace without a chance of hitting them.
   */
  protected void generateCubesInCylinder() {
    // A generator of random numbers.
    Random rand = new Random();

    // Generates cubes randomly below z = 0 until the required amount has been
    // reached.
    for (int i = 1; i <= 5; i++) {
      // Vector representing the 2D position of the new cube.
      double x, y;
      do {
        // x and y are drawn in [-10, 10], and points outside radius 10 are redrawn, giving a disc
        // of radius 10.
        x = rand.nextDouble() * 20 - 10;
        y = rand.nextDouble() * 20 - 10;
      } while (CustomMath.vector(x, y, 0).norm2() > 10);
      // Cubes are stacked along -z at depths -40, -80, ..., -200, one per disc position.
      addCube(CustomMath.vector(x, y, -40 * i));
    }
  }

  /**
   * Loads cubes positions from a plain text file and adds them as new cubes.
   *
   * @param filePath Absolute or relative path to a file from which to load.
   */
  protected void loadCubes(String filePath) {
    try {
      for (String line : Files.readAllLines(Paths.get(filePath),
          Charset.defaultCharset())) {
        // Tokens are separated by spaces, and every token must parse as a double, or a
        // NumberFormatException leaves this method uncaught. A blank line has no tokens.
        double[] coords = Arrays.stream(line.split(" ")).filter(t -> !t.isEmpty())
            .mapToDouble(Double::parseDouble).toArray();
        // Lines with fewer than three numbers are skipped. Values after the third are ignored.
        if (coords.length >= 3) {
          addCube(CustomMath.vector(coords[0], coords[1], coords[2]));
        }
      }
    } catch (IOException e) {
      System.out.println("Something went wrong loading file at relative path "
          + filePath + "!");
    }
  }

  /**
   * Saves cubes positions to a plain text file.
   *
   * @param filePath The absolute or relative path pointing to the file.
   */
  protected void saveCubes(String filePath) {
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(filePath, "UTF-8");
      for (Cube cube : cubes) {
        // One cube per line as "x y z", the same format loadCubes reads.
        writer.println(cube.pos.get(0, 0) + " " + cube.pos.get(1, 0) + " "
            + cube.pos.get(2, 0));
      }
      writer.close();
    } catch (FileNotFoundException | UnsupportedEncodingException e) {
      System.out.println("Something went wrong writing to file at relative path "
          + filePath + "!");
    }
    // Closing again is harmless once the writer is closed. This covers the case where an exception
    // skipped the close above.
    if (writer != null)
      writer.close();
  }

  /**
   * Adds a new cube to the world.
   *
   * @param pos Vector object containing the 3D position of the new cube.
   */
  protected void addCube(Matrix pos) {
    // idCounter only grows, so names stay distinct even after cubes are removed.
    cubes.add(new Cube(pos, nextColor(), "Cube " + idCounter++));
  }

  /**
   * Removes a cube from the world.
   *
   * @param cube Object of the cube to be removed.
   */
  protected void removeCube(Cube cube) {
    cubes.remove(cube);
  }

  /**
   * Generates a new cube color that can be differentiated with others.
   *
   * @return An array with two HSV coordinates.
   */
  public double[] nextColor() {
    double hue;
    boolean validStep;
    do {
      // The hues subdivide [0, 1] ever more finely: 1, 0.5, 0.25, 0.75, 0.125, 0.375, and so on.
      // Even indices are skipped because they repeat hues from a coarser level.
      hue = hueIndex * Math.pow(2, -granularity);
      validStep = hueIndex % 2 != 0; // Checks for odd values
      hueIndex++;
      // Once an index passes 2^granularity, the next level starts at index 0, which is even and
      // therefore skipped.
      if (hueIndex > (1 << granularity)) {
        hueIndex = 0;
        granularity++;
      }
    } while (!validStep);
    // The second value is a fixed saturation of 1.
    return new double[]{hue, 1};
  }

  /**
   * Sets the time rate to the given value.
   *
   * @param timeRate The desired time rate.
   */
  public void setTimeRate(double timeRate) {
    this.timeRate = timeRate;
  }

  /**
   * Method to set up proper camera settings after any change in camera
   * settings.
   */
  private void updateCameraCanvas() {
    // The renderer must receive every change to the width or the angles, or its canvas falls out
    // of step with what the autopilot is told.
    renderer.setCanvas(getNbColumns(), getNbRows(),
        getVerticalAngleOfView());
  }

  /**
   * Sets a renderer, can be used in case the world needs to be displayed.
   *
   * @param renderer The Renderer object for this world.
   */
  protected void setRenderer(Renderer renderer) {
    this.renderer = renderer;
  }

  /**
   * Distance of the engine from the drone's center of mass along the drones
   * z axis, for the sake of calculating inertiaMatrix and its inverse.
   *
   * @return The signed distance between the drone's center of mass and its
   * engine on only its z axis.
   */
  protected double getEngineZ() {
    // Chosen so engineMass * engineZ equals tailMass * tailSize, which keeps the centre of mass at
    // the origin. With the defaults: 0.5 * 0.125 / 0.25 = 0.25.
    return (tailSize * tailMass) / engineMass;
  }

  /**
   * Updates the mass of the whole drone depending on engine and wings masses.
   */
  private void updateDroneMass() {
    droneMass = getEngineMass() + 2 * getWingMass() + getTailMass();
    updateInertiaMatrix();
  }

  /**
   * Updates inertiaMatrix and inertiaMatrixInv depending on engine and wings
   * mass and position.
   */
  private void updateInertiaMatrix() {
    // With the defaults: Ixx = 0.25² * 0.25 + 0.5² * 0.125 = 0.046875, Izz = 2 * 0.5² * 0.25 =
    // 0.125, and Iyy = 0.171875. All three stay positive because the setters reject values at or
    // below 1e-6.
    double Ixx = Math.pow(getEngineZ(), 2) * getEngineMass()
        + Math.pow(getTailSize(), 2) * getTailMass();
    double Izz = 2 * Math.pow(getWingX(), 2) * getWingMass();
    double Iyy = Ixx + Izz;
    inertiaMatrix = new Matrix(new double[][]{
        {Ixx, 0, 0},
        {0, Iyy, 0},
        {0, 0, Izz}});
    inertiaMatrixInv = new Matrix(new double[][]{
        {1 / Ixx, 0, 0},
        {0, 1 / Iyy, 0},
        {0, 0, 1 / Izz}});
    if (drone != null) {
      // The drone's angular momentum depends on the inertia matrix, so it is refreshed whenever
      // the matrix changes.
      drone.updateAngularMomentum();
    }
  }

  /**
   * Sets the drone's acceleration due to gravity.
   *
   * @param gravity The desired magnitude of the gravity vector.
   */
  protected void setGravity(double gravity) {
    this.gravity = gravity;
  }

  /**
   * Sets the distance between the two wings along the x-axis, and updates
   * the inertia matrices accordingly.
   *
   * @param wingX The drone's new WingX attribute.
   */
  protected void setWingX(double wingX) {
    // Values at or below 1e-6 are ignored, since a zero arm would make the inverse inertia
    // infinite. The matrices are recomputed either way.
    if (wingX > CustomMath.epsilon)
      this.wingX = wingX;
    updateInertiaMatrix();
  }

  /**
   * Sets the distance between the drone's tail and its center of mass along
   * its y-z axis, and updates
   * the inertia matrices accordingly.
   *
   * @param tailSize The drone's new TailSize attribute.
   */
  protected void setTailSize(double tailSize) {
    if (tailSize > CustomMath.epsilon)
      this.tailSize = tailSize;
    updateInertiaMatrix();
  }

  /**
   * Sets the engine mass to the given value, and generates the new total
   * drone's mass.
   *
   * @param engineMass The drone's new {@link World#engineMass}.
   */
  protected void setEngineMass(double engineMass) {
    // The same lower bound applies here, and it also guards the division in getEngineZ.
    if (engineMass > CustomMath.epsilon)
      this.engineMass = engineMass;
    updateDroneMass();
  }

  /**
   * Sets the wingsMass to the given value, and generates the new total
   * drone's mass.
   *
   * @param wingMass The drone's new {@link World#wingMass}.
   */
  protected void setWingMass(double wingMass) {
    if (wingMass > CustomMath.epsilon)
      this.wingMass = wingMass;
    updateDroneMass();
  }

  /**
   * Sets the tail mass to the given value, and generates the new total
   * drone's mass.
   *
   * @param tailMass The drone's new {@link World#tailMass}.
   */
  protected void setTailMass(double tailMass) {
    if (tailMass > CustomMath.epsilon)
      this.tailMass = tailMass;
    updateDroneMass();
  }

  /**
   * Sets the maximum thrust the engine can reach.
   *
   * @param maxThrust The drone's new maximum thrust in Newton.
   */
  protected void setMaxThrust(double maxThrust) {
    this.maxThrust = maxThrust;
  }

  /**
   * Sets the angle of attack in radians beyond which the drone will crash.
   *
   * @param maxAOA The desired maximum angle of attack beyond which a crash
   *               occurs, in radians.
   */
  protected void setMaxAOA(double maxAOA) {
    this.maxAOA = maxAOA;
  }

  /**
   * Sets the multiplier applied to the Angle of attack when computing the
   * lift acting on a wing of the drone.
   *
   * @param wingLiftSlope The new lift/AOA slope in kg / degrees.
   */
  protected void setWingLiftSlope(double wingLiftSlope) {
    this.wingLiftSlope = wingLiftSlope;
  }

  /**
   * Sets the multiplier applied to the Angle of attack when computing the
   * lift acting on a horizontal stabilizer of the drone.
   *
   * @param horStabLiftSlope The new lift/AOA slope in kg / degrees.
   */
  protected void setHorStabLiftSlope(double horStabLiftSlope) {
    this.horStabLiftSlope = horStabLiftSlope;
  }

  /**
   * Sets the multiplier applied to the Angle of attack when computing the
   * lift acting on a vertical stabilizer of the drone.
   *
   * @param verStabLiftSlope The new lift/AOA slope in kg / degrees.
   */
  protected void setVerStabLiftSlope(double verStabLiftSlope) {
    this.verStabLiftSlope = verStabLiftSlope;
  }

  /**
   * Sets {@link World#cameraHorAngle}.
   *
   * @param cameraHorAngle The new horizontal angle of view in <em>radians</em>.
   */
  protected void setCameraHorAngle(double cameraHorAngle) {
    // The mininum angle that we prevent the camera from reducing below.
    final double minAngle = 2 * Math.atan(
        getNbColumns() / (double) maxCameraHeight * Math.tan(
        getVerticalAngleOfView() / 2));
    // The maximum angle that we prevent the camera from increasing above.
    final double maxAngle = Math.toRadians(179);
    // Clamping keeps the derived row count, getNbRows, at or below maxCameraHeight for the current
    // width and vertical angle, and keeps the angle under 180 degrees.
    cameraHorAngle = Math.max(minAngle, Math.min(maxAngle, cameraHorAngle));
    this.cameraHorAngle = (float) cameraHorAngle;
    updateCameraCanvas();
  }

  /**
   * Sets {@link World#cameraVerAngle}.
   *
   * @param cameraVerAngle The new vertical angle of view in <em>radians</em>.
   */
  protected void setCameraVerAngle(double cameraVerAngle) {
    // The mininum angle that we prevent the camera from reducing below.
    final double minAngle = Math.toRadians(1);
    // The maximum angle that we prevent the camera from increasing above.
    final double maxAngle = 2 * Math.atan(
        maxCameraHeight / (double) getNbColumns() * Math.tan(
        getHorizontalAngleOfView() / 2));
    // The upper bound is the vertical angle at which the row count would reach maxCameraHeight for
    // the current width and horizontal angle.
    cameraVerAngle = Math.max(minAngle, Math.min(maxAngle, cameraVerAngle));
    this.cameraVerAngle = (float) cameraVerAngle;
    updateCameraCanvas();
  }

  /**
   * Sets {@link World#cameraWidth}, and adjusts height accordingly.
   *
   * @param width The new width of the camera in number of pixels.
   */
  protected void setCameraWidth(int width) {
    // The mininum width that we prevent the camera from reducing below.
    final double minWidth = 1;
    // The maximum width that we prevent the camera from increasing above.
    // Calculated from the maximum height of the camera and the current
    // angles of view.
    final double maxWidth = maxCameraHeight * Math.tan(
        getHorizontalAngleOfView() / 2) / (Math.tan(
        getVerticalAngleOfView() / 2));
    // Rounded down, so the derived row count never exceeds maxCameraHeight.
    width = (int) Math.floor(Math.max(minWidth,
        Math.min(maxWidth, width)));
    this.cameraWidth = width;
    updateCameraCanvas();
  }

  /**
   * Sets {@link World#useNewEulerAngles} to the given value, and apply it
   * immediately to the drone.
   *
   * @param newEulerAngles The new value for {@link World#useNewEulerAngles}.
   */
  protected void setUseNewEulerAngles(boolean newEulerAngles) {
    useNewEulerAngles = newEulerAngles;
    if (drone != null)
      drone.updateEulerAngles();
  }

  @Override
  public float getGravity() {
    return (float) gravity;
  }

  @Override
  public float getWingX() {
    return (float) wingX;
  }

  @Override
  public float getTailSize() {
    return (float) tailSize;
  }

  @Override
  public float getEngineMass() {
    return (float) engineMass;
  }

  @Override
  public float getWingMass() {
    return (float) wingMass;
  }

  @Override
  public float getTailMass() {
    return (float) tailMass;
  }

  @Override
  public float getMaxThrust() {
    return (float) maxThrust;
  }

  @Override
  public float getMaxAOA() {
    return (float) maxAOA;
  }

  @Override
  public float getWingLiftSlope() {
    return (float) wingLiftSlope;
  }

  @Override
  public float getHorStabLiftSlope() {
    return (float) horStabLiftSlope;
  }

  @Override
  public float getVerStabLiftSlope() {
    return (float) verStabLiftSlope;
  }

  @Override
  public float getHorizontalAngleOfView() {
    return cameraHorAngle;
  }

  @Override
  public float getVerticalAngleOfView() {
    return cameraVerAngle;
  }

  @Override
  public int getNbColumns() {
    return cameraWidth;
  }

  @Override
  public int getNbRows() {
    // rows = columns * tan(vertical/2) / tan(horizontal/2), with the angles in radians and a floor
    // of 1. For example, equal angles give a square image of 200 by 200.
    return (int) Math.max(1, Math.round(getNbColumns() * Math.tan(
        getVerticalAngleOfView() / 2) / Math.tan(
        getHorizontalAngleOfView() / 2)));
  }
}
