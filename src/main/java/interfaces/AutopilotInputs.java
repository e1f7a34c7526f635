package interfaces;

/**
 * The drone's state handed to the autopilot: position, orientation (radians),
 * the time passed since the last update and the camera image (3 bytes, RGB,
 * a pixel, row after row).
 */
public interface AutopilotInputs
{
    /**
     * For a 100 by 100 camera its length is 100 * 100 * 3 = 30000.
     */
    byte[] getImage();
    float getX();
    float getY();
    float getZ();
    float getHeading();
    float getPitch();
    float getRoll();
    float getElapsedTime();
}
